/*
 * Shows static market information. The first section is an HTML format string that receives a
 * second string resource and the app name. Before API level M, the compound drawables of the
 * send-message view are tinted grey through AppUtils. The close icon dismisses through
 * DialogManager.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class MarketInfoDialog extends BaseDialog
{

    public MarketInfoDialog(Activity activity)
    {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_marketinfo);

        // Tinting is done in code only on releases before M (API 23).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            AppUtils.tintCompoundDrawables((TextView) findViewById(R.id.dialogMarketInfoSendMessage), android.support.v4.content.ContextCompat.getColor(getContext(), R.color.button_grey));
        }

        TextView section1 = (TextView) findViewById(R.id.dialogMarketInfoSection1);
        // Argument order matters: the section1_D string fills the first placeholder and the app
        // name the second. The result is parsed as HTML.
        String text = String.format(getActivity().getString(R.string.dialog_offerdetail_marketinfo_section1), getActivity().getString(R.string.dialog_offerdetail_marketinfo_section1_D), getActivity().getString(R.string.app_name));
        section1.setText(Html.fromHtml(text));

        //schließen
        ImageView close = (ImageView) findViewById(R.id.dialogAddressClose);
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
        return new MarketInfoDialog(activity);
    }


}
