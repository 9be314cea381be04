/*
 * Shows an update notice whose okay and close views forward to an UpdateDialogListener. Cancelling
 * or pressing back is routed to onClose through the cancel callback.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;

/**
 * An update dialog.
 * Contains two buttons: <b>Okay</b> and <b>Close</b>, which will call the listener.
 */
public class UpdateDialog extends BaseDialog {

    private UpdateDialogListener listener;

    public UpdateDialog(Activity activity, UpdateDialogListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        setContentView(R.layout.dialog_update4);

        this.listener = listener;

        // Okay only notifies the listener and does not dismiss the dialog itself.
        TextView okay = (TextView) findViewById(R.id.dialogUpdate4Okay);
        okay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (UpdateDialog.this.listener != null) {
                    UpdateDialog.this.listener.onOkay();
                }
            }
        });

        // Close calls onClose directly and, unlike MessageDialog, does not dismiss through
        // DialogManager here.
        ImageView close = (ImageView) findViewById(R.id.dialogUpdate4Close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClose();
            }
        });

        // On back press, BaseDialog dismisses the current dialog first and then calls this.
        setCancelCallback(new BaseDialog.CancelCallback() {
            @Override
            public void onCancelled(Activity activity) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    @Override
    public BaseDialog createForActivity(Activity newActivity) {
        // Only the listener is carried over; copyFor then sets this dialog's cancel callback,
        // which forwards to the same listener.
        return new UpdateDialog(newActivity, listener);
    }

    /**
     * Listener for the two buttons.
     */
    public interface UpdateDialogListener {
        void onOkay();
        void onClose();
    }

}
