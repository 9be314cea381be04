/*
 * Shows the suggestions of a SearchResult as tabs over a pager, plus three entries into top-ten
 * lists. The smiley and price entries open an OfferHolder through openOfferList; the base-price
 * entry goes to the subclass's openResultList. Each pager page starts as a LoadingFragment
 * placeholder with its own OfferSearchRequest. When that request succeeds, the placeholder is
 * removed and the result display is shown in its place. Tab and pager selection follow each other.
 * onPause cancels pending searches and onResume restarts them.
 */
package selrilix.android.sparpionierbase.offer;

import selrilix.android.sparpionierbase.R;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.main.LoadingFragment;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.remote.offers.OfferSearchRequest;
import selrilix.android.sparpionierbase.views.SnappingTabView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Auswahl ähnlicher Angebote bzw. Kategorien: je Vorschlag ein Tab, dazu Einstiege in die Top-10-Listen
 */
public abstract class OfferItem extends BaseFragment implements ViewPager.OnPageChangeListener {

    /**
     * Filled in the same order as the tabs and pages, so index i is the search term for page i.
     */
    private List<String> categoryNames = new ArrayList<>();
    private SnappingTabView tabView;
    private OfferPickPagerAdapter pagerAdapter;
    /**
     * The search name and the origin listing type are passed to every page's search.
     */
    private String title;
    private ListingType origin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Argument "4" selects the layout without an action-bar title.
        if (getArguments().getBoolean("4")) {
            super.createSimpleView(inflater, container, savedInstanceState, R.layout.fragment_offer_pick);
        } else {
            super.createViewWithTitleRes(inflater, container, savedInstanceState, 0, R.layout.fragment_offer_pick, R.string.label_offer_pick);
        }

        if (!isViewInflated()) {
            return rootView;

        } else {

            ((TextView) rootView.findViewById(R.id.title)).setVisibility(getArguments().getInt("0"));

            final View offersLayout = rootView.findViewById(R.id.PD_top10_offer);
            final View priceLayout = rootView.findViewById(R.id.PD_top10_price);
            final View basePriceLayout = rootView.findViewById(R.id.PD_top10_base_price);
            final SearchResult source = (SearchResult) getArguments().getSerializable("Result");

            title = source.getSearchName();
            // valueOf throws if "WhereFrom" is missing or does not name a ListingType constant.
            origin = ListingType.valueOf(getArguments().getString("WhereFrom"));

            final TextView titleTextView = (TextView) rootView.findViewById(R.id.title);
            // A category query shows its name unless the status is SimilarCategorieFound, which
            // shows the similar-categories text instead. Any other query shows the similar-offers
            // text.
            if (source.isQueryIsCategory()) {
                titleTextView.setText(source.getSearchName());
                if (source.getStatus() == SearchResult.SearchStatus.SimilarCategorieFound) {
                    titleTextView.setText(getText(R.string.activity_offerpick_similarCategorys));
                }
            } else {
                titleTextView.setText(getText(R.string.activity_offerpick_similarOffers));
            }

            offersLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each click recomputes the list type: Category for a category query,
                    // SimilarOffers otherwise.
                    OfferSource listType = source.isQueryIsCategory() ? OfferSource.Category : OfferSource.SimilarOffers;
                    openOfferList(listType, source.getSearchName(), OfferHolder.OfferHolderListener.SMILEY);
                }
            });

            priceLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    OfferSource listType = source.isQueryIsCategory() ? OfferSource.Category : OfferSource.SimilarOffers;
                    openOfferList(listType, source.getSearchName(), OfferHolder.OfferHolderListener.PRICE);
                }
            });

            basePriceLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    OfferSource listType = source.isQueryIsCategory() ? OfferSource.Category : OfferSource.SimilarOffers;
                    // The base-price entry is delegated to the subclass instead of opening an
                    // OfferHolder here.
                    openResultList(source.getSearchName(), listType);
                }
            });

            tabView = (SnappingTabView) rootView.findViewById(R.id.pick_tab_view);

            final ViewPager pager = (ViewPager) rootView.findViewById(R.id.offer_search_container);
            // Without suggestions no adapter or tabs are created and pagerAdapter stays null,
            // which is why onResume() and onPause() check it.
            if (source.getSuggestionList() != null) {
                categoryNames.addAll(source.getSuggestionList());
                // One page per suggestion; an empty suggestion list gives an adapter with zero
                // pages.
                pagerAdapter = new OfferPickPagerAdapter(source.getSuggestionList().size());
                pager.setAdapter(pagerAdapter);
                for (String categoryName : source.getSuggestionList()) {
                    tabView.addTab(categoryName);
                }
                tabView.setSelectedTab(0);
                pager.setCurrentItem(0);
            }

            // This listener and onPageSelected() below keep tab and pager selection in step in both directions.
            tabView.setOnTabChangedListener(new SnappingTabView.TabChangedListener() {

                @Override
                public void onTabSelected(int currentIndex, String title) {
                    pager.setCurrentItem(currentIndex);
                }
            });

            pager.addOnPageChangeListener(this);

            return rootView;
        }
    }

    protected abstract void openResultList(String term, OfferSource offerSource);

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the current tab selection after super.onResume(), then restarts searches for pages
        // still showing a placeholder.
        tabView.setSelectedTab(tabView.getSelectedIndex());
        if (pagerAdapter != null) {
            pagerAdapter.reloadLoaders();
        }
    }

    @Override
    public void onPause() {
        // Pending searches are cancelled before super.onPause().
        if (pagerAdapter != null) {
            pagerAdapter.cancelLoading();
        }
        super.onPause();
    }

    /**
     * A null label selects the createOfferHolder overload without a label; the callers in this
     * class pass the search name.
     */
    private void openOfferList(OfferSource source, String sourceLabel, OfferHolder.OfferHolderListener orderPrice) {
        OfferHolder offers;
        if (sourceLabel == null) {
            offers = AppUtils.getPageGroup().createOfferHolder(source, orderPrice);

        } else {
            offers = AppUtils.getPageGroup().createOfferHolder(source, sourceLabel, orderPrice);
        }
        tracker.show(offers, false);
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
    }

    @Override
    public void onPageSelected(int selected) {
        // Mirrors the pager's new page in the tab strip.
        tabView.setSelectedTab(selected);
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    private class OfferPickPagerAdapter extends FragmentPagerAdapter {

        /**
         * A non-null loaders[i] means page i still shows its placeholder. It is cleared only after
         * a successful result replaces that placeholder.
         */
        private OfferSearchRequest[] loaders;
        private BaseFragment[] fragments;

        public OfferPickPagerAdapter(int size) {
            super(OfferItem.this.getChildFragmentManager());
            fragments = new BaseFragment[size];
            loaders = new OfferSearchRequest[size];
        }

        @Override
        public Fragment getItem(final int i) {
            BaseFragment frag;
            // Returns the cached fragment, which is the placeholder while its search is pending
            // and the result display after success.
            if (fragments[i] != null) {
                frag = fragments[i];
            } else {
                // Creating the request does not search. Searches start only from onRetry below or
                // from reloadLoaders().
                loaders[i] = new OfferSearchRequest();

                final LoadingFragment loadingFragment = LoadingFragment.withoutTitle();
                loadingFragment.setListener(new LoadingFragment.LoadingListener() {
                    @Override
                    public void onRetry() {
                        if (loaders[i] != null) {
                            loaders[i].search(AppUtils.getLocation(), categoryNames.get(i),
                                    title, null, null, null, origin);
                        }
                    }

                    @Override
                    public void onDetach() {
                        // Detaching the placeholder cancels its pending search.
                        if (loaders[i] != null) {
                            loaders[i].cancel();
                        }
                    }
                });
                fragments[i] = loadingFragment;

                loaders[i].setListener(new ResponseListener<SearchResult>() {
                    @Override
                    public void onSuccess(SearchResult payload, boolean hasMoreContent) {
                        try {
                            // FragmentPagerAdapter finds an existing page fragment by its tag and
                            // reattaches it, so the placeholder must really be removed for getItem
                            // to be asked again. If the transaction throws, the method returns and
                            // leaves the placeholder and loader in place, so the next onResume
                            // searches again.
                            OfferItem.this.getChildFragmentManager().beginTransaction().remove(fragments[i]).commitNow();
                        } catch (IllegalStateException ignored) {
                            return;
                        }
                        fragments[i] = AppUtils.getNavigator().getPageManager().buildDisplay(payload, true, null);
                        loaders[i] = null;
                        // The placeholder is no longer in fragments, so getItemPosition(Object) now returns POSITION_NONE
                        // for it and the result list can take its place.
                        OfferPickPagerAdapter.this.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(String message, boolean hasMoreContent) {
                        // On failure the loader is kept, so a retry or the next reloadLoaders()
                        // repeats the search.
                        loadingFragment.showError(message);
                    }
                });

                frag = fragments[i];
            }
            return frag;
        }

        @Override
        public int getItemPosition(Object object) {
            // Example: after a success the old placeholder is no longer in fragments, so it gets
            // POSITION_NONE and the pager rebuilds that page through getItem.
            return Arrays.asList(fragments).contains(object) ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public int getCount() {
            return fragments.length;
        }

        public void cancelLoading() {
            // Only pending loaders are cancelled; finished pages have a null entry.
            for (OfferSearchRequest loader : loaders) {
                if (loader != null) {
                    loader.cancel();
                }
            }
        }

        public void reloadLoaders() {
            // Restarts each pending search with the current location, not the one from view
            // creation.
            for (int i = 0; i < loaders.length; i++) {
                if (loaders[i] != null) {
                    loaders[i].search(AppUtils.getLocation(), categoryNames.get(i),
                            title, null, null, null, origin);
                }
            }
        }
    }
}
