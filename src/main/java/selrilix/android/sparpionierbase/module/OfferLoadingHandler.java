/*
 * Base for listeners of an offer ranking request that mirror its progress in a LoadingStateView.
 * It shows loading on start, shows finished after the result has been passed to OnResult, and
 * shows the error view with retry on failure.
 */
package selrilix.android.sparpionierbase.module;

import selrilix.android.sparpionierbase.ads.OfferRankingResponse;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.module.LoadingStateView.LoadingState;
import selrilix.android.sparpionierbase.offer.OfferHolder.OfferHolderListener;
import selrilix.android.sparpionierbase.offer.OfferSource;

abstract public class OfferLoadingHandler implements ResponseListener<OfferRankingResponse>
{
    private OnResult callback;
    private LoadingStateView stateView;

    protected OfferLoadingHandler(OnResult onResult, LoadingStateView loadingStateView)
    {
        callback = onResult;
        stateView = loadingStateView;
    }

    /**
     * The method uses none of its arguments; it only switches the view to LOADING.
     */
    public void showLoading(GeoPlace geoPlace, OfferSource offerSource, String offerTitle, OfferHolderListener offerHolderListener, String searchTerm)
    {
        stateView.showState(LoadingState.LOADING);
    }

    @Override
    public void onSuccess(OfferRankingResponse result, boolean wasCached)
    {
        // The result goes to the callback before the loading view is hidden. wasCached does not
        // change what happens.
        callback.onSuccess(result);
        stateView.showState(LoadingState.FINISHED);
    }

    @Override
    public void onFailure(String message, boolean wasCached)
    {
        stateView.showError(message);
    }

    public interface OnResult
    {
        void onSuccess(OfferRankingResponse offerRankingResponse);
    }
}
