package selrilix.android.sparpionierpro.dialogs;

import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierbase.dialog.DialogManager;

public class DialogHelper extends DialogManager {

    public static void showRedeemError(final RedeemErrorDialog.RedeemErrorListener callbackListener) {
        // Each dialog is built only once an activity is attached, using that current activity.
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new RedeemErrorDialog(getCurrentActivity(), callbackListener));
            }
        });
    }

    public static void showRefreshPro(final long count, final Runnable onDismiss) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                // Cast picks the BaseDialog overload of showDialog.
                showDialog((BaseDialog) new RefreshProDialog(getCurrentActivity(), count, onDismiss));
            }
        });
    }

    public static void showMarketRating(final String title, final String rating) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                showDialog(new MarketRatingDialog(getCurrentActivity(), title, rating));
            }
        });
    }
}
