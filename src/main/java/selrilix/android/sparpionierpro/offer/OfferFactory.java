/*
 * Builds the pro app's pages. Most builders fill a new Bundle with the page's inputs, attach it
 * through withArguments and return the fragment, so the page reads its data from getArguments()
 * rather than from constructor parameters. The map and market-detail pages come from those
 * fragments' own static factories instead. Variants of the same page differ only in flags, and
 * each variant delegates to one private builder (resultPage, offerItem, offerBlock) or to its
 * WithFlag sibling with a fixed value. Ranking-list holders are built by create, and further keys
 * are then added to the Bundle already attached to them.
 */
package selrilix.android.sparpionierpro.offer;

import android.os.Bundle;
import android.view.View;

import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.OfferDetail;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.main.ScreenFactory;
import selrilix.android.sparpionierbase.map.MapFragmentBase;
import selrilix.android.sparpionierbase.offer.OfferSearchResultFragment;
import selrilix.android.sparpionierbase.offer.OfferSource;
import selrilix.android.sparpionierpro.market.MarketDetailFragment;
import selrilix.android.sparpionierpro.offers.SpecialOffersFragment;

/**
 * Baut die Seiten der Pro-App. Die "Secondary"-Varianten sind die eingebetteten Seiten ohne eigenen
 * Titel (Seiten in einem Pager oder in einer Ladeseite).
 */
public class OfferFactory extends ScreenFactory {

    /**
     * Rangliste einer Quelle; marketSecId und marketName nur für die Liste eines Marktes.
     */
    public static OfferHolder create(OfferSource source, String marketSecId, String marketName) {
        // The source is stored as its enum constant's name() string. marketID and marketName are
        // put only when given, so create(source, null, null) yields a Bundle holding just
        // offerRankingListType; Bundle.getString returns null for a key that is absent.
        Bundle args = new Bundle();
        args.putString("offerRankingListType", source.name());
        if (marketSecId != null) {
            args.putString("marketID", marketSecId);
        }
        if (marketName != null) {
            args.putString("marketName", marketName);
        }
        return withArguments(new OfferHolder(), args);
    }

    /**
     * Generic so each builder gets its own fragment type back without a cast. setArguments must
     * run before the fragment is added to a FragmentManager, which is why it is called here, at
     * creation.
     */
    private static <T extends android.support.v4.app.Fragment> T withArguments(T fragment, Bundle args) {
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public MapFragmentBase createMap(double latitude, double longitude, String title) {
        return SpecialOffersFragment.createCentered(latitude, longitude, title);
    }

    @Override
    public MarketDetailFragment createMarketDetail(String marketId) {
        return MarketDetailFragment.newInstance(marketId);
    }

    @Override
    public MarketDetailFragment createMarketDetailWithFlag(String marketId, boolean flag) {
        // Only flag comes from the caller; the third argument is fixed to false.
        return MarketDetailFragment.createInstance(marketId, flag, false);
    }

    @Override
    public MarketDetailFragment createSecondaryMarketDetail(String marketId) {
        return MarketDetailFragment.newNestedInstance(marketId);
    }

    @Override
    public OfferDetailFragment createOfferDetail(boolean flag, OfferDetail offerDetail, SearchResult.SearchResultOffer.ResultType listingType) {
        // priceCheck is always put, even when false. resultType is put only when a listing type
        // was given, and it is stored as toString() text rather than name().
        Bundle args = new Bundle();
        args.putBoolean("priceCheck", flag);
        args.putSerializable("offerDetail", offerDetail);
        if (listingType != null) {
            args.putString("resultType", listingType.toString());
        }
        return withArguments(new OfferDetailFragment(), args);
    }

    @Override
    public OfferSearchResultFragment createOfferSearchResult(SearchResult searchResult) {
        return resultPage(searchResult, false, false);
    }

    /**
     * flag: die "woanders günstiger"-Ergebnisse als eigene Seite; sonst eingebettet.
     */
    @Override
    public OfferSearchResultFragment createOfferSearchResultWithFlag(SearchResult searchResult, boolean flag) {
        // The single flag chooses between two markers: true gives otherOffers without nested,
        // false gives nested without otherOffers. So this method never builds the plain top-level
        // page that createOfferSearchResult builds.
        return resultPage(searchResult, flag, !flag);
    }

    @Override
    public OfferSearchResultFragment createSecondaryOfferSearchResult(SearchResult searchResult) {
        return resultPage(searchResult, false, true);
    }

    /**
     * Each marker is put only when true. Across the three callers this yields a plain page, a
     * nested-only page or an otherOffers-only page; no caller here passes both as true.
     */
    private static OfferSearchResultFragment resultPage(SearchResult searchResult, boolean otherOffers, boolean nested) {
        Bundle args = new Bundle();
        args.putSerializable("offerSearchResult", searchResult);
        if (otherOffers) {
            args.putBoolean("otherOffers", true);
        }
        if (nested) {
            args.putBoolean("nested", true);
        }
        return withArguments(new OfferSearchResultFragment(), args);
    }

    @Override
    public OfferItem createOfferItem(SearchResult searchResult, ListingType offerData) {
        return offerItem(searchResult, offerData, false);
    }

    @Override
    public OfferItem createSecondaryOfferItem(SearchResult searchResult, ListingType offerData) {
        return offerItem(searchResult, offerData, true);
    }

    /**
     * Unlike resultPage, this always puts both extra values. Int key "0" is fixed to View.VISIBLE,
     * and boolean key "4" carries nested: false for createOfferItem, true for the secondary item.
     * offerData must be non-null, because name() is called on it.
     */
    private static OfferItem offerItem(SearchResult searchResult, ListingType offerData, boolean nested) {
        Bundle args = new Bundle();
        args.putSerializable("Result", searchResult);
        args.putString("WhereFrom", offerData.name());
        args.putInt("0", View.VISIBLE);
        args.putBoolean("4", nested);
        return withArguments(new OfferItem(), args);
    }

    @Override
    public OfferHolder createOfferHolder(OfferSource source, selrilix.android.sparpionierbase.offer.OfferHolder.OfferHolderListener listener) {
        return createOfferHolderForKey(source, null, listener);
    }

    @Override
    public OfferHolder createOfferHolderForKey(OfferSource source, String key, selrilix.android.sparpionierbase.offer.OfferHolder.OfferHolderListener listener) {
        // getArguments() returns the Bundle that create attached, so the puts below reach the
        // holder. category is set only for a non-null key, while the listener is always stored
        // under orderPrice, even when it is null.
        OfferHolder holder = create(source, null, null);
        if (key != null) {
            holder.getArguments().putString("category", key);
        }
        holder.getArguments().putSerializable("orderPrice", listener);
        return holder;
    }

    @Override
    public GasolineDetailFragment createGasolineDetail(String stationId) {
        // Opens the station page without navigating.
        return createGasolineDetailWithFlag(stationId, false);
    }

    /**
     * flag: gleich zur Tankstelle navigieren.
     */
    @Override
    public GasolineDetailFragment createGasolineDetailWithFlag(String stationId, boolean flag) {
        Bundle args = new Bundle();
        args.putString("GasStationID", stationId);
        // navigate is always put, so false is stored explicitly rather than left absent.
        args.putBoolean("navigate", flag);
        return withArguments(new GasolineDetailFragment(), args);
    }

    @Override
    public AbstractMarketListFragment createMarketList(SearchResult searchResult) {
        return createMarketListWithFlag(searchResult, false);
    }

    /**
     * flag: eingebettet, ohne Titel.
     */
    @Override
    public AbstractMarketListFragment createMarketListWithFlag(SearchResult searchResult, boolean flag) {
        // Keys "0" and "1" are always true here. Only "4" varies: false when called from
        // createMarketList, otherwise the caller's flag. The search result goes under "2".
        Bundle args = new Bundle();
        args.putSerializable("2", searchResult);
        args.putBoolean("0", true);
        args.putBoolean("1", true);
        args.putBoolean("4", flag);
        return withArguments(new AbstractMarketListFragment(), args);
    }

    @Override
    public OfferBlock createOfferBlock(SearchResult searchResult, ListingType offerData) {
        return offerBlock(searchResult, offerData, false);
    }

    @Override
    public OfferBlock createSecondaryOfferBlock(SearchResult searchResult, ListingType offerData) {
        return offerBlock(searchResult, offerData, true);
    }

    /**
     * Same shape as offerItem but with its own numeric keys: the result under "0", the ListingType
     * name under "2" and nested under "3". offerData must be non-null for name().
     */
    private static OfferBlock offerBlock(SearchResult searchResult, ListingType offerData, boolean nested) {
        Bundle args = new Bundle();
        args.putSerializable("0", searchResult);
        args.putString("2", offerData.name());
        args.putBoolean("3", nested);
        return withArguments(new OfferBlock(), args);
    }
}
