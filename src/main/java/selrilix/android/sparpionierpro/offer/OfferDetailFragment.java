/*
 * Pro version of the offer detail page: its savings-balance action starts SavingsActivity2 as a
 * separate activity from the fragment's host activity.
 */
package selrilix.android.sparpionierpro.offer;

import android.content.Intent;

import selrilix.android.sparpionierbase.main.SavingsActivity2;

/**
 * Angebotsdetails.
 */
public class OfferDetailFragment extends selrilix.android.sparpionierbase.offer.OfferDetailFragment {

    @Override
    protected void openSparBilanz() {
        startActivity(new Intent(activity, SavingsActivity2.class));
    }
}
