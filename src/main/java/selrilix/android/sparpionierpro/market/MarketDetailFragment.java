/*
 * Market detail screen that adds a filter search bar, sort and filter menu entries, a favourites
 * toggle and a top-offers link to the base market detail fragment. createAdapter builds the
 * MarketDetailController that the other handlers drive: searches submitted in the filter box call
 * its loadPlace, and emptying the box calls loadPlace(null). The filter box is created in
 * onCreateView only when isViewInflated is true, and onResume and onPause start and stop it and
 * add and remove the text watcher as a pair. A back press first clears the filter text, and only
 * when that is empty turns off favourites-only mode.
 */
package selrilix.android.sparpionierpro.market;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.market.MarketAdapter;
import selrilix.android.sparpionierbase.market.MarketItemView;
import selrilix.android.sparpionierbase.ads.MarketOffers;
import selrilix.android.sparpionierbase.offer.OfferSource;
import selrilix.android.sparpionierbase.views.SearchBar;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.offer.OfferFactory;

import java.util.List;

public class MarketDetailFragment extends selrilix.android.sparpionierbase.market.MarketDetailFragment {

    private SearchBar filterBox;

    private MarketDetailController controller;
    /**
     * Only an emptied box acts: clearing the text drops the place filter, while typed text waits
     * for a submit.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing to do
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.length() == 0) {
                controller.loadPlace(null);
            }
        }
    };

    @Override
    protected MarketItemView createHeaderItem() {
        // The header view is a fresh MarketDetailActionBar, whose title and rating initHeaderItem
        // fills in later.
        return getMockMarketJson();
    }

    public static MarketDetailFragment newNestedInstance(String marketSecId) {
        return createInstance(marketSecId, false, true);
    }

    public static MarketDetailFragment newInstance(String marketSecId) {
        return createInstance(marketSecId, false, false);
    }

    /**
     * marketSecId is always stored; "navigate" and "nested" are only put when true, so the keys
     * are absent rather than false when off. Both public factories pass navigateTo as false, and
     * only newNestedInstance sets nested.
     */
    public static MarketDetailFragment createInstance(String marketSecId, boolean navigateTo, boolean includeTop) {
        MarketDetailFragment fragment = new MarketDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("marketSecId", marketSecId);
        if (navigateTo) {
            args.putBoolean("navigate", true);
        }
        if (includeTop) {
            args.putBoolean("nested", true);
        }
        fragment.setArguments(args);
        return fragment;
    }

    // creates the view and, once it is inflated, the filter box
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // When isViewInflated is false the root view is returned without creating a filter box, so
        // filterBox keeps whatever it held before.
        if (!isViewInflated()) {
            return rootView;
        }

        filterBox = new SearchBar(
                rootView,
                activity,
                new SpannedString(getString(R.string.activity_marketdetail_filterbox_hint)),
                getString(R.string.activity_marketdetail_micro_text),
                createFilterListener(),
                true,
                true
        );
        return rootView;
    }

    @Override
    protected boolean onSortItemSelected(MenuItem item) {
        // The two sort entries act as a radio pair: the other one is unchecked by hand, this one
        // checked, and the controller's sort mode set to match.
        if (item.getItemId() == R.id.sort_smiley) {
            getSortMenu().getMenu().findItem(R.id.sort_category).setChecked(false);
            item.setChecked(true);
            controller.setSortMode(MarketAdapter.RatingStyle.SMILEY);
            return true;
        } else if (item.getItemId() == R.id.sort_category) {
            getSortMenu().getMenu().findItem(R.id.sort_smiley).setChecked(false);
            item.setChecked(true);
            controller.setSortMode(MarketAdapter.RatingStyle.CATEGORY);
            return true;
        }
        // Items other than the two sort entries are reported as not handled.
        return false;
    }

    @Override
    protected void showTopOffers() {
        // The market name in loadingLabel is passed along, so the top list's title follows the
        // header set in initHeaderItem.
        selrilix.android.sparpionierbase.offer.OfferHolder offerFactory = OfferFactory.create(OfferSource.Market, getMarketSecId(), this.loadingLabel);
        tracker.showOffer(offerFactory, false);
    }

    private SearchBar.SearchListener createFilterListener() {
        // Clicks, suggestions and voice results all go through onSearchSubmitted, so each sets the
        // place filter and hides the keyboard the same way.
        return new SearchBar.SearchListener() {

            @Override
            public void onSearchSubmitted(String searchQuery) {
                controller.loadPlace(searchQuery);

                // Tastatur und Vorschlagsliste ausblenden
                getContentView().requestFocus();
                ActivityHelper.hideKeyboard(getActivity());
                filterBox.getSearchText().dismissDropDown();
            }

            @Override
            public void onSearchClicked(String searchQuery) {
                onSearchSubmitted(searchQuery);
            }

            @Override
            public void onSuggestionSelected(String searchQuery) {
                onSearchSubmitted(searchQuery);
            }

            @Override
            public void onVoiceResult(String searchQuery) {
                onSearchSubmitted(searchQuery);
            }
        };
    }

    @Override
    public boolean isBackEnabled() {
        // Returns true when the press was used here; only one step happens per press. Clearing the
        // text also fires the text watcher while resumed, which calls loadPlace(null).
        boolean consumed = false;

        if (filterBox.getSearchText().getText().length() > 0) {
            filterBox.getSearchText().getText().clear();
            filterBox.getSearchText().clearFocus();
            consumed = true;
        } else if (this.controller != null && this.controller.isFavouritesOnly()) {
            setFavorite(false);
            consumed = true;
        }

        return consumed;
    }

    // starts the filter box and listens for its input
    @Override
    public void onResume() {
        super.onResume();
        filterBox.start();
        // Added here and removed in onPause, so the watcher is registered only while the fragment
        // is resumed and never twice.
        filterBox.getSearchText().addTextChangedListener(textWatcher);
        // im Header den Marktnamen setzen, falls schon Daten vorhanden sind
        initHeaderItem();
    }

    // stops the filter box and its input listener
    @Override
    public void onPause() {
        filterBox.stop();
        filterBox.getSearchText().removeTextChangedListener(textWatcher);
        super.onPause();
    }

    @Override
    protected void setFavorite(boolean fav) {
        // Sets the controller's favourites-only mode and swaps the heart icon between its coloured
        // and grey images to match.
        ImageView buttonFavorite = (ImageView) this.rootView.findViewById(R.id.buttonFavorite);
        controller.setFavouritesOnly(fav);
        if (fav) {
            buttonFavorite.setImageResource(R.drawable.herz_farbig);
        } else {
            buttonFavorite.setImageResource(R.drawable.herz_grau);
        }
    }

    @Override
    protected MarketAdapter createAdapter(String marketSecId, List<MarketOffers.MarketOffer> marketOffers) {
        // The controller is kept so the menu, back and search handlers can reach it; it binds its
        // overlay views from rootView as it is at this call.
        controller = new MarketDetailController(this, marketSecId, marketOffers, this.rootView);
        return controller;
    }

    protected MarketDetailActionBar getMockMarketJson() {
        return new MarketDetailActionBar();
    }

    @Override
    protected void initHeaderItem() {
        super.initHeaderItem();

        // loadingLabel takes the market name once details exist, which showTopOffers passes on;
        // the header's title and rating are set only when no tutorial is shown.
        if (this.marketDetails != null) {
            this.loadingLabel = this.marketDetails.getMarketName();
            if (!isTutorialShown()) {
                this.headerItem.setTitle(this.loadingLabel);
                this.headerItem.setValue(this.marketDetails.getRating());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for the filter item even when there is no controller yet; every other item is
        // left to the base fragment.
        boolean consumed = true;
        if (item.getItemId() == R.id.menu_filterCurrent) {
            if (controller != null) {
                // Reads the current state, shows the icon and toast for the new one, then stores
                // the inverse: filtered turns to unfiltered with the today icon, unfiltered to
                // filtered with the date-range icon.
                boolean currentlyFiltered = controller.isWithoutDescription();
                if (currentlyFiltered) {
                    item.setIcon(R.drawable.ic_today_white_24dp);
                    Toast.makeText(activity, R.string.activity_marketdetail_filter_actual_disabled, Toast.LENGTH_SHORT).show();
                } else {
                    item.setIcon(R.drawable.ic_date_range_white_24dp);
                    Toast.makeText(activity, R.string.activity_marketdetail_filter_actual_enabled, Toast.LENGTH_SHORT).show();
                }
                controller.setWithoutDescription(!currentlyFiltered);
            }
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
}
