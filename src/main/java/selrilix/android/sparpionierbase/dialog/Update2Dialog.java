/*
 * Asks whether to update now or later and reports the answer to an Update2Listener. The accept
 * view calls onUpdate, while both the close icon and cancelling the dialog call onLater. So every
 * way of leaving without accepting means later. None of the click handlers dismiss the dialog
 * themselves, and createForActivity rebuilds it from the stored listener.
 */
package selrilix.android.sparpionierbase.dialog;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


public class Update2Dialog extends BaseDialog {
    /**
     * onUpdate comes from the accept view; onLater comes from the close icon and from cancelling.
     */
    public interface Update2Listener {
        public void onUpdate();
        public void onLater();
    }

    private Update2Listener listener;

    public Update2Dialog(Activity activity, Update2Listener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_update2);

        this.listener = listener;

        ((TextView)findViewById(R.id.dialogUpdate2Accept)).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (Update2Dialog.this.listener != null) {
                            Update2Dialog.this.listener.onUpdate();
                        }
                    }
                }
        );
        ((ImageView)findViewById(R.id.dialogUpdate2Close)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The close icon gives the same answer as cancelling the dialog.
                        Update2Dialog.this.listener.onLater();
                    }
                }
        );

        // Cancelling the dialog is treated as postponing the update.
        setCancelCallback(
                new CancelCallback() {
                    @Override
                    public void onCancelled(Activity activity) {
                        if (Update2Dialog.this.listener != null) {
                            Update2Dialog.this.listener.onLater();
                        }
                    }
                }
        );
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        return new Update2Dialog(activity, listener);
    }
}
