/*
 * Shows one tab and one pager page per search key, and each page runs its own offer search for
 * that key. newInstance stores the keys under "1" and the title flag under "0". onCreateView
 * builds the tabs and a MarketPagerAdapter and links tab selection and page selection in both
 * directions. Each page starts as a LoadingFragment paired with an OfferSearchRequest; when the
 * search succeeds, the adapter swaps the loading page for a display fragment built from the
 * result. The searches run in onResume and are cancelled in onPause.
 */
package selrilix.android.sparpionierbase.offer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.remote.offers.OfferSearchRequest;
import selrilix.android.sparpionierbase.main.LoadingFragment;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.views.SnappingTabView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MultiMarketResultFragment extends BaseFragment
										implements ViewPager.OnPageChangeListener, SnappingTabView.TabChangedListener {
	private ViewPager pager;
	private SnappingTabView tabView;
	private MarketPagerAdapter pagerAdapter;

	public static MultiMarketResultFragment newInstance(List<String> keys, boolean supressTitle) {
		MultiMarketResultFragment fragment = new MultiMarketResultFragment();
		Bundle arg = new Bundle();

		// The keys are copied into an ArrayList because putStringArrayList needs one, while
		// callers may pass any List.
		ArrayList<String> tabKeys = new ArrayList<>();
		tabKeys.addAll(keys);

		arg.putStringArrayList("1", tabKeys);
		// When this flag is true, onCreateView builds the view without a title bar.
		arg.putBoolean("0", supressTitle);

		fragment.setArguments(arg);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments().getBoolean("0", false)) {
			super.createSimpleView(inflater, container, savedInstanceState,
					R.layout.fragment_multimarketresult);
		} else {
			super.createViewWithTitleRes(inflater, container, savedInstanceState, 0,
					R.layout.fragment_multimarketresult, R.string.label_markets);
		}

		if (!isViewInflated()) {
			return rootView;
		}

		tabView = (SnappingTabView) rootView.findViewById(R.id.snappingTabView);
		pager = (ViewPager) rootView.findViewById(R.id.viewPager);

		List<String> keyItems = getArguments().getStringArrayList("1");

        // Tabs are added in key order, so tab i and page i refer to the same key.
        for (String item : keyItems) {
            tabView.addTab(item);
        }

        tabView.setOnTabChangedListener(this);
        pagerAdapter = new MarketPagerAdapter(keyItems);
    	pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

        // Tab and page are both set to 0 so the two start in step on the first key.
        tabView.setSelectedTab(0);
        pager.setCurrentItem(0);

		return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Only pages whose loader is still set, meaning pages not yet replaced by a result, get
        // their search issued again.
        pagerAdapter.resumeLoaders();
    }

    @Override
    public void onPause() {
        // Pending searches are cancelled before super.onPause, so no result arrives while the
        // fragment is paused.
        pagerAdapter.pauseLoaders();
        super.onPause();
    }

    @Override
	public void onPageScrolled(int i, float v, int i2) {
	}

	@Override
	public void onPageSelected(int i) {
		// Selecting a page selects the matching tab, and onTabSelected does the reverse, which
		// keeps the two in sync.
		tabView.setSelectedTab(i);
	}

	@Override
	public void onPageScrollStateChanged(int i) {
	}

	@Override
	public void onTabSelected(int i, String s) {
		pager.setCurrentItem(i);
	}

	/**
	 * fragments and loaders are indexed by page position and sized to the number of keys.
	 * fragments[i] is set on the first getItem(i). loaders[i] is cleared once the result fragment
	 * replaces the loading page.
	 */
	private class MarketPagerAdapter extends FragmentPagerAdapter {
		private OfferSearchRequest[] loaders;
		private BaseFragment[] fragments;
		private List<String> keys;

		public MarketPagerAdapter(List<String> keys) {
			super(MultiMarketResultFragment.this.getChildFragmentManager());
			this.keys = keys;
			fragments = new BaseFragment[this.keys.size()];
			loaders = new OfferSearchRequest[this.keys.size()];
		}

		@Override
		public Fragment getItem(final int i) {
			// getItem returns the cached page if one exists, so later calls for the same position
			// reuse the loader or result fragment.
			if (fragments[i] != null)
				return fragments[i];

			final LoadingFragment loader = LoadingFragment.withoutTitle();
			loader.setListener(new LoadingFragment.LoadingListener() {
				@Override
				public void onRetry() {
					// Retry repeats the same search for key i with the current location and
					// ListingType.TypeIn.
					loaders[i].search(AppUtils.getLocation(), keys.get(i),
							null, null, null, null, ListingType.TypeIn);
				}

				@Override
				public void onDetach() {
					if (loaders[i] != null)
						loaders[i].cancel();
				}
			});

			// The request is only created here; searches are issued by resumeLoaders or by
			// onRetry.
			loaders[i] = new OfferSearchRequest();
			loaders[i].setListener(new ResponseListener<SearchResult>() {
				@Override
				public void onSuccess(SearchResult result, boolean fromCache) {
					BaseFragment fragment = AppUtils.getNavigator().getPageManager().
							buildDisplay(result, true, null);
					try {
						// The loading fragment is removed at once with commitNow. If that throws
						// IllegalStateException, the result is dropped and loaders[i] stays set,
						// so the next resumeLoaders runs the search again.
						MultiMarketResultFragment.this.getChildFragmentManager().beginTransaction().remove(fragments[i]).commitNow();
					} catch (IllegalStateException ex) {
						return;
					}
					fragments[i] = fragment;
					loaders[i] = null;
					// The removed loader is no longer in fragments, so getItemPosition reports
					// POSITION_NONE for it. The pager then calls getItem(i) again, which returns
					// the new result fragment.
					notifyDataSetChanged();
				}

				@Override
				public void onFailure(String error, boolean isCancel) {
					loader.showError(error);
				}
			});

			fragments[i] = loader;

			return fragments[i];
		}

		@Override
		public int getCount() {
			return fragments.length;
		}

        @Override
		public int getItemPosition(Object object) {
			// Fragments still held in the array keep their position. A replaced loader is missing
			// from the array, so it maps to POSITION_NONE and is dropped.
			if (Arrays.asList(fragments).indexOf(object) >= 0) return POSITION_UNCHANGED;
				else return POSITION_NONE;
		}

		public void resumeLoaders() {
			for (int i = 0; i < loaders.length; i++) {
				if (loaders[i] != null)
					loaders[i].search(AppUtils.getLocation(), keys.get(i),
							null, null, null, null, ListingType.TypeIn);
			}
		}

		public void pauseLoaders() {
			for (OfferSearchRequest loader : loaders) {
				if (loader != null)
					loader.cancel();
			}
		}
	}
}
