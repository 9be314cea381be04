/*
 * Asks a yes-or-no question whose texts all come from string resource ids. Accept and deny are
 * forwarded to the listener without dismissing the dialog, so the listener decides whether to
 * close it. The close icon runs the cancel callback if one is given and otherwise dismisses. The
 * ids, the listener and the callback are all carried into createForActivity.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;

public class QuestionDialog extends BaseDialog
{

    public interface QuestionDialogListener
    {
        void onAccept();
        void onDeny();
    }

    private QuestionDialogListener listener;
    /**
     * String resource ids, not literal text; they are stored so a rebuilt dialog shows the same
     * texts.
     */
    private int titleRes, messageRes, acceptRes, denyRes;

    public QuestionDialog(Activity activity, int titleRes, int messageRes, int acceptRes, int denyRes, QuestionDialogListener listener, final CancelCallback cancel)
    {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        setContentView(R.layout.dialog_question);

        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.acceptRes = acceptRes;
        this.denyRes = denyRes;
        this.listener = listener;

        TextView textTitleView = (TextView) findViewById(R.id.dialogQuestionTitle);
        textTitleView.setText(this.titleRes);

        TextView textMessageView = (TextView) findViewById(R.id.dialogQuestionMessage);
        textMessageView.setText(this.messageRes);

        TextView textAcceptView = (TextView) findViewById(R.id.dialogQuestionAccept);
        textAcceptView.setText(this.acceptRes);

        TextView textDenyView = (TextView) findViewById(R.id.dialogQuestionDeny);
        textDenyView.setText(this.denyRes);


        // Pressing accept does not dismiss the dialog. With a null listener, both answer buttons
        // do nothing.
        textAcceptView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (QuestionDialog.this.listener != null)
                {
                    QuestionDialog.this.listener.onAccept();
                }
            }
        });

        textDenyView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (QuestionDialog.this.listener != null)
                {
                    QuestionDialog.this.listener.onDeny();
                }
            }
        });

        ImageView closeButton = (ImageView) findViewById(R.id.dialogQuestionClose);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // With a callback, the close icon leaves dismissing to the callback; without one,
                // it dismisses directly.
                if (cancel != null)
                {
                    cancel.onCancelled(getActivity());
                } else
                {
                    DialogManager.dismissCurrent();
                }
            }
        });

        // Stored in BaseDialog so that createForActivity can read it back with getCancelCallback.
        setCancelCallback(cancel);
    }

    @Override
    public BaseDialog createForActivity(Activity activity)
    {
        return new QuestionDialog(activity, titleRes, messageRes, acceptRes, denyRes, listener, getCancelCallback());
    }
}
