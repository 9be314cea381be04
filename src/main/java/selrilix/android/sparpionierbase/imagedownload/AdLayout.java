/*
 * Builds a fixed block of ad ImageViews for one AdType and centers that block on the screen with
 * side margins. The block is built only when the given activity is an ActivityHelper. Otherwise an
 * error is logged and the layout stays empty with a null adType. Each view gets its own AdImage
 * tag of the layout's type and a click listener from the shared MarketingImageLoader. Each view is
 * also collected in imageViews, which callers read through getImageList and which cancel walks to
 * replace tags. Both grid shapes add up to the 310 dp assumed by centerLayout.
 */
package selrilix.android.sparpionierbase.imagedownload;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.imagedownload.AdImage.AdType;
import selrilix.android.sparpionierbase.imagedownload.MarketingImageLoader.ImageSize;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public class AdLayout extends LinearLayout {

    /**
     * The assumed total width of every ad block, converted to pixels once when the class loads.
     * For 1X1 it is 2×150 + 2×5 dp, and for 1X2 it is 3×86 + 4×13 dp, both 310.
     */
    private static int adWidth = AppUtils.dpToPx(310);

    private MarketingImageLoader imageLoader;
    private Activity activity;

    private List<ImageView> imageViews = new ArrayList<ImageView>();
    private AdType adType;
    private ImageSize imageSize;

    public AdLayout(Activity activity, MarketingImageLoader imageLoader, AdType adType, ImageSize imageSize) {
        super(activity);
        this.imageLoader = imageLoader;
        this.activity = activity;

        // With another activity type nothing is built, so getImageList returns an empty list and
        // getAdType returns null.
        if (!(this.activity instanceof ActivityHelper)) {
            AppLog.error(this, "Keine Main-Activity bekommen!");
        } else {

            this.adType = adType;
            this.imageSize = imageSize;

            centerLayout();
            setFormatFor(this.adType);
        }

    }

    /**
     * Centers the block with equal side margins of (screen width − adWidth) / 2. For example, on a
     * 1080 px screen at density 3 the margin is (1080 − 930) / 2 = 75 px. On screens narrower than
     * adWidth the margin is negative.
     */
    public void centerLayout() {

        Resources tmpResources = activity.getResources();
        DisplayMetrics metrics = tmpResources.getDisplayMetrics();
        int screenWidthPx = metrics.widthPixels;
        int diffPx = screenWidthPx - adWidth;
        int margin = diffPx / 2;

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        llParams.setMargins(margin, 0, margin, 0);

        setLayoutParams(llParams);
    }

    public List<ImageView> getImageList() {
        return imageViews;
    }

    public AdType getAdType() {
        return adType;
    }

    /**
     * Bricht ausstehende Ladevorgänge ab: ein neues, leeres Tag lässt den Loader das noch nicht
     * gezeichnete Bild verwerfen.
     */
    public void cancel() {
        for (ImageView imageView : imageViews)
            imageView.setTag(new AdImage(adType));
    }

    /**
     * Creates the image views for the type and registers each one in imageViews. The shadow
     * styling is then applied to all of them in one pass at the end.
     */
    private void setFormatFor(AdType adType) {

        switch (adType) {
            case TYPE_1X1: {

                int adWidthPx = AppUtils.dpToPx(150);
                int adHeightPx = AppUtils.dpToPx(85);
                int topInsetsPx = AppUtils.dpToPx(8);
                int sideInsetsPx = AppUtils.dpToPx(5);
                // SMALL gives one row of two views and BIG gives two rows, four views in all. Any
                // other size keeps numAdsV at 0, so no views are created.
                int numAdsV = 0;

                if (imageSize.equals(ImageSize.SMALL)) {
                    numAdsV = 1;
                } else if (imageSize.equals(ImageSize.BIG)) {
                    numAdsV = 2;
                }

                for (int i = 0; i < numAdsV; i++) {
                    LinearLayout llV;

                    // A single row goes straight into this layout, which is horizontal by default.
                    // For two rows, this layout turns vertical and each row becomes a nested
                    // horizontal LinearLayout.
                    if (numAdsV == 1) {
                        llV = this;
                    } else {
                        setOrientation(LinearLayout.VERTICAL);
                        llV = new LinearLayout(activity);

                        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The 8 dp top margin is applied to each nested row, including the first.
                        llParams.setMargins(0, topInsetsPx, 0, 0);

                        llV.setLayoutParams(llParams);
                        addView(llV);
                    }
                    ImageView pi1 = new ImageView(activity);

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adWidthPx, adHeightPx);
                    // The inner side margins of 5 dp on each view give a 10 dp gap between the two
                    // images of a row.
                    params.setMargins(0, 0, sideInsetsPx, 0);
                    pi1.setLayoutParams(params);
                    pi1.setContentDescription(activity.getResources().getString(R.string.contentDescription_noContent));
                    // A fresh AdImage per view lets the loader tell each slot's content apart
                    // through its tag.
                    AdImage ad = new AdImage(AdType.TYPE_1X1);
                    pi1.setTag(ad);
                    llV.addView(pi1);
                    imageViews.add(pi1);
                    imageLoader.attachClickListener(pi1);

                    ImageView pi2 = new ImageView(activity);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(adWidthPx, adHeightPx);

                    params2.setMargins(sideInsetsPx, 0, 0, 0);
                    pi2.setLayoutParams(params2);
                    pi2.setContentDescription(activity.getResources().getString(R.string.contentDescription_noContent));
                    AdImage ad2 = new AdImage(AdType.TYPE_1X1);
                    pi2.setTag(ad2);
                    llV.addView(pi2);
                    imageViews.add(pi2);
                    imageLoader.attachClickListener(pi2);
                }

                break;
            }

            // Three tall views sit side by side in this horizontal layout, each 12 dp from the
            // top. The margins are right 13 on the first, 13 on both sides of the middle and left
            // 13 on the third, which leaves 26 dp gaps.
            case TYPE_1X2: {
                int adWidthPx = AppUtils.dpToPx(86);
                int adHeightPx = AppUtils.dpToPx(170);

                int sideInsetsPx = AppUtils.dpToPx(13);
                int sideInsetsPx2 = AppUtils.dpToPx(13);
                int topInsetsPx = AppUtils.dpToPx(12);

                ImageView pi1 = new ImageView(activity);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(adWidthPx, adHeightPx);
                params.setMargins(0, topInsetsPx, sideInsetsPx, 0);
                pi1.setLayoutParams(params);
                pi1.setContentDescription(activity.getResources().getString(R.string.contentDescription_noContent));
                AdImage ad = new AdImage(AdType.TYPE_1X2);
                pi1.setTag(ad);
                addView(pi1);
                imageViews.add(pi1);
                imageLoader.attachClickListener(pi1);

                ImageView pi2 = new ImageView(activity);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(adWidthPx, adHeightPx);
                params2.setMargins(sideInsetsPx2, topInsetsPx, sideInsetsPx2, 0);
                pi2.setLayoutParams(params2);
                pi2.setContentDescription(activity.getResources().getString(R.string.contentDescription_noContent));
                AdImage ad2 = new AdImage(AdType.TYPE_1X2);
                pi2.setTag(ad2);
                addView(pi2);
                imageViews.add(pi2);
                imageLoader.attachClickListener(pi2);

                ImageView pi3 = new ImageView(activity);
                LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(adWidthPx, adHeightPx);
                params3.setMargins(sideInsetsPx, topInsetsPx, 0, 0);
                pi3.setLayoutParams(params3);
                pi3.setContentDescription(activity.getResources().getString(R.string.contentDescription_noContent));
                AdImage ad3 = new AdImage(AdType.TYPE_1X2);
                pi3.setTag(ad3);
                addView(pi3);
                imageViews.add(pi3);
                imageLoader.attachClickListener(pi3);
                break;
            }
        }


        Resources mr = getResources();

        // The padding reserves room for the shadow drawable inside each view's fixed size, so the
        // image itself is drawn smaller than the view.
        for (ImageView imageView : imageViews) {
            imageView.setBackgroundResource(R.drawable.shadow);
            imageView.setPadding(
                    (int) mr.getDimension(R.dimen.prodad_left_shadow),
                    (int) mr.getDimension(R.dimen.prodad_top_shadow),
                    (int) mr.getDimension(R.dimen.prodad_right_shadow),
                    (int) mr.getDimension(R.dimen.prodad_bottom_shadow));
        }

    }
}
