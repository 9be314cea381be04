/*
 * Shows a fixed validity period notice that can only be closed and reports no result.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

/**
 * A dialog about the validity period, with a close button.
 */
public class ValidityPeriodDialog extends BaseDialog {

    public ValidityPeriodDialog(Activity activity) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);

        setContentView(R.layout.dialog_validityperiod);

        // colorize compound drawable
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Below Android M the compound drawables of this text are tinted grey in code; from M
            // on no tint is applied here.
            TextView tv = (TextView) findViewById(R.id.dialogValidityPeriodSendMessage);
            AppUtils.tintCompoundDrawables(tv, ContextCompat.getColor(getContext(), R.color.button_grey));
        }

        // No cancel callback is set here, so back press and the close view both only dismiss the
        // current dialog.
        ImageView close = (ImageView) findViewById(R.id.dialogValidityPeriodClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.dismissCurrent();
            }
        });
    }

    @Override
    public BaseDialog createForActivity(Activity newActivity) {
        // The dialog holds no state, so a fresh instance is a full copy; copyFor still carries
        // over any cancel callback.
        return new ValidityPeriodDialog(newActivity);
    }
}
