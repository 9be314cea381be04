/*
 * Shows an update message whose only outcome is onUpdate on the Update3Listener. The accept view,
 * the close icon and cancelling the dialog all call onUpdate, so no path declines the update. The
 * message and listener are kept in fields so createForActivity can rebuild the same dialog for
 * another activity.
 */
package selrilix.android.sparpionierbase.dialog;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


public class Update3Dialog extends BaseDialog {
    /**
     * One callback; every way of leaving the dialog reports it.
     */
    public interface Update3Listener {
        public void onUpdate();
    }

    private Update3Listener listener;
    private String message;

    /**
     * The message is a plain string shown as given, unlike the dialogs here that take resource
     * ids.
     */
    public Update3Dialog(Activity activity, String message, Update3Listener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_update3);

        this.listener = listener;
        this.message = message;

        TextView editMessage = ((TextView)findViewById(R.id.dialogUpdate3Message));
        TextView editAccept = ((TextView)findViewById(R.id.dialogUpdate3Accept));

        editMessage.setText(this.message);
        // The accept view only reports the update; it does not dismiss the dialog here.
        editAccept.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Update3Dialog.this.listener != null) {
                            Update3Dialog.this.listener.onUpdate();
                        }
                    }
                }
        );
        ((ImageView)findViewById(R.id.dialogUpdate3Close)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing reports onUpdate, so closing acts like accepting.
                        // No null check here, so a null listener throws when the close icon is
                        // tapped.
                        Update3Dialog.this.listener.onUpdate();
                    }
                }
        );

        // Cancelling also reports onUpdate, the same as the close icon, so the listener cannot
        // tell how the dialog was left.
        setCancelCallback(
                new CancelCallback() {
                    @Override
                    public void onCancelled(Activity activity) {
                        if (Update3Dialog.this.listener != null) {
                            Update3Dialog.this.listener.onUpdate();
                        }
                    }
                }
        );
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        return new Update3Dialog(activity, message, listener);
    }
}
