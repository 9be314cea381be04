/*
 * Abstract factory for screens and list elements. Subclasses implement the abstract create
 * methods. The concrete methods below are aliases that each pass their arguments unchanged to
 * exactly one abstract method. Several aliases share a target, so a change in one abstract
 * implementation affects every alias mapped to it. Overloads are resolved by parameter list: for
 * example, buildPage(String) yields a market detail, while buildPage(SearchResult) yields an offer
 * search result.
 */
package selrilix.android.sparpionierbase.main;

import selrilix.android.sparpionierbase.ads.ListingType;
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

public abstract class ScreenFactory {
	/**
	 * These abstract methods are what a subclass must supply; createOfferHolder(source, listener)
	 * is called directly, and none of the aliases calls it.
	 */
	public abstract MapFragmentBase createMap(double latitude, double longitude, String title);

	public abstract MarketDetailFragment createMarketDetail(String marketId);

	public abstract MarketDetailFragment createMarketDetailWithFlag(String marketId, boolean flag);

	public abstract OfferDetailFragment createOfferDetail(boolean flag, OfferDetail offerDetail,
			SearchResult.SearchResultOffer.ResultType listingType);

	public abstract OfferSearchResultFragment createOfferSearchResult(SearchResult searchResult);

	public abstract OfferSearchResultFragment createOfferSearchResultWithFlag(SearchResult searchResult, boolean flag);

	public abstract OfferItem createOfferItem(SearchResult searchResult, ListingType offerData);

	public abstract OfferHolder createOfferHolder(OfferSource source, OfferHolder.OfferHolderListener listener);

	public abstract OfferHolder createOfferHolderForKey(OfferSource source, String key, OfferHolder.OfferHolderListener listener);

	public abstract GasolineDetailFragment createGasolineDetailWithFlag(String stationId, boolean flag);

	public abstract MarketDetailFragment createSecondaryMarketDetail(String marketId);

	public abstract OfferSearchResultFragment createSecondaryOfferSearchResult(SearchResult searchResult);

	public abstract AbstractMarketListFragment createMarketListWithFlag(SearchResult searchResult, boolean flag);

	public abstract OfferItem createSecondaryOfferItem(SearchResult searchResult, ListingType offerData);

	public abstract GasolineDetailFragment createGasolineDetail(String stationId);

	public abstract AbstractMarketListFragment createMarketList(SearchResult searchResult);

	public abstract OfferBlock createOfferBlock(SearchResult searchResult, ListingType offerData);

	public abstract OfferBlock createSecondaryOfferBlock(SearchResult searchResult, ListingType offerData);

	// Die Namen, unter denen die Aufrufer die Seiten bestellen.

	public MapFragmentBase createMapFragment(double latitude, double longitude, String title) { return createMap(latitude, longitude, title); }

	public MarketDetailFragment createMarketDetailFragment(String marketId) { return createMarketDetail(marketId); }

	/**
	 * getMarketFragment(String), createMarketDetailFragment and buildPage(String) all reach
	 * createMarketDetail. The overload with a boolean goes to createMarketDetailWithFlag instead.
	 */
	public MarketDetailFragment getMarketFragment(String marketId) { return createMarketDetail(marketId); }

	public MarketDetailFragment getMarketFragment(String marketId, boolean flag) { return createMarketDetailWithFlag(marketId, flag); }

	/**
	 * getGasolineFragment(String) and createDetailFragment both reach createGasolineDetail. Only
	 * getGasolineFragment with a boolean reaches the flagged variant.
	 */
	public GasolineDetailFragment getGasolineFragment(String stationId) { return createGasolineDetail(stationId); }

	public GasolineDetailFragment getGasolineFragment(String stationId, boolean flag) { return createGasolineDetailWithFlag(stationId, flag); }

	public GasolineDetailFragment createDetailFragment(String stationId) { return createGasolineDetail(stationId); }

	public OfferDetailFragment createOfferDetailFragment(boolean flag, OfferDetail offerDetail, SearchResult.SearchResultOffer.ResultType listingType) { return createOfferDetail(flag, offerDetail, listingType); }

	/**
	 * createSearchResultFragment and createSearchFragment(SearchResult, boolean) both reach the
	 * flagged search result. The unflagged createOfferSearchResult is reached only through
	 * buildPage(SearchResult).
	 */
	public OfferSearchResultFragment createSearchResultFragment(SearchResult searchResult, boolean flag) { return createOfferSearchResultWithFlag(searchResult, flag); }

	public OfferSearchResultFragment createSearchFragment(SearchResult searchResult, boolean flag) { return createOfferSearchResultWithFlag(searchResult, flag); }

	/**
	 * Same name as above, but with a ListingType instead of a boolean it returns an OfferItem from
	 * createSecondaryOfferItem, not a search result fragment.
	 */
	public OfferItem createSearchFragment(SearchResult searchResult, ListingType offerData) { return createSecondaryOfferItem(searchResult, offerData); }

	/**
	 * Adding the key String turns this into a concrete overload of the abstract two-argument
	 * createOfferHolder, and it forwards to createOfferHolderForKey.
	 */
	public OfferHolder createOfferHolder(OfferSource source, String key, OfferHolder.OfferHolderListener listener) { return createOfferHolderForKey(source, key, listener); }

	public MarketDetailFragment buildPage(String marketId) { return createMarketDetail(marketId); }

	/**
	 * Both buildLoadingPage overloads go to the secondary variants: a String gives a market
	 * detail, and a SearchResult gives an offer search result.
	 */
	public MarketDetailFragment buildLoadingPage(String marketId) { return createSecondaryMarketDetail(marketId); }

	public OfferSearchResultFragment buildPage(SearchResult searchResult) { return createOfferSearchResult(searchResult); }

	public OfferSearchResultFragment buildLoadingPage(SearchResult searchResult) { return createSecondaryOfferSearchResult(searchResult); }

	/**
	 * buildListPage(SearchResult) and productAdFragment reach createMarketList.
	 * buildSearchPage(SearchResult, boolean) and nestedProductAdFragment reach
	 * createMarketListWithFlag.
	 */
	public AbstractMarketListFragment buildListPage(SearchResult searchResult) { return createMarketList(searchResult); }

	public AbstractMarketListFragment buildSearchPage(SearchResult searchResult, boolean flag) { return createMarketListWithFlag(searchResult, flag); }

	public AbstractMarketListFragment productAdFragment(SearchResult searchResult) { return createMarketList(searchResult); }

	public AbstractMarketListFragment nestedProductAdFragment(SearchResult searchResult, boolean flag) { return createMarketListWithFlag(searchResult, flag); }

	/**
	 * With a ListingType, buildListPage returns an OfferBlock rather than a market list, as does
	 * offerListFragment. buildDetailPage and nestedOfferListFragment reach
	 * createSecondaryOfferBlock.
	 */
	public OfferBlock buildListPage(SearchResult searchResult, ListingType offerData) { return createOfferBlock(searchResult, offerData); }

	public OfferBlock buildDetailPage(SearchResult searchResult, ListingType offerData) { return createSecondaryOfferBlock(searchResult, offerData); }

	public OfferBlock offerListFragment(SearchResult searchResult, ListingType offerData) { return createOfferBlock(searchResult, offerData); }

	public OfferBlock nestedOfferListFragment(SearchResult searchResult, ListingType offerData) { return createSecondaryOfferBlock(searchResult, offerData); }

	/**
	 * buildOffersPage and categoryFragment reach createOfferItem. buildSearchPage with a
	 * ListingType, nestedCategoryFragment and createSearchFragment with a ListingType all reach
	 * createSecondaryOfferItem.
	 */
	public OfferItem buildOffersPage(SearchResult searchResult, ListingType offerData) { return createOfferItem(searchResult, offerData); }

	public OfferItem buildSearchPage(SearchResult searchResult, ListingType offerData) { return createSecondaryOfferItem(searchResult, offerData); }

	public OfferItem categoryFragment(SearchResult searchResult, ListingType offerData) { return createOfferItem(searchResult, offerData); }

	public OfferItem nestedCategoryFragment(SearchResult searchResult, ListingType offerData) { return createSecondaryOfferItem(searchResult, offerData); }
}
