/*
 * Fills a SmileyInfoDialog2 with a fixed layout and headline. Bullet rows come from a string array
 * and are colored with the state colors of the navigator's current view style. That style is
 * applied to one section and removed from the lock block. The close icon dismisses through
 * DialogManager.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class SmileyInfoDialog extends SmileyInfoDialog2
{

    public SmileyInfoDialog(Activity activity)
    {
        super(activity, R.layout.dialog_smileyinfo, R.string.dialog_smileyinfo_emoticons_headline);

        // Read through the application context's resources, not the activity's. Each entry becomes
        // one tick row, in array order.
        String[] bulletPoints = AppUtils.getAppContext().getResources().getStringArray(R.array.dialog_smileyinfo_analyse_punkte);

        for (String bp : bulletPoints)
        {
            addTickRowText(bp);
        }

        ViewStyle viewStyle = AppUtils.getNavigator().getViewStyle();
        // Called after every bullet row is added, with state colors rather than the general colors
        // used in InfoAboutSpDialog.
        addTickRows(viewStyle.getStateColors());

        //schließen
        ImageView close = (ImageView) findViewById(R.id.dialogSmileyInfoClose);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogManager.dismissCurrent();
            }
        });

        // Runs after the rows are set up, using the same ViewStyle instance that supplied the row
        // colors.
        viewStyle.applyTo(findViewById(R.id.dialogSmileyInfoSection7));
        viewStyle.removeFrom(findViewById(R.id.dialogSmileyInfoLock1Block));
    }

    @Override
    public BaseDialog createForActivity(Activity activity)
    {
        return new SmileyInfoDialog(activity);
    }


}
