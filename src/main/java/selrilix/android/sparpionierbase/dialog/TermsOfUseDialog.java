/*
 * Shows terms of use with a caller-supplied title and message and reports the user's choice to a
 * TermsListener. The accept view is the only click target wired here. Refusal is reported only
 * through the cancel callback, which calls onDeny. Title, message and listener are kept so
 * createForActivity can rebuild the dialog for another activity.
 */
package selrilix.android.sparpionierbase.dialog;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;


public class TermsOfUseDialog extends BaseDialog {
    /**
     * onAccept comes from the accept view, and onDeny from cancelling the dialog.
     */
    public interface TermsListener {
        public void onAccept();
        public void onDeny();
    }

    private TermsListener listener;
    private CharSequence title;
    private CharSequence message;

    public TermsOfUseDialog(Activity activity, CharSequence title, CharSequence message, TermsListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_termsofuse);

        this.listener = listener;
        this.title = title;
        this.message = message;

        ((TextView)findViewById(R.id.dialogTermsofuseTitle)).setText(this.title);
        ((TextView)findViewById(R.id.dialogTermsofuseMessage)).setText(this.message);
        // The click only reports acceptance; it does not dismiss the dialog here.
        findViewById(R.id.dialogTermsofuseAccept).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (TermsOfUseDialog.this.listener != null) {
                            TermsOfUseDialog.this.listener.onAccept();
                        }
                    }
                }
        );
        // Cancelling counts as refusing the terms, so onDeny is tied to the cancel callback rather
        // than to a button.
        setCancelCallback(
            new CancelCallback() {
                @Override
                public void onCancelled(Activity activity) {
                    if (TermsOfUseDialog.this.listener != null) {
                        TermsOfUseDialog.this.listener.onDeny();
                    }
                }
            }
        );
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        return new TermsOfUseDialog(activity, title, message, listener);
    }
}
