/*
 * Composite button that stacks a progress spinner and an icon inside a relative layout and swaps
 * which one is visible to signal a running location search. Attributes are read before the
 * children are inflated, so a custom icon given in XML is applied during setup. Without attributes
 * the default icon is used.
 */
package selrilix.android.sparpionierbase.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import selrilix.android.sparpionierbase.R;

/**
 * Only contains two views, which can be easily exchanged in place (without boundary conflicts in RelativeLayouts)
 */

public class GPSButton extends RelativeLayout {

    private static final int defaultIconId = R.drawable.ic_gps_fixed_white_24dp;

    private ProgressBar progressBar;
    private ImageView iconView;
    private int imageResId = defaultIconId;

    public GPSButton(Context context) {
        super(context);
        initViews();
    }

    public GPSButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        initViews();
    }

    public GPSButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        initViews();
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs,
                R.styleable.GPSButton, 0, 0);

        // The default icon is replaced only when the attribute is actually present in XML.
        if (attributes.hasValue(R.styleable.GPSButton_image_button))
            imageResId = attributes.getResourceId(R.styleable.GPSButton_image_button, defaultIconId);
        attributes.recycle();
    }

    private void initViews() {

        // In the layout editor nothing is inflated, so both child references stay null.
        if (!isInEditMode()) {
            setClickable(true);
            inflate(getContext(), R.layout.gps_button, this);
            progressBar = (ProgressBar) findViewById(R.id.buttonProgress);
            // SRC_IN tints the spinner white while keeping its shape.
            if (progressBar.getIndeterminateDrawable() != null)
                progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
            iconView = (ImageView) findViewById(R.id.buttonLocalize);
            iconView.setImageResource(imageResId);
        }
    }

    /**
     * Swaps the shown image at once without changing imageResId.
     */
    public void setButtonResource(int resourceId) {
        iconView.setImageResource(resourceId);
    }

    public void showProgress() {
        // Hiding with INVISIBLE keeps the icon's space reserved while the spinner shows.
        iconView.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    public void showIcon() {
        progressBar.setVisibility(INVISIBLE);
        iconView.setVisibility(VISIBLE);
    }
}
