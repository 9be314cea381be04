/*
 * Shows static product information. The first section is an HTML format string filled with one
 * further string resource. Before API level M, the drawables of the send-message view are tinted
 * grey. The close icon dismisses through DialogManager.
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

public class ProductInfoDialog extends BaseDialog
{

    public ProductInfoDialog(Activity activity)
    {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        setContentView(R.layout.dialog_productinfo);

        // Manual tinting runs only on releases before M (API 23).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            AppUtils.tintCompoundDrawables((TextView) findViewById(R.id.dialogProductInfoSendMessage), android.support.v4.content.ContextCompat.getColor(getContext(), R.color.button_grey));
        }

        TextView section1 = (TextView) findViewById(R.id.dialogProductInfoSection1);
        // The section1_D string is the only format argument; the result is parsed as HTML.
        String text = String.format(getActivity().getString(R.string.dialog_offerdetail_productinfo_section1), getActivity().getString(R.string.dialog_offerdetail_productinfo_section1_D));
        section1.setText(Html.fromHtml(text));

        //schließen
        ImageView close = (ImageView) findViewById(R.id.dialogClose);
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
        return new ProductInfoDialog(activity);
    }

}
