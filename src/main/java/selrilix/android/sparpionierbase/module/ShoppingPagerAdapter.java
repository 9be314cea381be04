package selrilix.android.sparpionierbase.module;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Serves a fixed array of pre-built page views. Each page view is its own key object.
 */
public class ShoppingPagerAdapter extends PagerAdapter {

	View[] pages;
	Activity activity;

	
	public ShoppingPagerAdapter(Activity activity, View[] pages) {
		this.pages = pages;
		this.activity = activity;
	}
	@Override
	public int getCount() {
		return pages.length;
	}

	/**
	 * Adds the page for the given position to the container.
	 *
	 * @param container The containing View in which the page will be shown.
	 * @param position  The page position to be instantiated.
	 * @return the page view
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		
		// A view that still has a parent cannot be added again. destroyItem detaches each page so
		// it can be re-instantiated.
		container.addView(pages[position], 0);
		return pages[position];
	}

	/**
	 * Removes the page from its container.
	 *
	 * @param container The containing View from which the page will be removed.
	 * @param position  The page position to be removed.
	 * @param object    The page returned by {@link #instantiateItem(android.view.ViewGroup, int)}.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	/**
	 * Pages are their own key objects.
	 *
	 * @param view   Page View to check for association with <code>object</code>
	 * @param object Object to check for association with <code>view</code>
	 * @return true if <code>view</code> is the same object as <code>object</code>
	 */
	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the page view itself.
		return view == object;
	}


    /**
     * No instance state is kept for this adapter.
     *
     * @return null
     */
    @Override
    public Parcelable saveState() {
        // Returning null means nothing is restored. Pages exist only in the caller's array.
        return null;
    }
}
