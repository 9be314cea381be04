/*
 * Offers to update now or later through an UpdateListener, using a layout with separate accept and
 * deny views plus a close icon. Accept calls onUpdate. Deny, the close icon and cancelling the
 * dialog all call onLater. No handler dismisses the dialog itself, and createForActivity rebuilds
 * it from the stored listener.
 */
package selrilix.android.sparpionierbase.dialog;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


public class UpdateDialog2 extends BaseDialog {
    /**
     * Same two answers as Update2Listener, but a separate type, so the two dialogs' listeners are
     * not interchangeable.
     */
    public interface UpdateListener {
        public void onUpdate();
        public void onLater();
    }

    private UpdateListener listener;

    public UpdateDialog2(Activity activity, UpdateListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_update);

        this.listener = listener;

        TextView editAccept = ((TextView)findViewById(R.id.dialogUpdateAccept));
        TextView editDeny = ((TextView)findViewById(R.id.dialogUpdateDeny));

        editAccept.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (UpdateDialog2.this.listener != null) {
                            UpdateDialog2.this.listener.onUpdate();
                        }
                    }
                }
        );
        // Deny is the explicit "later" answer; the close icon and cancelling give the same one.
        editDeny.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (UpdateDialog2.this.listener != null) {
                            UpdateDialog2.this.listener.onLater();
                        }
                    }
                }
        );
        ((ImageView)findViewById(R.id.dialogUpdateClose)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closing through the icon reports the same answer as the deny view.
                        UpdateDialog2.this.listener.onLater();
                    }
                }
        );

        // Cancelling is treated as postponing, the same as deny and the close icon.
        setCancelCallback(
            new CancelCallback() {
                @Override
                public void onCancelled(Activity activity) {
                    if (UpdateDialog2.this.listener != null) {
                        UpdateDialog2.this.listener.onLater();
                    }
                }
            }
        );
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        return new UpdateDialog2(activity, listener);
    }
}
