package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;

public class MessageDialog2 extends BaseDialog
{

    private CharSequence message;
    private CharSequence title;
    private boolean showCopyright;

    public MessageDialog2(Activity activity, CharSequence title, CharSequence message, DialogInterface.OnDismissListener dismissListener)
    {
        this(activity, title, message, dismissListener, false);
    }

    public MessageDialog2(Activity activity, CharSequence title, CharSequence message, DialogInterface.OnDismissListener dismissListener, boolean showCopyright)
    {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_message);

        this.title = title;
        this.message = message;
        this.showCopyright = showCopyright;

        TextView textTitleView = (TextView) findViewById(R.id.dialogMessage2Title);
        textTitleView.setText(title);
        TextView textMessageView = (TextView) findViewById(R.id.dialogMessage2Message);
        textMessageView.setText(message);
        ImageView closeButton = (ImageView) findViewById(R.id.dialogMessage2Close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogManager.dismissCurrent();
            }
        });

        // Registered here so that createForActivity can pass it on to the new instance.
        setOnDismissListener(dismissListener);
        if (showCopyright)
        {
            findViewById(R.id.copyright).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public BaseDialog createForActivity(Activity activity)
    {
        return new MessageDialog2(activity, title, message, getDismissListener(), showCopyright);
    }

}
