/*
 * Full-screen translucent dialog that shows a title and, optionally, a rating text. It is built
 * entirely in the constructor, and createForActivity rebuilds it from the stored title and rating.
 */
package selrilix.android.sparpionierpro.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierpro.R;

/**
 * Shows a ratings dialog
 */
public class MarketRatingDialog extends BaseDialog {

    private String rating;
    private String title;

    public MarketRatingDialog(Activity activity, String title, String rating) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.rating = rating;
        this.title = title;
        // The content view must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.dialog_marketratinginfo);

        ((ImageView) findViewById(R.id.dialogMarketRatingInfoClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the shared DialogManager state instead of calling dismiss
                // on this dialog.
                DialogHelper.dismissCurrent();
            }
        });

        ((TextView) findViewById(R.id.dialogMarketRatingInfoTitleText)).setText(this.title);

        // With a null rating the whole star layout is removed from the layout, not just left
        // empty.
        if (this.rating != null) {
            ((TextView) findViewById(R.id.dialogMarketRatingInfoStarRating)).setText(rating);
        } else {
            findViewById(R.id.dialogMarketRatingInfoStarLayout).setVisibility(View.GONE);
        }
    }

    @Override
    public BaseDialog createForActivity(Activity activity) {
        // This is why both values are kept as fields: the copy for another activity needs them.
        return new MarketRatingDialog(activity, title, rating);
    }
}
