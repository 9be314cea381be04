package selrilix.android.sparpionierpro.offer;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.offer.OfferSource;

/**
 * Auswahl ähnlicher Angebote bzw. Kategorien.
 */
public class OfferItem extends selrilix.android.sparpionierbase.offer.OfferItem {

    /**
     * Die Kachel "Grundpreis" öffnet die Rangliste nach Grundpreis.
     */
    @Override
    protected void openResultList(String term, OfferSource offerSource) {
        // Every list opened from here gets the BASE_PRICE listener. The term goes in as the
        // category key of the new ranking list.
        tracker.show(AppUtils.getPageGroup().createOfferHolder(offerSource, term, selrilix.android.sparpionierbase.offer.OfferHolder.OfferHolderListener.BASE_PRICE), false);
    }
}
