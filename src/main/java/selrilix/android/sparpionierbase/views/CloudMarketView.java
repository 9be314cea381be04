/*
 * Shows a horizontally scrolling row of buttons: an info button first, then either one status
 * button or one button per market in a FeedbackList. Subclasses build each button through
 * buildStateView. Markets are fetched by CloudEntriesRequest, which reports back to this view
 * through onSuccess and onFailure. The fetched list and the last requested location live in static
 * fields shared by every instance, so a newly created view can show the last result at once. A
 * ContextCache keeps the time of the last successful fetch.
 */
package selrilix.android.sparpionierbase.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.provider.Settings;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.ads.FeedbackList;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.market.MarketDetailFragment;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.remote.offers.CloudEntriesRequest;

import com.google.gson.Gson;

import java.util.List;

/**
 * Horizontally scrolling cloud of market buttons
 */
public abstract class CloudMarketView extends HorizontalScrollView implements
        ResponseListener<FeedbackList> {

    /**
     * These texts are read once from the application context when the class is loaded, so
     * AppUtils.getAppContext() must already return a context by then. setCloudState compares a
     * status against them with equals to choose the button's click action.
     */
    private static final String noDataText = AppUtils.getAppContext()
            .getString(R.string.cloud_no_data);
    private static final String noMarketsText = AppUtils.getAppContext()
            .getString(R.string.cloud_no_markets);
    private static final String noInternetText = AppUtils.getAppContext()
            .getString(R.string.cloud_no_internet_connection);
    private static final String noServerText = AppUtils.getAppContext()
            .getString(R.string.cloud_no_server_connection);
    private static final String updatingText = AppUtils.getAppContext()
            .getString(R.string.cloud_updating);
    private static final String marketUpdatingText = AppUtils.getAppContext()
            .getString(R.string.cloud_market_updating);
    // Caching
    private static FeedbackList cachedMarkets = null;
    /**
     * Set by requestCloud before the request starts, so the empty-result check in showMarkets and
     * isDifferentQuery see the location that was asked for.
     */
    private static GeoPlace cachedQuery = null;
    private ActivityHelper.Navigator navigator;
    private CloudEntriesRequest marketLoader = new CloudEntriesRequest();
    /**
     * Loaded in initialize. It holds the last cloud update time in milliseconds under the key "_".
     */
    private ContextCache preferenceStore = new ContextCache("nfw9uol3h4rb93whbe");
    protected LinearLayout buttonContainer;
    /**
     * Kept for the settings click handler in setCloudState.
     */
    private Context context;

    protected CloudMarketView(Context context) {
        super(context);
        this.context = context;
        // Nothing is set up in the layout editor, so the view stays empty there.
        if (!isInEditMode()) {
            initialize(null);
        }
    }

    protected CloudMarketView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        if (!isInEditMode()) {
            initialize(attrs);
        }
    }

    protected CloudMarketView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        if (!isInEditMode()) {
            initialize(attrs);
        }
    }

    private void initialize(AttributeSet attrs) {
        // All setup, including creation of buttonContainer, happens only when the context is an
        // ActivityHelper. Every method that adds buttons depends on this branch having run.
        if (getContext() instanceof ActivityHelper) {
            preferenceStore.load(getContext());

            final Resources resources = getContext().getResources();
            navigator = AppUtils.getPageManager();

            // Receive loaded markets in this view
            marketLoader.setResponseListener(this);

            buttonContainer = new LinearLayout(getContext());
            FrameLayout.LayoutParams containerParams =
                    new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            // Bottom margin only, taken from the search_buttons_margin dimension.
            containerParams.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.search_buttons_margin));
            buttonContainer.setLayoutParams(containerParams);
            buttonContainer.setGravity(Gravity.CENTER);
            buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
            buttonContainer.setBaselineAligned(true);
            addView(buttonContainer);

            if (cachedMarkets != null) {
                // Use cache
                showMarkets(cachedMarkets);
            } else {
                // With no cached list, the no-data state is shown. Its button retries with the
                // current location.
                setCloudState(noDataText);
            }
        }
    }

    /**
     * Add info button on the far left, clean up first
     */
    private void addInfoButton() {
        // Keeps the info button as child 0. The first call inflates it and wires it up. Later
        // calls take the existing child 0, remove every child and add it back, so each render
        // starts from a container holding only the info button. This works because every path that
        // adds buttons calls this method first.
        View infoView;
        // Clean up or create button
        if (buttonContainer.getChildCount() == 0) {
            infoView =
                    LayoutInflater.from(getContext())
                            .inflate(R.layout.cloud_info_button, buttonContainer, false);
            infoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The app name fills two format arguments of the info text, which is then
                    // parsed as HTML.
                    final String appName = getContext().getString(R.string.app_name);
                    final CharSequence infoText =
                            Html.fromHtml(getContext().getString(R.string.cloud_info_button_text, appName,
                                    appName));
                    DialogManager.showMessageCancelable(
                            getContext().getString(R.string.cloud_info_button_title), infoText, true);
                }
            });
        } else {
            infoView = buttonContainer.getChildAt(0);
            buttonContainer.removeAllViews();
        }
        // Add
        buttonContainer.addView(infoView);
    }

    /**
     * Load markets in cloud for the given location
     */
    public void requestCloud(GeoPlace location) {
        // Only a location with coordinates starts a request. The result arrives later through
        // onSuccess or onFailure, which replace the updating state.
        if (!GeoPlace.isMissingCoordinates(location)) {
            setCloudState(marketUpdatingText);
            cachedQuery = location;
            marketLoader.loadCloudEntries(location);
        } else {
            setCloudState(noDataText);
        }
    }

    /**
     * Compare given query with cached query
     */
    public boolean isDifferentQuery(GeoPlace location) {
        // A null on either side counts as different. After onFailure clears cachedQuery, any
        // location reports true.
        return location == null || cachedQuery == null || !location.equals(cachedQuery);
    }

    /**
     * Use existing data or load data using the current location
     */
    public void refresh() {
        // Three cases. No cache and no location shows no data. No cache with a location starts a
        // load, and requestCloud still checks its coordinates. A cached list is shown as is, and
        // the current location is ignored.
        final GeoPlace location = AppUtils.getLocation();

        // Location not available yet?
        if (cachedMarkets == null && location == null) {
            setCloudState(noDataText);
        } else {
            // Data not available yet?
            if (cachedMarkets == null) {
                // Load data
                requestCloud(location);
            } else {
                // Use data
                showMarkets(cachedMarkets);
            }
        }
    }

    /**
     * Show updating state instead of markets
     */
    public void showUpdating() {
        setCloudState(updatingText);
    }

    /**
     * Show market updating state instead of markets
     */
    public void showMarketUpdating() {
        setCloudState(marketUpdatingText);
    }

    /**
     * The click action depends on the text. The no-internet state opens the system settings. The
     * no-data state retries with the current location. Every other state gets a null listener. For
     * example, onFailure with any message other than server-unavailable shows noInternetText, so
     * tapping it opens settings.
     */
    private void setCloudState(String status) {
        addInfoButton();
        View stateButton =
                createStateView(
                        status,
                        null,
                        noInternetText.equals(status) ? new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
                            }
                        } : (noDataText.equals(status) ? new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                requestCloud(AppUtils.getLocation());
                            }
                        } : null));
        buttonContainer.addView(stateButton);
    }

    /**
     * Put markets in scroll view
     */
    public void showMarkets(FeedbackList feedback) {
        // Markets available?
        if (feedback != null) {
            // A null feedback does nothing and leaves the current buttons in place.
            addInfoButton();

            List<FeedbackList.FeedbackItem> markets = feedback.getItems();
            if (markets == null || markets.size() == 0) {
                setCloudState(noMarketsText);
                // Also show a hint when the location is outside the supported area
                if (cachedQuery != null && Boolean.FALSE.equals(cachedQuery.getSelected())) {
                    DialogManager.showMessageRes(R.string.dialog_notingermany_title,
                            R.string.dialog_notingermany);
                }
            } else {
                // Add markets
                for (int i = 0; i < markets.size(); i++) {
                    // Captured per iteration, so each listener opens the detail page for its own
                    // market id.
                    final FeedbackList.FeedbackItem item = markets.get(i);
                    final OnClickListener onClickListener = new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            final MarketDetailFragment marketFragment =
                                    AppUtils.getPageManager().getFragmentFactory()
                                            .createMarketDetailFragment(item.getMarketSecId());
                            navigator.showFragment(marketFragment, false);
                        }
                    };
                    // Type 1 is passed as user content, and isLast is true only for the final
                    // item. For three items the flags are false, false, true.
                    final View stateButton =
                            buildStateView(item.getText(), item.getRating(), onClickListener,
                                    item.getType() == 1, i + 1 == markets.size());

                    buttonContainer.addView(stateButton);
                }
            }
        }
    }

    /**
     * Load demo data
     */
    public void loadTutorialData() {
        // Parses bundled JSON with Gson and shows it. cachedMarkets and cachedQuery are left
        // unchanged.
        final String json = getContext().getString(R.string.tutorial_data_cloud);
        final Gson gson = new Gson();
        final FeedbackList data = gson.fromJson(json, FeedbackList.class);
        showMarkets(data);
    }

    /**
     * Subclasses create the button view. averageRating is null for status buttons.
     */
    abstract public View buildStateView(String title, Float averageRating, OnClickListener onClickListener,
                                        final boolean isUserContent, final boolean isLast);

    /**
     * Status buttons are never user content and never marked last.
     */
    public View createStateView(String title, Float averageRating, OnClickListener onClickListener) {
        return buildStateView(title, averageRating, onClickListener, false, false);
    }

    public long getLastCloudUpdateTime() {
        // Returns 0 when no fetch has succeeded yet.
        return preferenceStore.get("_", Long.class, 0l);
    }

    @Override
    public void onSuccess(FeedbackList result, boolean fromCache) {
        // Results served from cache are ignored entirely: they are neither stored nor shown.
        if (!fromCache) {
            cachedMarkets = result;
            showMarkets(result);

            // Update cloud cache timestamp
            preferenceStore.put("_", System.currentTimeMillis());
            preferenceStore.save();
            AppLog.info(this, "save lastcloudupdate");
        }
    }

    @Override
    public void onFailure(String result, boolean fromCache) {
        // The message is compared with the server-unavailable resource text. Any other message,
        // including null, is treated as no internet connection.
        if (AppUtils.getAppContext().getString(R.string.remote_error_server_unavailable).equals(result)) {
            setCloudState(noServerText);
        } else {
            setCloudState(noInternetText);
        }
        // Clearing both caches makes the next refresh load again and makes isDifferentQuery return
        // true for any location.
        cachedMarkets = null;
        cachedQuery = null;
    }

}
