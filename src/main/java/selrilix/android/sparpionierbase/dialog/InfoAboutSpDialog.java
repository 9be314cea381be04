package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import selrilix.android.sparpionierbase.AppResources;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

/**
 * Info dialog whose section texts and headline are format strings filled with the app name.
 */
public class InfoAboutSpDialog extends BaseDialog
{

    public InfoAboutSpDialog(Activity activity)
    {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(AppResources.LayoutResources.dialog_infoaboutsp);

        String appName = getActivity().getString(AppResources.Strings.app_name);

        // Each of these strings must hold a format placeholder for the app name.
        setFormattedText(AppResources.Ids.dialogInfoAboutSpAbschnitt6Text, AppResources.Strings.dialog_infoaboutsp_abschnitt6, appName);
        setFormattedText(AppResources.Ids.dialogInfoAboutSpAbschnitt5Text, AppResources.Strings.dialog_infoaboutsp_abschnitt5, appName);
        setFormattedText(AppResources.Ids.dialogInfoAboutSpAbschnitt7Text, AppResources.Strings.dialog_infoaboutsp_abschnitt7, appName);
        setFormattedText(AppResources.Ids.dialogInfoAboutSpAbschnitt8Text, AppResources.Strings.dialog_infoaboutsp_abschnitt8, appName);

        // Das bietet die App
        // ----------------------

        setFormattedText(AppResources.Ids.dialogInfoAboutSpDasBietetSpHeadline, AppResources.Strings.dialog_infoaboutsp_dasbietetsp_headline, appName);

        addTickRowById(AppResources.Strings.dialog_infoaboutsp_dasbietetsp_punkt1);
        addTickRowById(AppResources.Strings.dialog_infoaboutsp_dasbietetsp_punkt2);
        addTickRowById(AppResources.Strings.dialog_infoaboutsp_dasbietetsp_punkt3);
        addTickRowById(AppResources.Strings.dialog_infoaboutsp_dasbietetsp_punkt4);
        addTickRowById(AppResources.Strings.dialog_infoaboutsp_dasbietetsp_punkt5);
        addTickRowById(AppResources.Strings.dialog_infoaboutsp_dasbietetsp_punkt6);
        addTickRowById(AppResources.Strings.dialog_infoaboutsp_dasbietetsp_punkt7);
        // Runs after all tick rows are added so the colours from the current view style reach
        // every row.
        addTickRows(AppUtils.getNavigator().getViewStyle().getColors());

        ImageView close = (ImageView) findViewById(AppResources.Ids.dialogInfoAboutSpClose);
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
        return new InfoAboutSpDialog(activity);
    }

}
