/*
 * Fills a static information dialog. Several text sections receive the app name as a format
 * argument, and seven feature rows are added with addTickRowById. addTickRows is then called with
 * the colors of the navigator's current view style. The close icon dismisses through
 * DialogManager. The dialog holds no state of its own, so recreating it needs only the activity.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class InfoAboutSpDialog extends BaseDialog
{

    public InfoAboutSpDialog(Activity activity)
    {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_infoaboutsp);

        String appName = getActivity().getString(R.string.app_name);

        setFormattedText(R.id.dialogInfoAboutSpAbschnitt6Text, R.string.dialog_infoaboutsp_abschnitt6, appName);
        setFormattedText(R.id.dialogInfoAboutSpAbschnitt5Text, R.string.dialog_infoaboutsp_abschnitt5, appName);
        setFormattedText(R.id.dialogInfoAboutSpAbschnitt7Text, R.string.dialog_infoaboutsp_abschnitt7, appName);
        setFormattedText(R.id.dialogInfoAboutSpAbschnitt8Text, R.string.dialog_infoaboutsp_abschnitt8, appName);

        // Das bietet die App
        // ----------------------

        setFormattedText(R.id.dialogInfoAboutSpDasBietetSpHeadline, R.string.dialog_infoaboutsp_dasbietetsp_headline, appName);

        // All seven rows are registered before addTickRows is called with the style colors.
        addTickRowById(R.string.dialog_infoaboutsp_dasbietetsp_punkt1);
        addTickRowById(R.string.dialog_infoaboutsp_dasbietetsp_punkt2);
        addTickRowById(R.string.dialog_infoaboutsp_dasbietetsp_punkt3);
        addTickRowById(R.string.dialog_infoaboutsp_dasbietetsp_punkt4);
        addTickRowById(R.string.dialog_infoaboutsp_dasbietetsp_punkt5);
        addTickRowById(R.string.dialog_infoaboutsp_dasbietetsp_punkt6);
        addTickRowById(R.string.dialog_infoaboutsp_dasbietetsp_punkt7);
        addTickRows(AppUtils.getNavigator().getViewStyle().getColors());

        ImageView close = (ImageView) findViewById(R.id.dialogInfoAboutSpClose);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                DialogManager.dismissCurrent();
            }
        });
    }

    @Override
    public BaseDialog createForActivity(Activity activity)
    {
        // There are no constructor arguments to carry over, so a fresh instance is equivalent.
        return new InfoAboutSpDialog(activity);
    }

}
