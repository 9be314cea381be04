/*
 * Runs a special-offers request for a market id behind a modal loading dialog, then replaces that
 * dialog with the result or an error message. The activity stored by loadSpecialOffers supplies
 * the title strings. That method must therefore run before searchSpecialOffers, whose response
 * arrives in the listener it installs.
 */
package selrilix.android.sparpionierbase.module;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;

import selrilix.android.sparpionierbase.ads.SpecialOffers;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.network.general.SpecialOffersRequest;
import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierbase.dialog.DialogManager;

/**
 * Lädt Special Offers und zeigt sie in einem Dialog an.
 *
 * Anwendung:
 * loadSpecialOffers(activity) setzt den Listener, searchSpecialOffers(query) startet die Anfrage
 * und zeigt währenddessen einen Loading-Dialog an.
 * Tritt ein Fehler auf, wird stattdessen ein Dialog mit der Fehlermeldung angezeigt.
 */
public class SpecialOffersController {

    /**
     * One request object per controller; cancelAll on it stops whatever request is pending.
     */
    private SpecialOffersRequest loader = new SpecialOffersRequest();
    private String query;
    private Activity activity;

    public void loadSpecialOffers(Activity activity) {
        this.activity = activity;

        loader.setListener(new ResponseListener<SpecialOffers>() {
            @Override
            public void onSuccess(final SpecialOffers result, boolean wasCached) {
                // Each outcome first dismisses the current dialog, which is expected to be the
                // loading dialog opened in searchSpecialOffers, before showing its own.
                DialogManager.dismissCurrent();
                DialogManager.showMessageCancelable(SpecialOffersController.this.activity.getString(R.string.activity_marketdetail_specialoffers_title), result.getSpecialOffersList(), false);
            }

            @Override
            public void onFailure(String message, boolean wasCached) {
                DialogManager.dismissCurrent();

                // A null failure message shows an empty dialog instead of the connection-problem
                // dialog.
                if (message == null) {
                    DialogManager.showEmptyDialog();
                } else {
                    DialogManager.showMessage(SpecialOffersController.this.activity.getString(R.string.verbindungsproblem), message);
                }
            }
        });
    }

    public void searchSpecialOffers(String query) {

        this.query = query;
        // The request starts before the loading dialog is shown. Cancelling that dialog cancels
        // the request and closes the dialog.
        loader.requestByMarketSecId(this.query);

        DialogManager.showCustomDialogRes(R.string.dialog_loadingspecialoffers_title, R.string.dialog_loadingspecialoffers, new BaseDialog.CancelCallback() {
            @Override
            public void onCancelled(Activity activity) {
                loader.cancelAll();
                DialogManager.dismissCurrent();
            }
        });
    }
}
