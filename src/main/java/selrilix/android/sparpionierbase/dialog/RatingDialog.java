/*
 * Asks the user to rate the app and reports one of three outcomes to RatingListener. Accept calls
 * onAccept. Deny and the close icon share one handler that chooses onDenyForever or onDenyLater
 * from the remind check box. Each handler dismisses through DialogManager before calling the
 * listener.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import selrilix.android.sparpionierbase.R;

public class RatingDialog extends BaseDialog
{

    public interface RatingListener
    {
        void onAccept();

        void onDenyForever();

        void onDenyLater();
    }

    private RatingListener listener;

    public RatingDialog(Activity activity, RatingListener listener)
    {

        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        setContentView(R.layout.dialog_rating);

        this.listener = listener;

        // Read only when deny or close is clicked, so its state at that moment decides which deny
        // callback runs.
        final CheckBox checkBox = (CheckBox) findViewById(R.id.dialogRatingRemindCheckBox);

        View.OnClickListener acceptListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogManager.dismissCurrent();
                RatingDialog.this.listener.onAccept();
            }
        };

        // Shared by the deny button and the close icon, so closing counts as a deny. A checked box
        // calls onDenyForever; an unchecked box calls onDenyLater.
        View.OnClickListener denyListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogManager.dismissCurrent();

                if (checkBox.isChecked())
                {
                    RatingDialog.this.listener.onDenyForever();
                } else
                {
                    RatingDialog.this.listener.onDenyLater();
                }
            }
        };

        findViewById(R.id.dialogRatingAccept).setOnClickListener(acceptListener);
        findViewById(R.id.dialogRatingDeny).setOnClickListener(denyListener);
        findViewById(R.id.dialogRatingClose).setOnClickListener(denyListener);

    }

    @Override
    public BaseDialog createForActivity(Activity activity)
    {
        return new RatingDialog(activity, listener);
    }
}
