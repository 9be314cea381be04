/*
 * StartupDialog variant that asks the user to buy the pro version and states a remaining count.
 * The constructor changes the inherited startup layout's button and texts. The button starts
 * InAppPurchaseActivity and then closes the dialog, and createForActivity rebuilds it with the
 * same count and dismiss action.
 */
package selrilix.android.sparpionierpro.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierbase.dialog.StartupDialog;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.billing.InAppPurchaseActivity;

public class RefreshProDialog extends StartupDialog {
    /**
     * The constructor always replaces this initial value.
     */
    private long remainingCount = Long.MAX_VALUE;

    public RefreshProDialog(Activity activity, long remaining, Runnable onDismiss) {
        super(activity, onDismiss);
        this.remainingCount = remaining;

        View.OnClickListener showProActivity = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The purchase screen is started before the dialog is dismissed, while getActivity
                // is still the activity that receives the result.
                openPurchase();
                DialogHelper.dismissCurrent();
            }
        };
        // Customize the button
        Button btn = (Button) findViewById(R.id.buttonAction);
        btn.setOnClickListener(showProActivity);
        btn.setText(R.string.dialog_refresh_pro_btn);

        // Customize the text
        ((TextView) findViewById(R.id.dialog_startup_title)).setText(R.string.dialog_refresh_pro_title);
        TextView description = (TextView) findViewById(R.id.dialog_startup_description);
        // Only a count of exactly 1 uses the singular text, which takes no argument. Every other
        // value, including 0, is formatted in, so a count of 3 fills 3 into the plural text.
        if (remainingCount == 1) {
            description.setText(getActivity().getString(R.string.dialog_refresh_pro_description1));
        } else {
            description.setText(getActivity().getString(R.string.dialog_refresh_pro_description, remainingCount));
        }
        description.setTextColor(ContextCompat.getColor(getActivity(), R.color.red));

        TextView description2 = (TextView) findViewById(R.id.dialog_startup_description2);
        // getText returns a CharSequence, so any styling in the string resource is kept.
        description2.setText(getContext().getText(R.string.dialog_refresh_pro_description2));
        // This second line is turned on explicitly here, so its visibility does not depend on the
        // layout default.
        description2.setVisibility(View.VISIBLE);
    }

    private void openPurchase() {
        Intent intent = new Intent(getActivity(), InAppPurchaseActivity.class);
        // The result is delivered to the activity's onActivityResult with this request code.
        getActivity().startActivityForResult(intent, 29999);
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        // The dismiss action comes from getOnDismissAction, so the rebuilt dialog keeps the
        // original one.
        return new RefreshProDialog(activity, remainingCount, getOnDismissAction());
    }
}
