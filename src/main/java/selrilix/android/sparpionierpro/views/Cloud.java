/*
 * Builds the view for one cloud item of the inherited CloudMarketView. It inflates a layout with a
 * star image when a usable rating is given and a plain one otherwise, can zero the item's margins,
 * fills in the text and stars, and attaches the click listener.
 */
package selrilix.android.sparpionierpro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.views.CloudMarketView;
import selrilix.android.sparpionierpro.R;

public class Cloud extends CloudMarketView
{
    public Cloud(Context context)
    {
        super(context);
    }

    public Cloud(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public Cloud(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public View buildStateView(    String cloudText,
                                   Float cloudRating,
                                   View.OnClickListener clickListener,
                                   boolean useOriginalSize,
                                   boolean setMarginsToZero)
    {
        // A rating shows only when it is present and at least 1.0, because the star table below
        // starts at one star.
        boolean showRating = cloudRating != null && cloudRating >= 1.0f;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View cloudView;
        // Inflating against buttonContainer without attaching gives the item layout params of that
        // container's type, which the margin step below depends on.
        if (showRating)
            cloudView = inflater.inflate(R.layout.cloud_item_pro, buttonContainer, false);
        else
            cloudView = inflater.inflate(R.layout.cloud_item, buttonContainer, false);

        if (setMarginsToZero)
        {
            // This cast needs the container's layout params to support margins.
            ViewGroup.MarginLayoutParams marginParms = (ViewGroup.MarginLayoutParams) cloudView.getLayoutParams();
            marginParms.setMargins(0, 0, 0, 0);
            cloudView.setLayoutParams(marginParms);
        }

        if (showRating)
        {
            ImageView ratingView = (ImageView) cloudView.findViewById(R.id.cloud_rating_img);
            // The rating is rounded to whole stars and shifted to a zero-based index, so 3.4
            // rounds to 3 and picks the third drawable.
            ratingView.setImageResource(ratingDrawables[Math.round(cloudRating) - 1]);
        }
        TextView titleView = (TextView) cloudView.findViewById(R.id.cloud_text);
        titleView.setText(cloudText);
        cloudView.setOnClickListener(clickListener);
        return cloudView;
    }

    /**
     * Holds one drawable per star count, from one to five, indexed by star count minus one.
     */
    private static final int[] ratingDrawables = new int[]
            {
                    R.drawable.sterne_cloud_weiss_1,
                    R.drawable.sterne_cloud_weiss_2,
                    R.drawable.sterne_cloud_weiss_3,
                    R.drawable.sterne_cloud_weiss_4,
                    R.drawable.sterne_cloud_weiss_5,
            };
}
