/*
 * Pro ranking list whose loading runs through an OfferDispatchModule, which is created with the
 * caller's callback and loading view and handed back by getLoadingHandler.
 */
package selrilix.android.sparpionierpro.offer;

import selrilix.android.sparpionierbase.module.LoadingStateView;
import selrilix.android.sparpionierbase.module.OfferLoadingHandler;
import selrilix.android.sparpionierpro.module.OfferDispatchModule;

/**
 * Rangliste (Top 10, Kategorie, ähnliche Angebote, Markt), geladen über das OfferDispatchModule.
 */
public class OfferHolder extends selrilix.android.sparpionierbase.offer.OfferHolder {

    /**
     * Null until loadOffers has run. Each later load replaces the previous handler.
     */
    private OfferLoadingHandler loadingHandler;

    @Override
    protected void loadOffers(OfferLoadingHandler.OnResult callback, LoadingStateView loadingStateView) {
        loadingHandler = new OfferDispatchModule(callback, loadingStateView);
    }

    @Override
    protected OfferLoadingHandler getLoadingHandler() {
        return loadingHandler;
    }
}
