package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import selrilix.android.sparpionierbase.AppResources.Ids;
import selrilix.android.sparpionierbase.AppResources.LayoutResources;

/**
 * Info dialog with a close icon and a button area.
 */
public class SearchOnlineDialog extends BaseDialog {

    public SearchOnlineDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(LayoutResources.dialog_searchonline);

       ((ImageView)findViewById(Ids.dialogMessage2Close)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogManager.dismissCurrent();
                    }
                }
        );

        // The click listener has an empty body, so tapping the button area does nothing.
        findViewById(Ids.dialogSearchOnlineBtnLayout).setOnClickListener(new View.OnClickListener() {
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
