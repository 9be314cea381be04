package selrilix.android.sparpionierbase.main.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.ScreenSource;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.main.ProductInfo;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import com.google.gson.Gson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Abstract base class of the desktop widget providers. It is activated via broadcasts from the
 * {@code R.layout.widget} view when a user interaction is performed on the widget
 * and by the system widget update and delete broadcasts.
 * <p/>
 * The major functionalities implemented here are the action routing, the presentation level for the
 * specific demands of this UI container and the reaction on the update results delivered by the
 * {@code WidgetUpdateService}.
 */
public abstract class PriceWidgetProvider extends AppWidgetProvider {

    /**
     * Actions used to detect clicks on parts of the widget and to pass update results to it.
     */
    public static final String ACTION_LEFT_ARROW = "actionLeft";
    /**
     * These strings are used both as broadcast actions and as switch labels in onAction(), so each
     * value must be unique.
     */
    public static final String ACTION_RIGHT_ARROW = "actionRight";
    public static final String ACTION_TAB_TOP10 = "actionTabTop10";
    public static final String ACTION_TAB_FAVORITES = "actionTabFav";
    public static final String ACTION_GPS_BUTTON = "actionGPS";
    public static final String ACTION_RESULT = "actionResult";
    public static final String ACTION_LAST_RESULT = "actionLast";
    public static final String ACTION_ERROR = "actionError";
    public static final String ACTION_OFFER = "actionOffer";
    /**
     * Drawable ids of the rank icons shown in the Top10 tab
     */
    private static final int[] rankIcons;
    /**
     * Widget layout used to update data and refresh this view in the launcher.
     */
    private RemoteViews views;
    /**
     * Static storage for persisting the widget state. It is shared across all instances of the
     * widget
     */
    static final WidgetStorage storage = new WidgetStorage("widgetDataStorage");
    /**
     * A file used to log the last actions performed on this widget
     */
    public static final File logFile;

    /**
     * Static initializer to set up static final fields
     */
    static {
        // This runs when the class is first loaded, so AppUtils must already hold the application
        // context.
        storage.load(AppUtils.getAppContext());
        logFile = new File(AppUtils.getAppContext().getFilesDir(), "widget.log");
        rankIcons = new int[AppUtils.getNavigator().getCount()];
        for (int i = 0; i < AppUtils.getNavigator().getCount(); i++) {
            // The resource names are "platz1", "platz2" and so on, so rank i uses "platz" + (i +
            // 1). getIdentifier() returns 0 when no such drawable exists.
            String rankIconIdentifier = "platz" + (i + 1);
            rankIcons[i] = AppUtils.getAppContext().getResources().getIdentifier("drawable/" + rankIconIdentifier, null, AppUtils.getAppContext().getPackageName());
        }
    }

    /**
     * Context the App and this Widget currently run in
     */
    private Context context;

    /**
     * Helper method to log the actions passed. Contains a timestamp, <code>action</code> and a line
     * feed (\n)
     *
     * @param action The action to be logged
     */
    static void logAction(String action) {
        // Each call opens the file in append mode, writes one line and closes it. Write errors are
        // only printed and never reach the caller.
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(logFile, true));
            out.write(DateFormat.getDateTimeInstance().format(new Date()) + ": " + action + "\n");
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Is called for each model-side event that addresses this widget. All events are passed to the
     * {@code onAction} method to be distributed.
     *
     * @param context The context under which this event arrived
     * @param intent  The message
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The super call dispatches the standard AppWidgetProvider callbacks. All widget logic
        // here is driven by the action string afterwards.
        super.onReceive(context, intent);
        views = new RemoteViews(context.getPackageName(), R.layout.widget);
        this.context = context;
        String action = intent.getAction();
        onAction(action);
    }

    /**
     * Called by the {@code onReceive} method to handle app actions. Provides the system to react on
     * user and model action triggered by the widget. Routes the event to the corresponding handler.
     * After a handled action a call to the {@code refreshViews} is made to update the UI based
     * on the changes caused by this action
     *
     * @param action The command to call
     */
    private void onAction(String action) {
        // The action is used directly as the switch key. A broadcast without an action would throw
        // a NullPointerException here.
        switch (action) {
            case ACTION_LEFT_ARROW:
                showPrevious();
                break;
            case ACTION_RIGHT_ARROW:
                showNext();
                break;
            case ACTION_TAB_TOP10:
                showTop10Tab();
                break;
            case ACTION_TAB_FAVORITES:
                showFavTab();
                break;
            case ACTION_GPS_BUTTON:
                startUpdate(true);
                break;
            case ACTION_RESULT:
                logAction("ACTION_RESULT received");
                // On ACTION_RESULT the first article is shown. If the current list is missing or
                // an empty Top10, the error view is shown instead.
                if (!updateArticle(Direction.RESET)) {
                    showError();
                }
                break;
            case ACTION_LAST_RESULT:
                logAction("ACTION_LAST received");
                // On ACTION_LAST_RESULT cached data is shown only if both tabs have a list.
                // Otherwise switching tabs later could find no data, so the error view is shown.
                if (!(hasBothLists() && updateArticle(Direction.NONE))) {
                    showError();
                }
                break;
            case ACTION_ERROR:
                logAction("ACTION_ERROR received");
                showError();
                break;
            case ACTION_OFFER:
                openOffer();
                break;
            // A system-triggered update is recorded as automatic. Its failures fall back to the
            // cached data instead of showing the error.
            case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
                startUpdate(false);
                break;
            case AppWidgetManager.ACTION_APPWIDGET_DELETED:
                // When a widget instance is removed, the loading flag is cleared so a later
                // startUpdate() is not blocked.
                storage.readFile(false).save();
                break;
            default:
                // Unknown actions return without refreshViews(), so the system broadcasts handled
                // by super leave the views unchanged.
                return;
        }
        refreshViews();
    }

    /**
     * Shows the next article of the current tab. Aborts if the widget is currently being updated
     * or shows an error
     */
    private void showNext() {
        if (canUpdate()) {
            updateArticle(Direction.RIGHT);
        }
    }

    /**
     * Shows the previous article of the current tab. Aborts if the widget is currently being updated
     * or shows an error
     */
    private void showPrevious() {
        if (canUpdate()) {
            updateArticle(Direction.LEFT);
        }
    }

    /**
     * Helper method to switch to the offer screen in the app
     */
    private void openOffer() {
        int mode = storage.getMode();
        // The index is -1 after a new update has started, until an article has been shown, so
        // clicks in that window do nothing.
        int offerIndex = storage.getIndex(mode);
        // get the current result
        List<SearchResult.SearchResultOffer> list = storage.getList(mode);
        if (list != null && offerIndex != -1 && list.size() > offerIndex) {
            SearchResult.SearchResultOffer result = list.get(offerIndex);

            // open app to show detailed result
            String offerJsonString = new Gson().toJson(result);
            Bundle extra = new Bundle();
            extra.putString("from", ScreenSource.Widget.toString());
            extra.putString("offerDetail", offerJsonString);
            AppUtils.startMainActivity(extra);
        }
    }


    /**
     * Switch to the Top10 tab
     */
    private void showTop10Tab() {
        // Tab switches are ignored while loading or in error mode, and when the tab is already
        // selected.
        if (canUpdate() && storage.getMode() != WidgetStorage.MODE_TOP10) {
            selectTab(WidgetStorage.MODE_TOP10);
        }
    }

    /**
     * Switch to the Fav tab
     */
    private void showFavTab() {
        if (canUpdate() && storage.getMode() != WidgetStorage.MODE_FAVORITES) {
            selectTab(WidgetStorage.MODE_FAVORITES);
        }
    }

    /**
     * Used to select the appearance of the views according to the passed <code>tabName</code>
     *
     * @param tabName The type of the tab to switch to. Either {@code WidgetStorage.MODE_TOP10} or
     *                {@code WidgetStorage.MODE_FAVORITES}
     */
    private void selectTab(int tabName) {
        updateTabIcons(tabName);

        // update the mode and refresh the article shown
        storage.setMode(tabName).save();
        updateArticle(Direction.NONE);
    }

    /**
     * Changes the <code>Bitmap</code>s of the tabs to resemble a selected state based on the type
     * of tab given
     *
     * @param tabType The type of the currently selected tab
     */
    private void updateTabIcons(int tabType) {
        // Any other value leaves the tab icons unchanged.
        if (tabType == WidgetStorage.MODE_FAVORITES) {
            views.setImageViewResource(R.id.widget_image_tab_top10, R.drawable.navi_top10_weiss);
            views.setImageViewResource(R.id.widget_image_tab_favs, R.drawable.widget_herz);
        } else if (tabType == WidgetStorage.MODE_TOP10) {
            views.setImageViewResource(R.id.widget_image_tab_top10, R.drawable.navi_top10);
            views.setImageViewResource(R.id.widget_image_tab_favs, R.drawable.widget_herz_weiss);
        }
    }

    /**
     * Helper method to update the address and force an redraw
     *
     * @param address The address to show to the user
     */
    private void setAddress(String address) {
        views.setTextViewText(R.id.widget_text_address, address);
        // The address view is hidden and then shown again to force the launcher to redraw it.
        views.setViewVisibility(R.id.widget_text_address, android.view.View.GONE);
        views.setViewVisibility(R.id.widget_text_address, android.view.View.VISIBLE);
    }

    /**
     * Method used to start the update procedure of the widget by starting the correct
     * update service
     *
     * @param manual True if a manual update, false if automatic update
     */
    private void startUpdate(boolean manual) {
        logAction((manual ? "Manual" : "Automatic") + " update started.");
        // Only one update may run at a time. The loading flag is cleared again through
        // showMessage(), updateArticle() or widget deletion.
        if (storage.isLoading()) {
            logAction("Update already running. Aborting...");
            return;
        }

        // mark the widget as loading
        storage.readFile(true).save();

        // remember whether the update was requested manually
        storage.setManual(manual).save();

        // start the update service
        Intent pushIntent = new Intent(context, WidgetUpdateService.class);
        context.startService(pushIntent);
    }

    /**
     * Used to show the error view. If called it updates the widget to show the error message and
     * clears the lists currently stored. Resets the onclick listener to open the app when the user
     * clicks on it in error mode.
     */
    private void showError() {
        // show the error to the user
        showMessage(R.string.widget_error);

        // clear the cached values
        storage.setError(true);
        storage.setList(WidgetStorage.MODE_TOP10, null);
        storage.setList(WidgetStorage.MODE_FAVORITES, null);
        storage.save();

        // bind the onClick listener to start the app
        bindAppClick();
    }

    /**
     * Helper method used to determine if the widget may change the shown content, i.e. it is
     * neither loading nor showing an error
     */
    private boolean canUpdate() {
        return !storage.isLoading() && !storage.isError();
    }

    /**
     * Helper method to show an informative message to the user
     *
     * @param message ResourceString to be shown
     */
    public void showMessage(int message) {
        // Clears the loading flag, so the widget leaves its loading state whenever a message is
        // shown.
        storage.readFile(false).save();
        views.setTextViewText(R.id.widget_text_article, context.getResources().getString(message));
        views.setTextViewText(R.id.widget_text_price, "");
        views.setTextViewText(R.id.widget_text_basePrice, "");
        views.setTextViewText(R.id.widget_text_date, "");
        views.setTextViewText(R.id.widget_text_address, "");
        views.setImageViewResource(R.id.widget_image_smiley, R.drawable.emotion_good);
    }

    /**
     * Helper method to bind the onClick listener to the content area to start the app.
     * This is used as an overlay when the app is in error mode to start the app when the user
     * clicks on the widget
     */
    public void bindAppClick() {
        // prepare content area app start intent
        Intent pressIntent = new Intent()
                .setComponent(AppUtils.getNavigator().componentFor(ProductInfo.LaunchTarget.START_ACTIVITY))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This uses request code 0 with FLAG_UPDATE_CURRENT. The same start intent is also built
        // in bindTitleClick(), so both clicks share one PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, pressIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Replaces the offer click on the content area, so in error mode or with no favorites a
        // tap opens the app instead.
        views.setOnClickPendingIntent(R.id.widget_layout_central, pendingIntent);
    }

    /**
     * Update the shown article to the one in the given <code>direction</code>.
     * If the model is not ready yet, this call is ignored and no changes are performed.
     *
     * @param direction The direction in which to move in the article list; RESET shows the first article
     * @return true if an article or the no-favorites message was shown
     */
    public boolean updateArticle(Direction direction) {
        // Any displayed result ends the loading state. This runs even when the method then returns
        // false.
        storage.readFile(false).save();

        int mode = storage.getMode();
        // get the current result
        List<SearchResult.SearchResultOffer> list = storage.getList(mode);

        // A null list means nothing is cached for this tab, and the caller decides whether to show
        // the error.
        if (list == null) return false;

        // check if it's a reset to ignore the current index
        if (direction == Direction.RESET) {
            // RESET clears both tab indices, so switching tabs after a new result also starts at
            // the first article.
            storage.setIndex(WidgetStorage.MODE_TOP10, 0)
                    .setIndex(WidgetStorage.MODE_FAVORITES, 0)
                    .save();
        }

        // get the time of the last update
        String updateTime = storage.getTime();

        // An empty favorites list is a valid result and shows the no-favorites message. An empty
        // Top10 list is treated as a failure.
        if (mode == WidgetStorage.MODE_FAVORITES && list.isEmpty()) {
            // get current result and populate TextViews
            views.setTextViewText(R.id.widget_text_article, context.getResources().getString(R.string.widget_no_favs));
            views.setTextViewText(R.id.widget_text_price, "");
            views.setTextViewText(R.id.widget_text_basePrice, "");
            views.setTextViewText(R.id.widget_text_date, "");
            views.setImageViewResource(R.id.widget_image_smiley, R.drawable.emotion_good);

            String lastPos = storage.getLastPos();

            // set the wanted address
            setAddress(lastPos == null ? updateTime : lastPos + updateTime);

            // bind onclick to the article click
            bindAppClick();

        } else if (list.isEmpty()) return false;
        else {

            // calculate the new article index
            int index = 0;
            // LEFT, NONE and RIGHT have ordinals 0, 1 and 2, so ordinal() - 1 gives a step of -1,
            // 0 or +1. Adding list.size() keeps the sum non-negative before the modulo. For
            // example, with size 10, index 0 and LEFT: (10 + 0 - 1 + 0) % 10 = 9. A stored index
            // of -1 with NONE also gives 9.
            if (direction != Direction.RESET)
                index = (list.size() + direction.ordinal() - 1 + storage.getIndex(mode)) % list.size();

            // get current result and populate TextViews
            SearchResult.SearchResultOffer result = list.get(index);
            views.setTextViewText(R.id.widget_text_article, result.getText1());
            views.setTextViewText(R.id.widget_text_price, result.getPrice());
            views.setTextViewText(R.id.widget_text_basePrice, "(Entfernung: " + result.getDistance() + ")");
            views.setTextViewText(R.id.widget_text_date, result.getDate());
            // In the Top10 tab the icon shows the rank, which is the list position. In the
            // favorites tab it shows a smiley derived from the offer's emotion.
            if (mode == WidgetStorage.MODE_TOP10)
                views.setImageViewResource(R.id.widget_image_smiley, rankIcons[index]);
            else
                views.setImageViewResource(R.id.widget_image_smiley, AppUtils.getNavigator().getSmileyCount(AppUtils.getNavigator().smileyForValue(result.getEmotion())));

            String lastPos = storage.getLastPos();

            // set the wanted address
            setAddress(lastPos == null ? updateTime : lastPos + updateTime);

            // set new index
            storage.setIndex(mode, index).save();

            // bind onclick to the article click
            bindOfferClick();
        }
        return true;
    }

    /**
     * Returns whether both lists are cached. If not, the cached values are incomplete
     * or nonexistent
     *
     * @return true if the Top10 and the favorites list are stored
     */
    private boolean hasBothLists() {
        return storage.getList(WidgetStorage.MODE_TOP10) != null && storage.getList(WidgetStorage.MODE_FAVORITES) != null;
    }

    /**
     * Helper method to update the UI elements with the current update state. If the widget is
     * updating the rotating update icon is shown. During an update the usual GPS icon is hidden in
     * the top right corner
     */
    private void updateLoadingState() {
        if (storage.isLoading()) {
            views.setViewVisibility(R.id.widget_image_loading, View.VISIBLE);
            views.setViewVisibility(R.id.widget_image_gpsSymbol, View.GONE);
            views.setTextViewText(R.id.widget_text_title, context.getString(R.string.widget_loading));

        } else {
            views.setViewVisibility(R.id.widget_image_loading, View.GONE);
            views.setViewVisibility(R.id.widget_image_gpsSymbol, View.VISIBLE);
            views.setTextViewText(R.id.widget_text_title, context.getString(R.string.widget_title));
        }
    }

    /**
     * Refreshes the UI of the widget based on the current state and the state of the model. This is
     * the main part of the presentation layer implemented here. All actions which did not cause a
     * model update only require a refresh operation on the view side.
     * The click listeners are bound, the navigation, tab and loading states are updated and the
     * views are pushed to all widget instances.
     */
    public void refreshViews() {
        // set the appropriate called and button states according to the size of the current list
        int mode = storage.getMode();
        List<SearchResult.SearchResultOffer> result = storage.getList(mode);
        // Lists with zero or one entry count as empty here, because the arrows would have nothing
        // to move to.
        boolean isEmpty = result == null || result.size() <= 1;

        // bind the click listeners
        bindBackClick();
        bindNextClick();
        bindTop10Click();
        bindFavClick();
        bindGpsClick();
        bindTitleClick();

        // set the navigation visibility
        setNavVisible(!isEmpty);

        // set the tab icon states
        updateTabIcons(mode);

        // show the loading animation depending on the update state of the model
        updateLoadingState();

        // update widget with new views
        AppWidgetManager awm = AppWidgetManager.getInstance(context);
        // All instances of the widget component receive the same views, so they always show the
        // same state.
        ComponentName component = AppUtils.getNavigator().componentFor(ProductInfo.LaunchTarget.WIDGET);
        int[] ids = awm.getAppWidgetIds(component);
        awm.updateAppWidget(ids, views);
    }

    /**
     * Helper method to set the method which is executed when the title is pressed
     */
    private void bindTitleClick() {
        // prepare title click
        Intent pressIntent = new Intent()
                .setComponent(AppUtils.getNavigator().componentFor(ProductInfo.LaunchTarget.START_ACTIVITY))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, pressIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.widget_linear_title, pendingIntent);
    }

    /**
     * Helper method to set the method which is executed when the offer is pressed
     */
    private void bindOfferClick() {
        // All broadcast PendingIntents use request code 0. They stay distinct because their intent
        // actions differ.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, createActionIntent(ACTION_OFFER), 0);
        views.setOnClickPendingIntent(R.id.widget_layout_central, pendingIntent);
    }

    /**
     * Helper method to set the method which is executed when the left arrow is pressed
     */
    private void bindBackClick() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, createActionIntent(ACTION_LEFT_ARROW), 0);
        views.setOnClickPendingIntent(R.id.widget_layout_back_article, pendingIntent);
    }

    /**
     * Helper method to set the method which is executed when the right arrow is pressed
     */
    private void bindNextClick() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, createActionIntent(ACTION_RIGHT_ARROW), 0);
        views.setOnClickPendingIntent(R.id.widget_layout_new_article, pendingIntent);
    }

    /**
     * Helper method to set the method which is executed when the Top10 tab is pressed
     */
    private void bindTop10Click() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, createActionIntent(ACTION_TAB_TOP10), 0);
        views.setOnClickPendingIntent(R.id.widget_image_tab_top10, pendingIntent);
    }

    /**
     * Helper method to set the method which is executed when the Fav tab is pressed
     */
    private void bindFavClick() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, createActionIntent(ACTION_TAB_FAVORITES), 0);
        views.setOnClickPendingIntent(R.id.widget_image_tab_favs, pendingIntent);
    }

    /**
     * Helper method to set the method which is executed when the GPS button is pressed
     */
    private void bindGpsClick() {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, createActionIntent(ACTION_GPS_BUTTON), 0);
        views.setOnClickPendingIntent(R.id.widget_layout_GPS, pendingIntent);
    }

    /**
     * Shows or hides the navigation elements according to the passed <code>show</code> parameter.
     * Elements aren't removed, just set INVISIBLE to keep the layout.
     *
     * @param show Determines if the views are shown or hidden
     */
    private void setNavVisible(boolean show) {
        // INVISIBLE is used instead of GONE so the hidden arrows still take up their space in the
        // layout.
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        views.setViewVisibility(R.id.widget_layout_back_article, visibility);
        views.setViewVisibility(R.id.widget_layout_new_article, visibility);
    }

    /**
     * Helper method to create an intent with a specific action and component already setup
     *
     * @param action Action code to be packed into the Intent being created
     * @return The intent with the required action and component
     */
    public static Intent createActionIntent(String action) {
        // The explicit component makes the broadcast reach only this app's widget provider.
        return new Intent(action)
                .setComponent(AppUtils.getNavigator().componentFor(ProductInfo.LaunchTarget.WIDGET));
    }

    /**
     * The order of these constants is used in arithmetic. LEFT, NONE and RIGHT must keep ordinals
     * 0, 1 and 2 for the index step in updateArticle().
     */
    private enum Direction {
        LEFT,
        NONE,
        RIGHT,
        RESET;
    }
}
