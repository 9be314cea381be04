package selrilix.android.sparpionierbase.market;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.MarketOffers;
import selrilix.android.sparpionierbase.ads.ScreenSource;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.remote.market.MarketDetailRequest;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.module.LoadingStateView;
import selrilix.android.sparpionierbase.module.NavigationHelper;
import selrilix.android.sparpionierbase.module.OfferOpener;
import selrilix.android.sparpionierbase.module.SpecialOffersController;
import selrilix.android.sparpionierbase.offer.ProductHistory;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Base screen for one market's offer list. Subclasses supply the header, the adapter, favoriting,
 * sorting and the top 25 action; this class loads the data and drives the loading, error and info
 * views.
 */
public abstract class MarketDetailFragment extends BaseFragment implements ResponseListener<MarketOffers> {
    //region Attributes
    //Displays the artikels
    private RecyclerView recyclerView;
    private MarketAdapter adapter;
    //Market sec id
    private String marketSecId = "";
    //Utils
    private LoadingStateView statusOverlay;
    private OfferOpener eventTracker = new OfferOpener();
    private SpecialOffersController screenTracker = new SpecialOffersController();
    //Information display
    private ScrollView infoScrollView;
    private TextView infoArticleView;
    private TextView infoTitleView;
    protected MarketItemView headerItem;
    //Popup menu for chose the sorting
    private PopupMenu sortMenu;
    //Present current market data
    protected MarketOffers marketDetails;
    //Manage the outgoing api request
    private MarketDetailRequest detailLoader = new MarketDetailRequest();
    //Check and save offers to history
    private ProductHistory offerStore = new ProductHistory();
    //Label for header title
    protected String loadingLabel;
    //endregion

    //region Lifecycle
    /**
     * Called to have the fragment instantiate its user interface view.
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container This is the parent view that the fragment's UI should be attached to.  The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI, or null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // A subclass may set the header label before the view is created, so the default is filled
        // in only when it is still null.
        if (loadingLabel == null) {
            loadingLabel = getString(R.string.label_loading);
        }
        //Create default view
        Bundle savedArguments = getArguments();
        // A nested instance is created without its own title bar.
        boolean isNested = savedArguments.getBoolean("nested", false);
        if (isNested) {
            super.createSimpleView(inflater, container, savedInstanceState, R.layout.fragment_marketdetail);
        } else {
            super.createViewWithTitle(inflater, container, savedInstanceState, 0, R.layout.fragment_marketdetail, loadingLabel);
        }
        // The history is loaded on every view creation and saved again in onPause, so
        // isOfferCached sees entries across pauses.
        offerStore.load();

        //Create view
        if (!isViewInflated()) {
            // When the base class did not inflate a layout, none of the views below exist, so the
            // bare root is returned before any lookup.
            return rootView;
        }

        // This id feeds every load, the retry and the tracking calls, so it has to be set before
        // the retry callback or the first load can run.
        marketSecId = savedArguments.getString("marketSecId");

        recyclerView = (RecyclerView) rootView.findViewById(R.id.marketDetailList);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        //Offer information
        infoScrollView = (ScrollView) rootView.findViewById(R.id.information_display);
        infoArticleView = (TextView) infoScrollView.findViewById(R.id.information_display_item_text_article);
        infoTitleView = (TextView) infoScrollView.findViewById(R.id.information_display_item_text_title);


        eventTracker.openOfferOrDialog(true);
        screenTracker.loadSpecialOffers(activity);
        detailLoader.setListener(this);
        //Create the status views
        statusOverlay = new LoadingStateView(R.id.loading_overlay, R.id.reload_overlay, R.id.error_status, new LoadingStateView.RetryCallback() {
            @Override
            public void onRetry() {
                // A retry repeats the same request as the first load, always with 0 as the second
                // argument.
                detailLoader.loadMarket(marketSecId, 0);
            }
        });
        statusOverlay.bindViews(rootView);
        //Only load offer if there is no tutorial arg
        if (!savedArguments.containsKey("Tutorial")) {
            //Hide the filter bar
            rootView.findViewById(R.id.marketDetailFilterbar).setVisibility(View.INVISIBLE);
            //Start loading
            statusOverlay.showState(LoadingStateView.LoadingState.LOADING);
            detailLoader.loadMarket(marketSecId, 0);
        } else {
            //Create mock data for the tutorial
            Gson gson = new Gson();
            statusOverlay.showState(LoadingStateView.LoadingState.FINISHED);
            // The tutorial path parses fixed JSON instead of calling the request, so it never
            // reaches onMarketLoaded and the filter bar keeps its layout visibility.
            showMarketDetails(gson.fromJson(getMockMarketJson(), MarketOffers.class));
        }

        //Top 25 button
        rootView.findViewById(R.id.buttonTop25).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTopOffers();
            }
        });
        //Favorites button
        ImageView buttonFavorites = (ImageView) rootView.findViewById(R.id.buttonFavorite);
        buttonFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adapter != null) {
                    // The favorite state is read from the adapter, which exists only after data is
                    // bound, so clicks made before that are ignored.
                    setFavorite(!adapter.isFavouritesOnly());
                }
            }
        });
        //Sort button (Popup menu)
        ImageView buttonSort = (ImageView) rootView.findViewById(R.id.buttonSort);
        sortMenu = new PopupMenu(activity, buttonSort);
        sortMenu.inflate(R.menu.popupmenu_marketdetail);
        sortMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onSortItemSelected(menuItem);
            }
        });
        buttonSort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sort menu opens only once an adapter exists, because there is nothing to
                // sort before the data arrives.
                if (adapter != null) {
                    sortMenu.show();
                }
            }
        });
        return rootView;
    }


    /**
     * @return eine jeweils eigene Sec-ID
     */
    protected String getMarketSecId() {
        return marketSecId;
    }
    /**
     * @return PopUp Menu für die Sortierung
     */
    protected PopupMenu getSortMenu() {
        return sortMenu;
    }
    /**
     * @return RecyclerView
     */
    protected RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Cached and fresh results are handled the same way; the cached flag is not used here.
     */
    @Override
    public void onSuccess(MarketOffers marketOffers, boolean isCached) {
        statusOverlay.showState(LoadingStateView.LoadingState.FINISHED);
        showMarketDetails(marketOffers);
        //Show the filter bar
        rootView.findViewById(R.id.marketDetailFilterbar).setVisibility(View.VISIBLE);
    }

    @Override
    public void onFailure(String errorMessage, boolean isCached) {
        statusOverlay.showError(errorMessage);
    }

    public void trackEvent(String labelSpecialOfferSecId) {
        eventTracker.startLoad(marketSecId, labelSpecialOfferSecId, ScreenSource.MarketDetail.toString(), true, null);
    }

    public void trackScreen(String specialOfferID) {
        screenTracker.searchSpecialOffers(specialOfferID);
    }

    /**
     * Returns true only when the history loaded in onCreateView holds this offer id.
     */
    public boolean isOfferCached(String labelSpecialOfferSecId) {
        if (offerStore.containsItem(labelSpecialOfferSecId)) {
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (headerItem != null) {
            headerItem.attachToParent();
        }
    }

    /**
     * onPause -> Cancel all requests and store the offerStore
     */
    @Override
    public void onPause() {
        // The history is saved before pending requests are cancelled and before the superclass
        // pauses.
        offerStore.save();
        detailLoader.cancelAll();
        super.onPause();
    }

    /**
     * Called when the user press the back button. Cancels all requests.
     */
    @Override
    public boolean isBackEnabled() {
        // Pending requests are cancelled whenever the back check runs, whatever the superclass
        // then returns.
        detailLoader.cancelAll();

        return super.isBackEnabled();
    }

    /**
     * Initialize the contents of the Activity's standard options menu. You should
     * place your menu items in to <var>menu</var>.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.actionbar_overflowmenu_market, menu);
        // In the tutorial the overflow items are shown as actions so they are visible on screen.
        if (hasTutorialArg()) {
            showMenuItemsAsAction();
        }
    }

    /**
     * @return mock market data, only used for the tutorial
     */
    private String getMockMarketJson() {
        return "{\"mHasSpecialOffers\":false,\"mMarketName\":\"NETTO DISCOUNT\",\"mRating\":3.5," +
                "\"mOfferList\":[{\"mArtikeltext\":\"NIVEA DEO " +
                "SPRAY (150 ml)\",\"mDate\":\"\",\"mOfferSecId\":\"C84578F4D070FD65F08F676C50AFC45C5493635BE10E06474DEC2F9CB41ED80A\",\"mRating\":0.75," +
                "\"mRefId\":\"786332FF8958FB699410BF1964721A4E20788CAD8333BC925D380DCA5BA6B61C\"}," +
                "{\"mArtikeltext\":\"SCHILDAUER FR\u00dcHST\u00dcCKSKNACKER (250 g)\",\"mDate\":\"ab 03.07.\",\"mOfferSecId\":\"70B6835288259357457118C3A7B62FEAFDA95F944CE6AFE244CABFDA1257B525\"," +
                "\"mRating\":0.75,\"mRefId\":\"E54A3E1D421070F8C8E0A17A27413746888F141F7F2F2FB7A2FC30CC1478B2C8\"}," +
                "{\"mArtikeltext\":\"WODKA GORBATSCHOW 37.5% (0.7 l)\",\"mDate\":\"ab 03.07.\",\"mOfferSecId\":\"0383DE52FB02F21064956A605719E2EEAF74985C4630792794266BF101297990\"," +
                "\"mRating\":0.75,\"mRefId\":\"7E7E79C079F2646B6102793E13D94BCD6EEF6657AC0E393A9BF714A9E0E88233\"}," +
                "{\"mArtikeltext\":\"BARILLA BASIS NUDEL SAUCEN IM GLAS (z.B. 400 g)\",\"mDate\":\"\",\"mOfferSecId\":\"DA863B9A6AAD9D00DA5096B700993DA553B5B2B5EECA5E836BB2815F82CAC496\"," +
                "\"mRating\":0.5,\"mRefId\":\"0D1C3DDE612906E1CA7147B5E3EF2E9651AF94B21A345CB9C9C43BB628DD0322\"}," +
                "{\"mArtikeltext\":\"BERTOLLI OLIVEN\u00d6L EXTRA VERGINE / CUCINA (500 ml)\",\"mDate\":\"\",\"mOfferSecId\":\"63DF7EDDFC915103EAA3E820B1D962F12B2835C1C6E247DC354F7D63AD37208B\"," +
                "\"mRating\":0.5,\"mRefId\":\"94B302BE2D3854AC275FDFF7722AF28E16AE5534FCDE100EFF86ED37B10A06C4\"}]}";
    }
    //endregion

    //region Helpers
    /**
     * Bind data to the views. Called after market data are loaded.
     *
     * @param details
     */
    private void showMarketDetails(MarketOffers details) {
        try {
            Bundle args = getArguments();
            // Nothing is bound when the market has neither special offers nor an offer list; the
            // adapter, marketDetails and header then keep their earlier state.
            if (details.getHasSpecialOffers() || details.getOfferList() != null) {
                List<MarketOffers.MarketOffer> offers = new ArrayList<>();
                //Create the special offers entry
                if (details.getHasSpecialOffers()) {
                    // The special offers entry is a synthetic first row with rating 0.0 and an
                    // empty date, so it always comes before the real offers.
                    offers.add(new MarketOffers.MarketOffer("Sonderaktion", getString(R.string.activity_marketdetail_specialoffers), 0.0, "", null));
                }
                if (details.getOfferList() != null) {
                    offers.addAll(details.getOfferList());
                }
                adapter = createAdapter(marketSecId, offers);
                adapter.setSortMode(MarketAdapter.RatingStyle.SMILEY);
                recyclerView.setAdapter(adapter);
                adapter.rebuildFilteredItems();
                // marketDetails must be set before initHeaderItem, which creates no header while
                // it is null.
                marketDetails = details;
                initHeaderItem();

                // Show the current filter menu item once the market data is loaded
                if (menu != null && menu.findItem(R.id.menu_filterCurrent) != null) {
                    menu.findItem(R.id.menu_filterCurrent).setVisible(true);
                }

                // The navigate flag is removed after the first bind, so later reloads of the same
                // fragment do not open navigation again.
                if (args.containsKey("navigate")) {
                    if (args.getBoolean("navigate")) {
                        NavigationHelper.openNavigation(this, 0, 0, details.getAddress());
                    }
                    args.remove("navigate");
                }
            }
        } catch (Exception e) {
            // Any failure while binding is only logged; the screen keeps whatever state it had and
            // no error overlay is shown.
            e.printStackTrace();
            AppLog.errorWithThrowable(this, "VOLL VERKACKT!", e);
        }
    }

    /**
     * Shows the included textview with the passed title and article
     *
     * @param title
     * @param article
     */
    public void showInformation(String title, String article) {
        // Information and list views are mutually exclusive; showList reverses this.
        infoTitleView.setText(title);
        infoArticleView.setText(article);
        infoScrollView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * Shows the market article list view
     */
    public void showList() {
        infoScrollView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }
    //endregion


    //region Override if needed
    /**
     * Create the header once market data is loaded, only if the tutorial is not shown.
     */
    protected void initHeaderItem() {
        // At most one header is ever created, and only once data is present and the tutorial is
        // not showing.
        if (!isTutorialShown() && marketDetails != null && headerItem == null) {
            headerItem = createHeaderItem();
        }
    }
    //endregion

    //region Shall override
    /**
     * Create the header view item.
     *
     * @return
     */
    protected abstract MarketItemView createHeaderItem();

    /**
     * Create the adapter for the market offer list.
     *
     * @param secId
     * @param mOfferList
     * @return
     */
    protected abstract MarketAdapter createAdapter(String secId, List<MarketOffers.MarketOffer> mOfferList);

    /**
     * Called to favorite the current market.
     *
     * @param favorite
     */
    protected abstract void setFavorite(boolean favorite);

    /**
     * Called when the top 25 button is clicked.
     */
    protected abstract void showTopOffers();

    /**
     * Called to sort the market list.
     *
     * @param item
     * @return
     */
    protected abstract boolean onSortItemSelected(MenuItem item);

    //endregion

}
