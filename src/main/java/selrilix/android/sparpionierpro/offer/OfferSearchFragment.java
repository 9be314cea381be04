/*
 * Search tab: its input field takes no typed text and instead opens SearchInputActivity for a
 * result, while searches go to the navigator's module.
 */
package selrilix.android.sparpionierpro.offer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierpro.R;

/**
 * Der Reiter "Suche": Titel, Marktwolke und das Suchfeld, das die Sucheingabe öffnet.
 */
public class OfferSearchFragment extends selrilix.android.sparpionierbase.offer.OfferSearchFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is read right after this call, so createViewWithTitle must come first for the
        // lookup of the input field to succeed.
        createViewWithTitle(inflater, container, savedInstanceState, 0, R.layout.fragment_offersearch, getString(R.string.label_search));
        rootView.findViewById(R.id.offersearch_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SearchInputActivity.class);
                intent.putExtra("Title", getString(R.string.label_search));
                // The chosen text returns through onActivityResult under this request code.
                startActivityForResult(intent, 7463);
            }
        });
        return rootView;
    }

    @Override
    protected boolean performSearch(ListingType whereFrom, String searchString, String location) {
        // Returns whatever the module's search reports. The module is looked up through AppUtils
        // again on every call.
        return AppUtils.getNavigator().getModule().search(whereFrom, searchString);
    }
}
