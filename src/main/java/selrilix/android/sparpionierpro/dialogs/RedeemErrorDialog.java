/*
 * Error dialog for a failed redeem that offers retry and try-later buttons, each reporting to the
 * listener. Unlike the constructor-built dialogs, its layout is set up in onCreate.
 */
package selrilix.android.sparpionierpro.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierpro.R;

/**
 * Gets shown when a redeem fails
 */

public class RedeemErrorDialog extends BaseDialog {
    private RedeemErrorListener listener;

    public RedeemErrorDialog(Activity activity, RedeemErrorListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_error_redeem);
        // The listener doubles as the cancel callback because RedeemErrorListener extends
        // CancelCallback.
        setCancelCallback(listener);

        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dismiss is requested first, so the listener runs after this dialog has been
                // asked to close. The same order holds for try later.
                DialogHelper.dismissCurrent();
                listener.onRetry();
            }
        });

        findViewById(R.id.tryLater).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.dismissCurrent();
                listener.onTryLater();
            }
        });
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        // The same listener carries over, so callbacks still reach the original caller.
        return new RedeemErrorDialog(activity, listener);
    }

    /**
     * Callers must implement the cancel callback as well as both button methods.
     */
    public interface RedeemErrorListener extends BaseDialog.CancelCallback {
        void onRetry();

        void onTryLater();
    }
}
