package selrilix.android.sparpionierpro.main;

import selrilix.android.sparpionierpro.R;

import android.content.Intent;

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
    protected boolean handleMenuItem(int itemId) {
        if (itemId == R.string.text_item_sparbilanz) {
            getActivity().startActivity(new Intent(getActivity(), SavingsActivity2.class));
            return false;
        }
        if (itemId == R.string.text_item_options) {
            getActivity().startActivity(new Intent(getActivity(), OptionsActivity.class));
        }
        return super.handleMenuItem(itemId);
    }
}
