/*
 * Opens the detail page of an offer. startLoad shows a LoadingFragment and records the search flag
 * and filter, and the fragment's retry hook issues the detail request. The listener installed by
 * fetchOffer then either shows an OfferDetailFragment for the first returned offer or reports an
 * invalid offer. The volatile loading flag stops a second startLoad while one is in progress; it
 * is cleared on success and when the loading fragment detaches.
 */
package selrilix.android.sparpionierbase.module;

import selrilix.android.sparpionierbase.R;

import selrilix.android.sparpionierbase.ads.OfferDetailsResponse;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.remote.offers.OfferDetailRequest;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.LoadingFragment;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.offer.OfferDetailFragment;

public class OfferOpener {

    private InvalidOfferListener invalidOfferListener;
    private OfferDetailRequest loader = new OfferDetailRequest();
    private LoadingFragment mainController;
    private volatile boolean loading = false;
    private boolean fromSearch;
    private SearchResult.SearchResultOffer.ResultType filter;

    public void openOffer()
    {
        fetchOffer(null);
    }

    /**
     * openOffer first installs the listener with no invalid-offer handler. If alwaysOpen is set, a
     * handler that shows the invalid-offer dialog then replaces it. This works because the
     * response listener reads the field only when the response arrives.
     */
    public void openOfferOrDialog(boolean alwaysOpen)
    {
        openOffer();
        if (alwaysOpen)
            setInvalidOfferDialog();
    }

    public void setInvalidOfferDialog()
    {
        invalidOfferListener = new InvalidOfferListener() {
            @Override public void onInvalidOffer()
            {
                DialogManager.showMessageRes(R.string.dialog_invalidoffer_title, R.string.dialog_invalidoffer);
            }
        };
    }

    public interface InvalidOfferListener
    {
        void onInvalidOffer();
    }

    /**
     * Only installs the response listener and sets the invalid-offer handler. The request itself
     * is made by loader.loadOffer in the retry hook.
     */
    public void fetchOffer(InvalidOfferListener callback) {
        invalidOfferListener = callback;
        loader.setListener(new ResponseListener<OfferDetailsResponse>() {
            @Override
            public void onSuccess(OfferDetailsResponse result, boolean wasCached) {
                if (result.getOfferDetails() != null && result.getOfferDetails().size() > 0) {
                    // Only the first entry of the details list is shown. fromSearch and filter
                    // come from the last startLoad.
                    OfferDetailFragment fragment = AppUtils.getPageGroup().createOfferDetailFragment(fromSearch, result.getOfferDetails().get(0), filter);
                    mainController.showFragment(fragment);
                } else {
                    if (result.getOfferDetails() == null || result.getOfferDetails().isEmpty()) {
                        AppLog.info(this, "Angebotsdetails können nicht aufgerufen werden, da Angebot nicht vorhanden");
                    }
                    if (invalidOfferListener != null)
                        invalidOfferListener.onInvalidOffer();
                    // A missing or empty list counts as an invalid offer and ends page tracking
                    // instead of opening a page.
                    mainController.trackPageEnd();
                }
                loading = false;
            }

            @Override
            public void onFailure(String message, boolean wasCached) {
                mainController.showError(message);
            }
        });
    }

    public synchronized void startLoad(final String offerSecId, final String marketSecId, final String refId, boolean fromSearch, SearchResult.SearchResultOffer.ResultType filter) {
        if (!loading) {
            loading = true;
            this.fromSearch = fromSearch;
            this.filter = filter;

            mainController = LoadingFragment.withTitle();
            mainController.setListener(new LoadingFragment.LoadingListener() {
                @Override
                public void onDetach() {
                    // Detaching the loading page cancels pending requests and clears the guard, so
                    // a new startLoad can proceed.
                    loader.cancelAll();
                    loading = false;
                    mainController = null;
                }

                @Override
                public void onRetry() {
                    loader.loadOffer(offerSecId, marketSecId, refId);
                }
            });

            AppUtils.getPageManager().showPage(mainController, false, true);
        }
    }
}
