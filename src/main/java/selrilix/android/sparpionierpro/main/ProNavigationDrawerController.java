/*
 * Extends the base drawer menu. It inserts a header for the pro features and opens the savings and
 * options screens from their menu entries.
 */
package selrilix.android.sparpionierpro.main;

import selrilix.android.sparpionierpro.R;

import android.content.Intent;
import android.util.SparseArray;

import java.util.List;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.NavigationDrawerController;
import selrilix.android.sparpionierbase.main.SavingsActivity2;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;

/**
 * Menue der Pro-Version: Sparbilanz und Einstellungen oeffnen ihre Bildschirme.
 */
public class ProNavigationDrawerController extends NavigationDrawerController {

    public ProNavigationDrawerController(ActivityHelper activity, ContextCache settings) {
        super(activity, settings);
    }

    @Override
    protected void populateMenu(List<Integer> headerTexts, List<Integer> headerIcons,
                                SparseArray<List<Integer>> items, SparseArray<List<Integer>> subitemIcons) {
        super.populateMenu(headerTexts, headerIcons, items, subitemIcons);
        // Die Seite der Pro-Funktionen steht vor der von Sparpionier Move.
        int index = headerTexts.indexOf(R.string.text_item_movefeatures);
        // Text and icon are inserted at the same index, so the two parallel lists stay aligned.
        headerTexts.add(index, R.string.text_item_profeatures);
        headerIcons.add(index, R.drawable.favicon_sp);
    }

    @Override
    protected boolean handleMenuItem(int itemId) {
        if (itemId == R.string.text_item_sparbilanz) {
            getActivity().startActivity(new Intent(getActivity(), SavingsActivity2.class));
            // The savings entry is fully handled here, so the base handler is skipped and false is
            // returned.
            return false;
        }
        if (itemId == R.string.text_item_options) {
            // Unlike the savings entry, this one also falls through to the base handler after
            // starting the options screen.
            getActivity().startActivity(new Intent(getActivity(), OptionsActivity.class));
        }
        return super.handleMenuItem(itemId);
    }
}
