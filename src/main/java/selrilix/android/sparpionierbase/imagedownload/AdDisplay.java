/*
 * Stacks an AdScrollView above a ThreeDotsView in a vertical layout and hands the dots view to the
 * scroll view through setThreeDots. Both constructors build the same two children: the code-based
 * one takes the image size directly and adds 15 dp of bottom padding, while the XML one reads the
 * size from attributes. The ad methods only forward to the scroll view, so they rely on a
 * constructor having created it outside edit mode.
 */
package selrilix.android.sparpionierbase.imagedownload;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import java.util.List;

/**
 * Zur Anzeige von personalisierten Bildern.
 *
 */
public class AdDisplay extends LinearLayout {
    private AdScrollView adView;

    private ThreeDotsView threeDots;

    public AdDisplay(Context context, MarketingImageLoader.ImageSize imageSize) {
        super(context);
        // In the layout editor no children are built, so adView and threeDots stay null.
        if (!isInEditMode()) {
            int marginBottomFooter = AppUtils.dpToPx(15);
            setOrientation(LinearLayout.VERTICAL);
            setPadding(0, 0, 0, marginBottomFooter);

            // Three Dots bauen
            threeDots = new ThreeDotsView(context);

            // Ad-Anzeige
            adView = new AdScrollView(context, imageSize);
            // The dots view is linked before both children are added, with the scroll view first
            // so the dots sit beneath it.
            adView.setThreeDots(threeDots);

            addView(adView);
            addView(threeDots);
        }
    }

    public AdDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            setOrientation(LinearLayout.VERTICAL);

            TypedArray arr = getContext().obtainStyledAttributes(attrs, R.styleable.AdScrollView, 0, 0);

            MarketingImageLoader.ImageSize imageSize;
            // The attribute value is used as an index into ImageSize.values(): 0 picks the first
            // constant, and a value past the last constant throws.
            if (arr.hasValue(R.styleable.AdScrollView_size)) {
                int size = arr.getInt(R.styleable.AdScrollView_size, 0);
                imageSize = MarketingImageLoader.ImageSize.values()[size];
            } else {
                // Without the attribute the display falls back to BIG.
                imageSize = MarketingImageLoader.ImageSize.BIG;
            }
            // The TypedArray is recycled once the size has been read, and it is not used
            // afterwards.
            arr.recycle();

            // Three Dots bauen
            threeDots = new ThreeDotsView(context);

            // Ad-Anzeige
            adView = new AdScrollView(context, imageSize);
            adView.setThreeDots(threeDots);

            addView(adView);
            addView(threeDots);
        }
    }

    public void startAds() {
        adView.refreshAllPositions();
    }

    public void stopAds() {
        adView.cancelLoads();
    }

    public void pauseAds() {
        adView.clearImages();
    }

    public List<ImageView> getActiveImages() {
        return adView.getActiveImages();
    }
}
