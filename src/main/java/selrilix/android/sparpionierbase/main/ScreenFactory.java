package selrilix.android.sparpionierbase.main;

import selrilix.android.sparpionierbase.ads.OfferData;
import selrilix.android.sparpionierbase.ads.OfferDetail;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.gasoline.GasolineDetailFragment;
import selrilix.android.sparpionierbase.map.MapFragmentBase;
import selrilix.android.sparpionierbase.market.MarketDetailFragment;
import selrilix.android.sparpionierbase.offer.AbstractMarketListFragment;
import selrilix.android.sparpionierbase.offer.OfferBlock;
import selrilix.android.sparpionierbase.offer.OfferDetailFragment;
import selrilix.android.sparpionierbase.offer.OfferHolder;
import selrilix.android.sparpionierbase.offer.OfferItem;
import selrilix.android.sparpionierbase.offer.OfferSearchResultFragment;
import selrilix.android.sparpionierbase.offer.OfferSource;

/**
 * Abstract factory for the screens, list items and holders of the app. Each method only declares
 * what is built; the subclass decides which concrete fragment or view is returned, so callers must
 * not assume a specific subtype.
 */
public abstract class ScreenFactory {
	public abstract MapFragmentBase createMap(double latitude, double longitude, String title);

	public abstract MarketDetailFragment createMarketDetail(String marketId);

	/**
	 * Variant of createMarketDetail taking an extra boolean flag whose meaning is left to the
	 * subclass.
	 */
	public abstract MarketDetailFragment createMarketDetailWithFlag(String marketId, boolean flag);

	/**
	 * The listing type is passed through so the detail screen can be built for the kind of listing
	 * the offer came from.
	 */
	public abstract OfferDetailFragment createOfferDetail(boolean flag, OfferDetail offerDetail,
			SearchResult.Listing.ListingType listingType);

	public abstract OfferSearchResultFragment createOfferSearchResult(SearchResult searchResult);

	public abstract OfferSearchResultFragment createOfferSearchResultWithFlag(SearchResult searchResult, boolean flag);

	public abstract OfferItem createOfferItem(SearchResult searchResult, OfferData offerData);

	public abstract OfferHolder createOfferHolder(OfferSource source, OfferHolder.Listener listener);

	/**
	 * Like createOfferHolder, but the holder is created for the given key.
	 */
	public abstract OfferHolder createOfferHolderForKey(OfferSource source, String key, OfferHolder.Listener listener);

	public abstract GasolineDetailFragment createGasolineDetailWithFlag(String stationId, boolean flag);

	/**
	 * The Secondary methods form a parallel set next to the primary ones, letting a subclass
	 * return different screens or items for the same input.
	 */
	public abstract MarketDetailFragment createSecondaryMarketDetail(String marketId);

	public abstract OfferSearchResultFragment createSecondaryOfferSearchResult(SearchResult searchResult);

	public abstract AbstractMarketListFragment createMarketListWithFlag(SearchResult searchResult, boolean flag);

	public abstract OfferItem createSecondaryOfferItem(SearchResult searchResult, OfferData offerData);

	public abstract GasolineDetailFragment createGasolineDetail(String stationId);

	public abstract AbstractMarketListFragment createMarketList(SearchResult searchResult);

	public abstract OfferBlock createOfferBlock(SearchResult searchResult, OfferData offerData);

	public abstract OfferBlock createSecondaryOfferBlock(SearchResult searchResult, OfferData offerData);
}
