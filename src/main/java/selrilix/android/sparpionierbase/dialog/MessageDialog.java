package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;

/**
 * A dialog with a title and message and a button taking the action.
 * It also provides two listener callbacks, {@link MessageDialogListener#onButtonClicked()} and {@link MessageDialogListener#onCloseClicked}.
 * When pressing the back button, the close-listener will be called.
 */
public class MessageDialog extends BaseDialog {

    private final CharSequence title;
    private final CharSequence message;
    private final CharSequence buttonText;
    private MessageDialogListener listener;

    /**
     * Title, message and button text are kept so createForActivity can rebuild an identical
     * dialog.
     */
    public MessageDialog(Activity activity, CharSequence title, CharSequence message, CharSequence buttonText, MessageDialogListener listener) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        setContentView(R.layout.dialog_button);

        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.listener = listener;

        TextView tv = (TextView) findViewById(R.id.dialogTitle);
        tv.setText(this.title);

        tv = (TextView) findViewById(R.id.dialogMessage);
        tv.setText(this.message);

        tv = (TextView) findViewById(R.id.dialogButton);
        tv.setText(this.buttonText);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action button does not dismiss the dialog; the listener must if needed.
                if (MessageDialog.this.listener != null) {
                    MessageDialog.this.listener.onButtonClicked();
                }
            }
        });

        ImageView close = (ImageView) findViewById(R.id.dialogClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.dismissCurrent();
                // A null listener is allowed, so it is checked before use.
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        });

        // Back press and cancel are reported as a close click.
        setCancelCallback(new BaseDialog.CancelCallback() {
            @Override
            public void onCancelled(Activity activity) {
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        });
    }

    @Override
    public BaseDialog createForActivity(Activity newActivity) {
        return new MessageDialog(newActivity, title, message, buttonText, listener);
    }

    /**
     * Listener for the two buttons.
     */
    public interface MessageDialogListener {
        void onButtonClicked();
        void onCloseClicked();
    }
}
