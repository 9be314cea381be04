/*
 * Shows two search-result pages in a swipeable pager, with two title bars acting as tabs above it.
 * Both pages are built from the SearchResult stored under argument "0". Page 0 comes from
 * createSearchFragment(source, false), and page 1 uses the ListingType named by argument "2".
 * Tapping a bar moves the pager to that page. The pager's onPageSelected callback then swaps the
 * bar colours and the activity title, using selectedPage to know which bar is currently
 * highlighted. Argument "3" selects a layout without an action-bar title and also hides the search
 * name text.
 */
package selrilix.android.sparpionierbase.offer;

import selrilix.android.sparpionierbase.R;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;

public abstract class OfferBlock extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Used both to look up the bar views and in onClick to tell which bar was tapped.
     */
    private static final int allTitleBarId = R.id.fragment_offernotfound_title_bar_all;
    /**
     * This id belongs to the layout that wraps the second bar's text, so that TextView is looked
     * up separately under its own id.
     */
    private static final int similarTitleBarId = R.id.fragment_offernotfound_title_bar_similar_layout;
    /**
     * Holds 0 or 1. onPageSelected only recolours when the new position differs from this value,
     * so selecting the page that is already shown changes nothing.
     */
    private byte selectedPage;
    private ViewPager pager;
    private View[] titleBars;
    private TextView[] titleViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If argument "3" is absent, it counts as false and the titled layout is used.
        if (getArguments().getBoolean("3", false)) {
            super.createSimpleView(inflater, container, savedInstanceState, R.layout.fragment_offernotfound);
        } else {
            super.createViewWithTitleRes(inflater, container, savedInstanceState, 0, R.layout.fragment_offernotfound, R.string.fragment_offernotfound_title);
        }

        // Reset on every view creation to match setCurrentItem(0) below. Until the first page
        // change, the bar colours come from the layout.
        selectedPage = 0;
        titleBars = new View[2];
        titleViews = new TextView[2];

        titleBars[1] = rootView.findViewById(similarTitleBarId);
        titleBars[0] = rootView.findViewById(allTitleBarId);
        titleViews[1] = (TextView) rootView.findViewById(R.id.fragment_offernotfound_title_bar_similar);
        // The "all" bar is itself the TextView, so the same view gets both the background colour
        // and the text colour.
        titleViews[0] = (TextView) titleBars[0];

        titleBars[0].setOnClickListener(this);
        titleBars[1].setOnClickListener(this);

        pager = (ViewPager) rootView.findViewById(R.id.fragment_offernotfound_viewpager);
        // Uses the child fragment manager because the pages are fragments nested inside this one.
        pager.setAdapter(new OfferNotFoundPagerAdapter(getChildFragmentManager()));
        pager.setCurrentItem(0);
        // The listener is registered after setCurrentItem(0), so the initial selection does not
        // pass through onPageSelected.
        pager.addOnPageChangeListener(this);

        TextView title = (TextView) rootView.findViewById(R.id.fragment_offernotfound_title);
        if (getArguments().getBoolean("3", false)) {
            title.setVisibility(View.GONE);
        } else {
            // When argument "3" is false, argument "0" must hold a SearchResult; if it is missing,
            // getSearchName() is called on null.
            SearchResult source = (SearchResult) getArguments().getSerializable("0");
            title.setVisibility(View.VISIBLE);
            title.setText(source.getSearchName());
        }

        return rootView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Example: selectedPage is 0 and the user swipes to page 1, so the second branch runs. A
        // later onPageSelected(1) while selectedPage is already 1 matches neither branch.
        if (position == 0 && selectedPage == 1) {
            selectedPage = 0;
            titleBars[1].setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white));
            titleBars[0].setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.primary_color));
            titleViews[0].setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white));
            titleViews[1].setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.primary_color));
            // While isTutorialShown() returns true, only the colours change and the activity title
            // is left alone.
            if (!isTutorialShown()) {
                getActivity().setTitle(R.string.fragment_offernotfound_title);
            }
        } else if (position == 1 && selectedPage == 0) {
            selectedPage = 1;
            titleBars[0].setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white));
            titleBars[1].setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.primary_color));
            titleViews[1].setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white));
            titleViews[0].setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.primary_color));
            if (!isTutorialShown()) {
                getActivity().setTitle(R.string.fragment_offernotfound_title2);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        // Moving the pager here leads to onPageSelected, which does the recolouring, so clicks and
        // swipes share one code path.
        if (v.getId() == allTitleBarId) {
            pager.setCurrentItem(0);
        } else if (v.getId() == similarTitleBarId) {
            pager.setCurrentItem(1);
        }
    }

    private class OfferNotFoundPagerAdapter extends FragmentPagerAdapter {

        public OfferNotFoundPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            BaseFragment fragment;
            // The arguments are read on each call. FragmentPagerAdapter calls getItem only when no
            // fragment for that position is already held by the child manager.
            Bundle args = OfferBlock.this.getArguments();
            SearchResult source = (SearchResult) args.getSerializable("0");

            switch (i) {
                case 0:
                    fragment = AppUtils.getPageGroup().createSearchFragment(source, false);
                    break;
                case 1:
                // Any index other than 0 falls into this branch, but getCount() reports only two pages.
                default:
                    // Enum.valueOf throws if argument "2" is null or does not name a ListingType
                    // constant.
                    fragment = AppUtils.getPageGroup().createSearchFragment(source, ListingType.valueOf(args.getString("2")));
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Two pages, matching the two entries of titleBars and titleViews.
            return 2;
        }
    }
}
