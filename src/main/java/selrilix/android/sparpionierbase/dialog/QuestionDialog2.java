/*
 * Shows a yes/no question whose title, message and both button labels are string resource ids.
 * Accept and deny clicks go to the QuestionListener when one is set, and neither click closes the
 * dialog here. The close icon runs the cancel callback if one was given; otherwise it calls
 * DialogManager.dismissCurrent. Every constructor argument is kept, and the cancel callback is
 * registered through setCancelCallback, so createForActivity can rebuild the same dialog for
 * another activity.
 */
package selrilix.android.sparpionierbase.dialog;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


public class QuestionDialog2 extends BaseDialog {
    /**
     * Receives the two answers; closing the dialog afterwards is left to the implementation.
     */
    public interface QuestionListener {
        public void onAccept();
        public void onDeny();
    }

    private QuestionListener listener;
    /**
     * These are string resource ids, passed to setText as ids rather than as text.
     */
    private int titleRes;
    private int messageRes;
    private int acceptRes;
    private int denyRes;

    public QuestionDialog2(Activity activity, int titleRes, int messageRes, int acceptRes, int denyRes, QuestionListener listener, CancelCallback cancelCallback) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        // Every question uses the dialog_removeshoppinglistitems layout, so the view ids looked up
        // below must exist in it.
        setContentView(R.layout.dialog_removeshoppinglistitems);

        this.listener = listener;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.acceptRes = acceptRes;
        this.denyRes = denyRes;

        ((TextView)findViewById(R.id.dialogQuestionTitle)).setText(this.titleRes);
        ((TextView)findViewById(R.id.dialogQuestionMessage)).setText(this.messageRes);

        TextView editAccept = ((TextView)findViewById(R.id.dialogQuestionAccept));
        TextView editDeny = ((TextView)findViewById(R.id.dialogQuestionDeny));

        editAccept.setText(this.acceptRes);
        editDeny.setText(this.denyRes);

        editAccept.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (QuestionDialog2.this.listener != null) {
                            QuestionDialog2.this.listener.onAccept();
                        }
                    }
                }
        );
        editDeny.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (QuestionDialog2.this.listener != null) {
                            QuestionDialog2.this.listener.onDeny();
                        }
                    }
                }
        );
        ((ImageView)findViewById(R.id.dialogQuestionClose)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The icon prefers the caller's cancel callback and passes it the owning
                        // activity. The same callback is also registered below through
                        // setCancelCallback.
                        if (cancelCallback != null) {
                            cancelCallback.onCancelled(getActivity());
                        } else {
                            DialogManager.dismissCurrent();
                        }
                    }
                }
        );

        // Stored so that createForActivity can read it back through getCancelCallback.
        setCancelCallback(cancelCallback);
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        return new QuestionDialog2(activity, titleRes, messageRes, acceptRes, denyRes, listener, getCancelCallback());
    }
}
