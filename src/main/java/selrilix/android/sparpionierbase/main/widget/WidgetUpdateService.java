package selrilix.android.sparpionierbase.main.widget;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.ads.RankingAndFavourites;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.network.widget.WidgetDataRequest;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.location.LocationProvider;
import selrilix.android.sparpionierbase.location.LocationTracker;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Service that localizes the device and fetches the data shown in the widget. Started by
 * {@code PriceWidgetProvider} when an update is requested.
 */
public class WidgetUpdateService extends IntentService implements ResponseListener<RankingAndFavourites>, LocationProvider {

    /**
     * IntentService needs a public no-argument constructor so the system can instantiate the
     * service. The name is used for its worker thread.
     */
    public WidgetUpdateService() {
        this("WidgetUpdateService");
    }

    public WidgetUpdateService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The monitor of this service is held for the whole update. waitForResult() re-enters it,
        // and wait() releases it, so the callbacks can get into signalResult() and call notify().
        // A callback that arrives early blocks until the worker is actually waiting, so its
        // notify() is not lost.
        synchronized (this) {
            AppLog.debug(this, "Starting Widget update.");

            // start localization in a different thread to be able to run the actual update in the current thread
            HandlerThread localizationThread = new HandlerThread("LocalizationThread");
            localizationThread.start();
            new Handler(localizationThread.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LocationTracker.getInstance().addRequest(WidgetUpdateService.this);
                }
            });

            // wait for the call to produce the updated results
            waitForResult();

            // stop localization thread and finish
            localizationThread.quit();
            AppLog.debug(this, "Widget Update finished.");
        }
    }

    /**
     * Callback of LocationTracker. Each branch must either start a data request or call
     * signalResult(). Otherwise onHandleIntent() keeps waiting and the widget stays in its loading
     * state.
     */
    @Override
    public void requestLocation(GeoPlace place, boolean successful, LocationTracker.LocationStatus status) {
        // create a new service to retrieve the data
        WidgetDataRequest dataService = new WidgetDataRequest();
        dataService.setListener(this);

        // The mode and the manual flag are read before the storage is changed below. The manual
        // flag was stored by PriceWidgetProvider.startUpdate().
        int mode = PriceWidgetProvider.storage.getMode();
        boolean manual = PriceWidgetProvider.storage.isManual();

        // reset index information for all tabs
        PriceWidgetProvider.storage.setIndex(WidgetStorage.MODE_TOP10, -1)
                .setIndex(WidgetStorage.MODE_FAVORITES, -1)
                .save();

        // check status of the location and fetch data
        if (place != null && successful) { // location successfully read

            // update the address
            String address = place.getDisplayName();
            PriceWidgetProvider.storage.setAddress(address)
                    .setError(false)
                    .save();

            // fetch data
            PriceWidgetProvider.logAction("Localization complete. Fetching data for " + place.getDisplayName() + "...");
            dataService.fetchWidgetData(place);

        } else {
            // The branch is entered on any non-OK status, or when the tracker reported success but
            // returned no place.
            if (status != LocationTracker.LocationStatus.OK || successful) { // localization failed, fall back to the last known location
                GeoPlace lastPlace = AppUtils.getLocation();
                // On a manual update with no usable fallback location, the list of the current tab
                // and the last position are cleared, so the widget shows the error instead of
                // outdated data.
                if (GeoPlace.isMissingCoordinates(lastPlace) && manual) { // no last known location on a manual update -> error
                    PriceWidgetProvider.storage.setList(mode, null)
                            .setLastPos(null)
                            .save();

                    // show the error to the user
                    sendBroadcast(PriceWidgetProvider.createActionIntent(PriceWidgetProvider.ACTION_ERROR));

                    PriceWidgetProvider.logAction("Localization failed. Showing error...");

                    // signal the waiting thread to continue
                    signalResult();

                } else if (GeoPlace.isMissingCoordinates(lastPlace)) { // no last known location -> keep showing the last data
                    sendBroadcast(PriceWidgetProvider.createActionIntent(PriceWidgetProvider.ACTION_LAST_RESULT));

                    PriceWidgetProvider.logAction("Localization failed. Showing last known data...");

                    // signal the waiting thread to continue
                    signalResult();

                } else {
                    // update the address to the last known location
                    PriceWidgetProvider.storage.setAddress(lastPlace.getDisplayName()).setError(false).save();

                    // fetch data and show
                    dataService.fetchWidgetData(lastPlace);
                    PriceWidgetProvider.logAction("Localization failed. Fetching data for last known location " + lastPlace.getDisplayName());
                }
            }
            // This line is logged for every unsuccessful localization, including the branches
            // handled above.
            PriceWidgetProvider.logAction("Localization unhandled: " + place + ", " + successful + ", " + status);
        }
    }

    @Override
    public void onSuccess(RankingAndFavourites data, boolean fromCache) {
        // copy the address to the last position
        PriceWidgetProvider.storage.setLastPos(PriceWidgetProvider.storage.getAddress());

        // update lists to include the new result
        List<SearchResult.SearchResultOffer> top10 = data.getOfferRankingList();
        PriceWidgetProvider.storage.setList(WidgetStorage.MODE_TOP10, top10);

        List<SearchResult.SearchResultOffer> favorites = data.getFavouriteList();
        PriceWidgetProvider.storage.setList(WidgetStorage.MODE_FAVORITES, favorites);

        // update update time
        String timeString = " " + getResources().getString(R.string.widget_aktualisiert_am, new SimpleDateFormat("d. MMM H:mm", Locale.getDefault()).format(Calendar.getInstance().getTime())).trim();
        PriceWidgetProvider.storage.setTime(timeString);
        PriceWidgetProvider.storage.save();

        // show new article to user
        PriceWidgetProvider.logAction("Response received. Displaying result...");
        // ACTION_RESULT makes the provider jump to the first article of the current tab.
        sendBroadcast(PriceWidgetProvider.createActionIntent(PriceWidgetProvider.ACTION_RESULT));

        // signal the waiting thread to continue
        signalResult();
    }

    @Override
    public void onFailure(String message, boolean fromCache) {
        // call failed -> show error to user
        String action;
        if (PriceWidgetProvider.storage.isManual()) {
            PriceWidgetProvider.storage.setList(WidgetStorage.MODE_TOP10, null);
            PriceWidgetProvider.storage.setList(WidgetStorage.MODE_FAVORITES, null);
            PriceWidgetProvider.storage.save();
            action = PriceWidgetProvider.ACTION_ERROR;
            PriceWidgetProvider.logAction("Remote call failed. Showing Error...");
        } else {
            action = PriceWidgetProvider.ACTION_LAST_RESULT;
            PriceWidgetProvider.logAction("Remote call failed. Showing last known data...");
        }
        sendBroadcast(PriceWidgetProvider.createActionIntent(action));

        // signal the waiting thread to continue
        signalResult();
    }

    /**
     * isActive() and isEnabled() always return true, so the tracker treats this provider as a live
     * consumer for the whole update.
     */
    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /**
     * Wait until the data transaction with the server has been completed.
     */
    private synchronized void waitForResult() {
        boolean resultReceived = false;
        while (!resultReceived) {
            try {
                wait();
                resultReceived = true;
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Signals the waiting thread to continue execution.
     * It has to be called when the data is loaded or an error has occurred.
     */
    private synchronized void signalResult() {
        notify();
    }
}
