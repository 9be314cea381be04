/*
 * Runs offer searches through OfferSearchRequest and turns each result into a page fragment. The
 * idle flag blocks overlapping searches: startSearch clears it, and the result, failure, cancel
 * and detach paths set it again. A result goes to a one-shot ResultListener if one is set,
 * otherwise to the loading fragment opened by runSearch, and it is dropped if neither exists.
 * offerFactory is static and is not assigned here, so it must hold a navigator before a search
 * uses the loading view or a market result is displayed.
 */
package selrilix.android.sparpionierbase.module;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.content.Context;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.remote.offers.OfferSearchRequest;
import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.LoadingFragment;
import selrilix.android.sparpionierbase.main.MessageFragment;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.offer.MultiMarketResultFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class SearchHandler implements ResponseListener {

    protected Context context;
    /**
     * True while no search is running; startSearch refuses to start while it is false.
     */
    protected boolean idle;
    protected GeoPlace place;
    protected OfferSearchRequest searcher;

    protected static SearchHandler instance = null;
    /**
     * startSearch sets both fields to the same type, with null replaced by TypeIn.
     */
    protected ListingType searchType, currentType;
    /**
     * The loading page of the current search. It is null when the search runs with a dialog
     * instead, or after the page detaches.
     */
    protected LoadingFragment searchTask = null;
    /**
     * One-shot receiver: it is cleared after its first result or failure, or when the search
     * dialog is cancelled.
     */
    protected ResultListener listener = null;

    protected static ActivityHelper.Navigator offerFactory;

    protected SearchHandler() {
        this.context = AppUtils.getAppContext();
        this.idle = true;
        this.searcher = new OfferSearchRequest();
        // Registering this handler is what routes the searcher's onSuccess and onFailure back into
        // onResult and onFailure here.
        searcher.setListener(this);
        listener = null;
    }

    public void clearInstance() {
        instance = null;
    }

    @Override
    public void onSuccess(Object object, boolean fromServer) {
        onResult((SearchResult) object, fromServer);
    }

    /**
     * Runs without the loading view so the result goes to the given listener. The suffix is passed
     * in the seloff position, while searchWithSuffix passes it as cparam.
     */
    public boolean searchWithListener(ListingType searchType, String text, String suffix, final ResultListener listener) {
        this.listener = listener;
        return startSearch(searchType, text, null, null, suffix, null, false);
    }

    public boolean searchWithSuffix(ListingType searchType, String text, String suffix) {
        return startSearch(searchType, text, suffix, null, null, null, true);
    }

    public boolean search(ListingType searchType, String text) {
        return startSearch(searchType, text, null, null, null, null, true);
    }

    public boolean openListing(ListingType searchType, String query, String cparam, String clparam, String seloff, String selit, boolean useLoadingView) { return startSearch(searchType, query, cparam, clparam, seloff, selit, useLoadingView); }

    /**
     * Synchronized so that checking and clearing idle cannot interleave between two callers.
     * Returns true only when a search actually started; it returns false when busy or when the
     * location has no coordinates, in which case the GPS dialog is shown instead.
     */
    public synchronized boolean startSearch(ListingType searchType, String query, String cparam, String clparam, String seloff, String selit, boolean useLoadingView) {
        if(!idle) return false;
        GeoPlace place = AppUtils.getLocation();
        if (GeoPlace.isMissingCoordinates(place))
            DialogManager.showGpsDialog(context.getText(R.string.dialog_noplacegiven_title),
                    context.getText(R.string.dialog_noplacegiven), false);
        else {
            idle = false;
            this.searchType = searchType;
            this.place = place;
            // A null type falls back to TypeIn, and currentType follows it.
            this.searchType = this.searchType != null ? this.searchType : ListingType.TypeIn;
            currentType = this.searchType;
            runSearch(query, cparam, clparam, seloff, selit, useLoadingView);
            return true;
        }
        return false;
    }

    private void runSearch(final String query, String cparam, String clparam, String seloff, String selit, final boolean useLoadingView) {
        if(place!=null) {
            AppLog.info(this, "Suche gestartet von " +searchType.toString());
            if(useLoadingView) {
                // the loading page starts the search itself through its listener
                searchTask = LoadingFragment.newInstance();
                searchTask.setListener(new LoadingFragment.LoadingListener() {
                    @Override
                    public void onRetry() {
                        // Retry repeats the same request with the captured arguments while idle
                        // stays false.
                        searcher.search(place, query, cparam, clparam, seloff, selit, searchType);
                    }
                    @Override
                    public void onDetach() {
                        // Leaving the loading page cancels any running request and frees the
                        // handler for the next search.
                        searchTask = null;
                        searcher.cancel();
                        idle = true;
                    }
                });
                offerFactory.showFragment(searchTask, false, true);
            } else {
                // Without the loading view, a cancellable dialog titled with the query is shown
                // and the search starts at once. The Cloud type uses the market search text.
                DialogManager.showCustomDialog(query, searchType== ListingType.Cloud ?
                                context.getString(R.string.dialog_search_market) : context.getString(R.string.dialog_search),
                        new BaseDialog.CancelCallback() {
                            @Override
                            public void onCancelled(Activity activity) {
                                // Cancelling also drops the one-shot listener, so a late result
                                // cannot reach it.
                                searcher.cancel();
                                listener = null;
                                idle = true;
                            }
                        });
                searcher.search(place, query, cparam, clparam, seloff, selit, searchType);
            }
        }
    }

    /**
     * Only called for SimilarOfferFound, CategorieFound and SimilarCategorieFound, each mapped to
     * its listing type. For example, SimilarOfferFound with currentType ProdAd and no offer view
     * gives buildListPage(result) without a type, while any other current type gives
     * buildListPage(result, SimilarOffer). Both category statuses go to the search or offers page
     * with their type.
     */
    protected BaseFragment toDisplayItem(SearchResult result, boolean useOfferView) {
        ListingType similarResultType = null;
        if (result.getStatus() == SearchResult.SearchStatus.SimilarOfferFound)
            similarResultType = ListingType.SimilarOffer;
        else if (result.getStatus() == SearchResult.SearchStatus.SimilarCategorieFound)
            similarResultType = ListingType.SimilarCategory;
        else if (result.getStatus() == SearchResult.SearchStatus.CategorieFound)
            similarResultType = ListingType.Category;
        if(!result.getStatus().equals(SearchResult.SearchStatus.CategorieFound)
            && !result.getStatus().equals(SearchResult.SearchStatus.SimilarCategorieFound)) {
                if(ListingType.ProdAd.equals(currentType) || ListingType.FavouriteListFavourite.equals(currentType)
                        || ListingType.FavouriteListSearchQuery.equals(currentType)) {
                    return useOfferView ? AppUtils.getPageGroup().buildSearchPage(result, true) :
                            AppUtils.getPageGroup().buildListPage(result);
                } else {
                    return useOfferView ? AppUtils.getPageGroup().buildDetailPage(result, similarResultType) :
                            AppUtils.getPageGroup().buildListPage(result, similarResultType);
                }
        } else {
            return useOfferView ?
                    AppUtils.getPageGroup().buildSearchPage(result, similarResultType) :
                    AppUtils.getPageGroup().buildOffersPage(result, similarResultType);
        }
    }

    /**
     * Returns null for a null result; otherwise it chooses a page or message fragment by the
     * result status.
     */
    public BaseFragment buildDisplay(SearchResult result, boolean useOfferView, Callback listener) {
        String title = null;
        if (result != null) {
            // Category queries and similar-offer results get one extra list entry, the "show all
            // offers" text in upper case under German rules.
            if(result.isQueryIsCategory() || result.getStatus() == SearchResult.SearchStatus.SimilarOfferFound) {
                List<String> otherListItems = new ArrayList<>();
                otherListItems.add(context.getResources().getString(R.string.dialog_search_showalloffers).toUpperCase(Locale.GERMAN));
                result.setOtherListItems(otherListItems);
            }
            switch (result.getStatus()) {
                case Nonsense:
                    return MessageFragment.newInstanceWithText((useOfferView ? title : result.getSearchName()),
                            context.getText(R.string.dialog_search_notvalid));
                case NoOfferFound:
                    return useOfferView ? AppUtils.getPageGroup().buildSearchPage(result, true) :
                            AppUtils.getPageGroup().buildListPage(result);
                case NoOfferInCategorieFound:
                    return MessageFragment.newInstanceWithText(
                            useOfferView ? title : result.getSearchName(),
                            context.getText(R.string.dialog_search_noofferincategoriefound)
                    );
                case SimilarOfferFound:
                case CategorieFound:
                case SimilarCategorieFound:
                    return toDisplayItem(result, useOfferView);
                // Reads the market id from the first item, so this case expects a non-empty item
                // list whose first entry is a SearchResultOffer.
                case MarketFound:
                    return
                            useOfferView
                            ? offerFactory.getPages().buildLoadingPage(((SearchResult.SearchResultOffer)result.getItemList().get(0)).getMarketSecId())
                            : offerFactory.getPages().buildPage(((SearchResult.SearchResultOffer)result.getItemList().get(0)).getMarketSecId());
                case MarketFoundButNotNearby:
                case MarketFoundButNoOffers:
                    return MessageFragment.newInstanceWithText(
                            useOfferView ? title : result.getSearchName(),
                            context.getText(R.string.dialog_search_marketfoundbutnotnearby)
                    );
                case MoreThanOneMarketFound:
                    return MultiMarketResultFragment.newInstance(result.getSuggestionList(), useOfferView);
                // Statuses not listed above get a page built from the whole result.
                default:
                    return useOfferView
                            ? offerFactory.getPages().buildLoadingPage(result)
                            : offerFactory.getPages().buildPage(result);
            }
        }
        return null;
    }

    /**
     * Any open search dialog is dismissed first. A one-shot listener takes precedence over the
     * loading page.
     */
    public void onResult(SearchResult result, boolean fromServer) {
        DialogManager.dismissCurrent();
        if (listener != null) {
            listener.onResult(result, fromServer);
            listener = null;
            idle = true;
            return;
        }
        if (searchTask == null) {
            idle = true;
            return;
        }

        // The loading page always receives the list form (useOfferView false).
        BaseFragment item = buildDisplay(result, false, new Callback() {});
        searchTask.showResult(item);
        idle = true;
    }

    @Override
    public void onFailure(String msg, boolean fromServer) {
        DialogManager.dismissCurrent();
        if (listener != null) {
            listener.onQuery(msg, fromServer);
            listener = null;
            idle = true;
            return;
        }
        if (searchTask == null) {
            idle = true;
            return;
        }

        // idle stays false here, so the error page can retry the same search; it is released when
        // that page detaches.
        searchTask.showError(msg);
    }

    public interface Callback {
    }

    public interface ResultListener {
        /**
         * onQuery receives the failure message passed to onFailure.
         */
        void onResult(SearchResult result, boolean fromServer);
        void onQuery(String query, boolean fromServer);
    }
}
