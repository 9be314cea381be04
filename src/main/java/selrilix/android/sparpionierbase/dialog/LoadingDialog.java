/*
 * Shows a title and message while work is in progress. The close icon dismisses through
 * DialogManager and then runs the cancel callback, if one is set. Title and message are stored so
 * createForActivity can rebuild the dialog.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;

public class LoadingDialog extends BaseDialog
{

    private CharSequence title;
    private CharSequence message;

    public LoadingDialog(Activity activity, CharSequence title, CharSequence message)
    {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        this.title = title;
        this.message = message;

        setContentView(R.layout.dialog_loading);

        TextView textTitleView = (TextView) findViewById(R.id.dialogLoadingTitle);
        textTitleView.setText(title);
        TextView textMessageView = (TextView) findViewById(R.id.dialogLoadingMessage);
        textMessageView.setText(message);

        ImageView closeButton = (ImageView) findViewById(R.id.dialogLoadingClose);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogManager.dismissCurrent();
                // The callback is optional; when none is set, closing only dismisses. The owner
                // activity is passed to it.
                CancelCallback callback = getCancelCallback();
                if (callback != null)
                {
                    callback.onCancelled(getOwnerActivity());
                }
            }
        });
    }


    @Override
    public BaseDialog createForActivity(Activity activity)
    {
        return new LoadingDialog(activity, title, message);
    }

}
