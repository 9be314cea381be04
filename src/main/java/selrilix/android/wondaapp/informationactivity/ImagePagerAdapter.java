/*
 * Pager adapter that shows one full-size image per resource id and keeps page views for reuse.
 * instantiateItem takes a view from the deque that destroyItem fills, or creates one, and binds
 * its image. Binding waits for the first pre-draw pass, so the bitmap is decoded and scaled to the
 * view's measured size. destroyItem frees that bitmap before the view is parked for reuse. When
 * enabled, a tap on the last page's image calls the activity's finishButtonClick.
 */
package selrilix.android.wondaapp.informationactivity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.util.ArrayDeque;
import java.util.Deque;

public class ImagePagerAdapter extends PagerAdapter
{
    /**
     * Views removed by destroyItem wait here, and instantiateItem pops the most recently pushed
     * one before creating a new view.
     */
    private Deque<ImageView> recycledViews = new ArrayDeque<>();
    private boolean lastPageClickable;
    private int[] imageResIds;
    private InformationActivity activity;
    private static final String logTag = ImagePagerAdapter.class.getSimpleName();

    public ImagePagerAdapter(boolean p_lastPageClickable, int[] p_imageResIds, InformationActivity activity)
    {
        lastPageClickable = p_lastPageClickable;
        imageResIds = p_imageResIds;
        this.activity = activity;
    }

    @Override
    public int getCount()
    {
        return imageResIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o)
    {
        // instantiateItem returns the ImageView itself as the page key, so the check is plain
        // identity.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position)
    {
        ImageView imageView;
        if (recycledViews.isEmpty())
            imageView = new ImageView(activity);
        else
            imageView = recycledViews.pop();

        // This must come before addView so that the pre-draw listener is in place before the
        // view's first layout and draw.
        bindImage(imageView, imageResIds[position]);

        Log.d(logTag, "showlast: " + lastPageClickable + " position: " + position);
        // Only the final index gets the finishing tap, and only when the adapter was built with
        // lastPageClickable.
        if (lastPageClickable && position == imageResIds.length - 1)
        {
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    activity.finishButtonClick(null);
                }
            });
        }
        else
        {
            // a recycled view may still carry the finishing listener of the last page
            imageView.setOnClickListener(null);
        }

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ImageView imageView = (ImageView) object;

        Drawable drawable = imageView.getDrawable();
        Bitmap bitmap = null;
        if (drawable instanceof BitmapDrawable)
        {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }

        // The drawable is cleared before the bitmap is recycled, so the view never tries to draw a
        // recycled bitmap.
        imageView.setImageDrawable(null);
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();

        container.removeView(imageView);
        // The view keeps no image or bitmap here, and instantiateItem gives it a fresh binding
        // before reuse.
        recycledViews.push(imageView);
    }

    private void bindImage(final ImageView imageView, final int resId)
    {
        // The size is known only after measuring, so scaling is put off until just before the view
        // is drawn.
        imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // The listener removes itself, so each binding decodes and scales only once.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                int height = imageView.getMeasuredHeight();
                int width = imageView.getMeasuredWidth();

                imageView.setImageBitmap(createScaledBitmap(resId, width, height));

                return true;
            }
        });
    }

    /**
     * Decodes the resource at its stored pixel size and scales it evenly to fit inside the target
     * box. For a 1000x500 source and a 400x400 target, ratioX is 0.4 and ratioY is 0.8, so 0.4 is
     * used and the result is 400x200.
     */
    public Bitmap createScaledBitmap(int resId, int targetWidth, int targetHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Turning off density scaling keeps the decoded size equal to the stored image, so the
        // ratios below use the true pixel size.
        options.inScaled = false;
        Bitmap src = BitmapFactory.decodeResource(activity.getResources(), resId, options);
        int width = src.getWidth();
        int height = src.getHeight();
        Log.d(logTag, "Source: " + width + "x" + height);
        float ratioX = ((float) targetWidth) / width;
        float ratioY = ((float) targetHeight) / height;
        float ratio = Math.min(ratioX, ratioY);
        // create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(ratio, ratio);

        // create a new bitmap from matrix
        Bitmap dst = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
        Log.d(logTag, "Target: " + dst.getWidth() + "x" + dst.getHeight());
        // With no density, the scaled bitmap is drawn pixel for pixel and is not resized again for
        // the screen.
        dst.setDensity(Bitmap.DENSITY_NONE);
        // Bitmap.createBitmap can return the source itself when nothing changes, so the source is
        // recycled only when a new bitmap was made.
        if (dst != src) src.recycle();
        return dst;
    }
}
