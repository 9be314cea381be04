package selrilix.android.sparpionierbase.dialog;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;


/**
 * Info dialog with a close icon and a button area.
 */
public class SearchOnlineDialog extends BaseDialog {

    public SearchOnlineDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_searchonline);

       ((ImageView)findViewById(R.id.dialogMessage2Close)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogManager.dismissCurrent();
                    }
                }
        );

        // The click listener has an empty body, so tapping the button area does nothing.
        findViewById(R.id.dialogSearchOnlineBtnLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        // Has no state of its own, so a rebuild only needs the new activity.
        return new SearchOnlineDialog(activity);
    }
}
