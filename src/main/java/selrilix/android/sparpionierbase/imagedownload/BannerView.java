/*
 * Shows either one clickable banner image or a bottom hint layout, and each call replaces whatever
 * was shown before. setBannerImage inflates banner_image, sets the AdImage's drawable on it, and
 * leaves it unscaled and centered when it is narrower than the display. A click opens the Play
 * Store entry when the image has a package name. Otherwise it opens the image's query URL with an
 * ACTION_VIEW intent.
 */
package selrilix.android.sparpionierbase.imagedownload;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class BannerView extends LinearLayout {

    public BannerView(Context context) {
        super(context);
    }

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(11)
    public BannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public BannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setBannerImage(final AdImage image) {
        clearViews();
        // Inflated without attaching, so it takes this view's layout params but is added only
        // after its drawable and scale type are set.
        ImageView imageView = (ImageView) LayoutInflater.from(getContext()).inflate(R.layout.banner_image, this, false);
        Drawable drawable = image.getDrawable(getContext());
        imageView.setImageDrawable(drawable);
        // Die Bilder sollen nicht gestreckt werden.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        // The drawable's natural width is compared with the display width. A 720 px banner on a
        // 1080 px screen is centered at its own size, while a banner at least as wide as the
        // screen keeps the scale type from the layout.
        if (drawable.getIntrinsicWidth() < displayMetrics.widthPixels) {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
        }
        addView(imageView);
        imageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Without a package name the URL path is used. Any exception from parsing or
                // starting the intent is swallowed, so the click simply has no effect.
                if (image.getPackageName() == null) {
                    try {
                        getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(image.getQueryUrl())));
                    } catch (Exception e) {
                        // egal.. losgesprungen.
                    }
                } else {
                    AppUtils.openPlayStoreById(getContext(), image.getPackageName());
                }
            }
        });
    }

    public void showBottomHint() {
        clearViews();
        // Here the hint is attached directly to this view during inflation.
        LayoutInflater.from(getContext()).inflate(R.layout.bottom_hint, this, true);
    }

    private void clearViews() {
        removeAllViews();
    }
}
