/*
 * Offer loading handler that starts a request chosen by offer source after the base showLoading
 * has run. Top ten and market sources load rankings, the market one with the market id; category
 * and similar-offer sources load category offers with the offer id and holder listener; other
 * sources start no request here. All three loaders report back to this handler, registered as
 * their listener in the constructor.
 */
package selrilix.android.sparpionierpro.module;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.remote.offers.OfferRankingRequest;
import selrilix.android.sparpionierbase.module.LoadingStateView;
import selrilix.android.sparpionierbase.module.OfferLoadingHandler;
import selrilix.android.sparpionierbase.offer.OfferHolder;
import selrilix.android.sparpionierbase.offer.OfferSource;
import selrilix.android.sparpionierpro.loader.CategoryOffersRequest;

public class OfferDispatchModule extends OfferLoadingHandler {

    private OfferRankingRequest topTenLoader = new OfferRankingRequest();
    private CategoryOffersRequest categoryLoader = new CategoryOffersRequest();
    /**
     * A separate ranking request type from topTenLoader, used only for market sources.
     */
    private selrilix.android.sparpionierpro.loader.OfferRankingRequest marketLoader = new selrilix.android.sparpionierpro.loader.OfferRankingRequest();

    public OfferDispatchModule(OfferLoadingHandler.OnResult listener, LoadingStateView overlay) {
        super(listener, overlay);
        topTenLoader.setListener(this);
        categoryLoader.setListener(this);
        marketLoader.setListener(this);
    }

    @Override
    public void showLoading(final GeoPlace loc, final OfferSource offerSource, final String offerId,
                            OfferHolder.OfferHolderListener offerHolderListener, String marketId) {
        super.showLoading(loc, offerSource, offerId, offerHolderListener, marketId);

        if (OfferSource.TopTen.equals(offerSource)) {
            this.topTenLoader.loadRanking(loc);
        } else if (OfferSource.Category.equals(offerSource) || OfferSource.SimilarOffers.equals(offerSource)) {
            this.categoryLoader.loadCategoryOffers(loc, offerId, offerHolderListener);
        } else if (OfferSource.Market.equals(offerSource)) {
            this.marketLoader.loadRanking(loc, marketId);
        }
    }
}
