/*
 * Static facade over DialogManager for the pro screens. Three show methods wrap dialog
 * construction in a Runnable handed to runWhenAttached, so each dialog is built with the activity
 * returned by getCurrentActivity when that Runnable runs. The remaining methods only forward to
 * DialogManager methods under other names. Some forward to the same target: showDefaultError and
 * showGeneralError both call showEmptyDialog, and dismissDialog and dismissProgressDialog both
 * call dismissCurrent.
 */
package selrilix.android.sparpionierpro.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.List;

import selrilix.android.sparpionierbase.ads.SpecialOffers;
import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierbase.dialog.DialogManager;

public class DialogHelper extends DialogManager {

    public static void showRedeemError(final RedeemErrorDialog.RedeemErrorListener callbackListener) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                // The activity is read inside the Runnable rather than when showRedeemError is
                // called.
                showDialog(new RedeemErrorDialog(getCurrentActivity(), callbackListener));
            }
        });
    }

    public static void showRefreshPro(final long count, final Runnable onDismiss) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                // The cast makes the static type BaseDialog, which decides which showDialog
                // overload is chosen.
                showDialog((BaseDialog) new RefreshProDialog(getCurrentActivity(), count, onDismiss));
            }
        });
    }

    public static void showMarketRating(final String title, final String rating) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                // A null rating is allowed, and the dialog then hides its star row.
                showDialog(new MarketRatingDialog(getCurrentActivity(), title, rating));
            }
        });
    }

    // The names the pro screens use for the DialogManager methods.
    protected static Activity getCurrentActivity() {
        return getActivity();
    }

    /**
     * Only passes the activity to attach. No dialog is built here.
     */
    public static void showDialog(Activity activity) {
        attach(activity);
    }

    public static void dismissDialog() {
        dismissCurrent();
    }

    public static void showRedeemErrorDialog(RedeemErrorDialog.RedeemErrorListener listener) {
        showRedeemError(listener);
    }

    public static void showProgressDialog(int title, int message, BaseDialog.CancelCallback callback) {
        // Title and message are resource ids, not text.
        showCustomDialogRes(title, message, callback);
    }

    public static void dismissProgressDialog() {
        dismissCurrent();
    }

    public static void showMessageDialog(String title, List<SpecialOffers.SpecialOffer> offers, boolean fadingEdges) {
        showListDialog(title, offers, fadingEdges);
    }

    public static void showDefaultError() {
        showEmptyDialog();
    }

    public static void showGeneralError() {
        showEmptyDialog();
    }

    public static void showErrorDialog(CharSequence title, CharSequence message) {
        showMessage(title, message);
    }

    public static void showResourceDialog(int title, int message) {
        showMessageRes(title, message);
    }

    public static void showResourceDialogWithListener(int title, int message, DialogInterface.OnDismissListener listener) {
        showMessageResWithListener(title, message, listener);
    }
}
