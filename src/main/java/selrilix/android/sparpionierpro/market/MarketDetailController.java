/*
 * Adapter for a market's offers that can narrow its list to offers loaded for a place the user
 * enters. loadPlace cancels pending requests, then either drops the place filter or requests
 * offers for the current location, place and market id. The request answers through onSuccess or
 * onFailure, which set the items list that getStoreFilter hands the base adapter when
 * rebuildFilteredItems runs. The loading overlay follows the request, and its retry repeats
 * loadPlace with the last place.
 */
package selrilix.android.sparpionierpro.market;

import android.view.View;

import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.market.MarketAdapter;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.MarketOffers;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.module.LoadingStateView;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.loader.MarketOffersRequest;

import java.util.ArrayList;
import java.util.List;

class MarketDetailController extends MarketAdapter implements ResponseListener<SearchResult> {

    private List<SearchResult.SearchResultOffer> items;
    private final LoadingStateView overlay;
    private String sectionId;
    private String place;
    private MarketOffersRequest loader = new MarketOffersRequest();

    MarketDetailController(MarketDetailFragment fragment, String marketId, List<MarketOffers.MarketOffer> marketOffers, View rootView) {
        super(fragment, marketOffers);
        this.sectionId = marketId;
        // Registered in the constructor, before any load can start, so every answer reaches
        // onSuccess or onFailure.
        loader.setListener(this);

        overlay = new LoadingStateView(R.id.loading_overlay, R.id.reload_overlay, R.id.error_status, new LoadingStateView.RetryCallback() {
            @Override
            public void onRetry() {
                // Reads the place field at the moment of retry, so it repeats the most recent
                // loadPlace argument.
                loadPlace(place);
            }
        });
        overlay.bindViews(rootView);

        // Initial Befüllung der Liste sicherstellen
        rebuildFilteredItems();
    }

    @Override
    protected List<SearchResult.SearchResultOffer> getStoreFilter() {
        // Null after an empty place or a failed request, and an empty list when a response carried
        // no item list.
        return this.items;
    }

    public void loadPlace(String place) {
        this.place = place;
        // Earlier requests are cancelled first so an answer for a previous place does not set
        // items after the new place is chosen.
        this.loader.cancelAll();
        this.overlay.showState(LoadingStateView.LoadingState.FINISHED);
        if (place == null || place.length() == 0) {
            this.items = null;
            rebuildFilteredItems();
        } else {
            // Without a known location no request is sent; the GPS dialog is shown instead and
            // items keep their old value.
            if (GeoPlace.isMissingCoordinates(AppUtils.getLocation())) {
                DialogManager.showGpsDialog(getFragment().getText(R.string.dialog_noplacegiven_title), getFragment().getText(R.string.dialog_noplacegiven), false);
            } else {
                overlay.showState(LoadingStateView.LoadingState.LOADING);
                this.loader.loadMarketOffers(AppUtils.getLocation(), place, ListingType.MarketDetailFilter, this.sectionId);
            }
        }
    }

    @Override
    public void onSuccess(SearchResult response, boolean cached) {
        this.overlay.showState(LoadingStateView.LoadingState.FINISHED);
        if (response.getItemList() == null) {
            this.items = new ArrayList<SearchResult.SearchResultOffer>();
        } else {
            this.items = response.getItemList();
        }

        this.rebuildFilteredItems();
    }

    @Override
    public void onFailure(String error, boolean cached) {
        // Items are cleared but the list is not rebuilt here; the overlay shows the error and
        // offers retry.
        this.items = null;
        this.overlay.showError(error);
    }
}
