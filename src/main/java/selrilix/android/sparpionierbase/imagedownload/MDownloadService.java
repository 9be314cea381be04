/*
 * Refreshes the local ad-image cache at most once every six hours, only over Wi-Fi, with one run
 * active at a time. A start posts a message to the background handler. The handler requests a
 * location, and the location listener calls download, which asks the server for the active image
 * names and a blacklist. downloadMissingImages then requests at most five uncached names, and
 * cacheDownloaded stores the results and loops back while imageNames is non-empty. The run ends
 * through finish, which stops the service, quits the thread and clears the static isRunning flag.
 * Only runs that end with nothing left to fetch record last_update.
 */
package selrilix.android.sparpionierbase.imagedownload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.ImageList;
import selrilix.android.sparpionierbase.ads.ImageNameList;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.location.LocationProvider;
import selrilix.android.sparpionierbase.location.LocationTracker;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.remote.images.ActiveImageNamesRequest;
import selrilix.android.sparpionierbase.remote.images.RequestedImagesRequest;
import selrilix.android.sparpionierbase.cache.ContextCache;

import java.util.ArrayList;
import java.util.List;

public class MDownloadService extends Service {

    private final ContextCache preferences = new ContextCache("MDownloadService");

    public static boolean isRunning() {
        return isRunning;
    }

    /**
     * Static so that WifiReceiver can read it. It is set when a run starts and cleared only in
     * finish.
     */
    private static boolean isRunning = false;

    private PictureCache imageCache;

    private List<String> imageNames = new ArrayList<String>();
    private List<String> cachedNames = new ArrayList<String>();

    private LocationTracker dataProvider = LocationTracker.getInstance();

    private HandlerThread handlerThread;
    private DownloadHandler handler;
    private int startId;
    private ActiveImageNamesRequest activeImageNamesRequest = new ActiveImageNamesRequest();
    private RequestedImagesRequest requestedImagesRequest = new RequestedImagesRequest();

    private ArrayList<String> pendingDownloads = new ArrayList<String>();
    private ArrayList<AdImage> downloadedAds = new ArrayList<AdImage>();

    public MDownloadService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        AppLog.debug(this, "onCreate");

        // Service in eigenem Thread starten
        handlerThread = new HandlerThread("MDownloadService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        Looper threadLooper = handlerThread.getLooper();
        handler = new DownloadHandler(threadLooper);
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {

        // Starts that arrive while a run is active are ignored apart from returning
        // START_NOT_STICKY.
        if (!isRunning) {
            isRunning = true;
            this.startId = startId;
            AppLog.debug(this, "Download Service started");

            imageCache = PictureCache.getInstance();
            imageCache.removeExpired();

            preferences.load(AppUtils.getAppContext());
            // With no stored value the default of 0 makes the difference huge, so a first run
            // always proceeds.
            Long lastUpdate = preferences.get("last_update", Long.class, 0L);
            long diff = System.currentTimeMillis() - lastUpdate;
            // 6 × 60 × 60 × 1000 = 21,600,000 ms. An update five hours ago ends the run at once,
            // while one seven hours ago goes on to the handler.
            if (diff < (6 * 60 * 60 * 1000)) { // Stunden * Minuten * Sekunden * Millisekunden
                AppLog.debug(this, "Letztes Update nicht lang genug her.");
                finish();
            } else {
                final Message msg = handler.obtainMessage();
                msg.arg1 = startId;
                handler.sendMessage(msg);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AppLog.debug(this, "onDestroy");
        AppLog.debug(this, "Download Service finished");
    }

    private void saveLastUpdate() {
        preferences.put("last_update", System.currentTimeMillis());
        preferences.save();
    }

    // region ''' Download '''

    public void download(GeoPlace location) {
        AppLog.debug(this, "download()");
        if (isWlanConnected(this)) {
            AppLog.debug(this, "WLAN an");

            // A count of −1 ends the run. Any other value leaves it open for the listener
            // registered on this request.
            long c = activeImageNamesRequest.countActiveImages(location, imageCache);
            if (c == -1) {
                AppLog.error(this, "MarketingDownloadService-Request: Fehler (evtl. Auth-ID null?)");
                finish();
            }

        } else {
            AppLog.debug(this, "WLAN aus");

            finish();

        }
    }

    private void downloadMissingImages() {
        int allImages = imageNames.size();
        AppLog.debug(this, "Anzahl der Bilder zum Herunterladen: " + allImages);

        // pendingDownloads leeren
        pendingDownloads.clear();

        // Liste mit verbrannten IDs löschen
        imageCache.removeBlacklisted(cachedNames);

        for (String imageName : imageNames) {
            // maximal 5 Bilder pro Download
            if (pendingDownloads.size() == 5) {
                AppLog.debug(this, "Maximum an 5 Bildern pro Download erreicht.");
                break;
            }

            if (!imageCache.contains(imageName)) {
                pendingDownloads.add(imageName);
                AppLog.debug(this, "add to haveToDownload");
            } else {
                AppLog.debug(this, "Bild im Cache vorhanden");
            }
        }

        // Wenn es Files gibt, die auf jeden Fall runtergeladen werden müssen
        if (!pendingDownloads.isEmpty()) {
            AppLog.debug(this, "Es müssen noch Bilder runtergeladen werden.");

            // Die herunterzuladenden Bilder aus der vollständigen Liste entfernen
            imageNames.removeAll(pendingDownloads);

            // Download der benötigten Bildnamen
            requestedImagesRequest.loadByNames(pendingDownloads);
        } else {
            saveLastUpdate();
            finish();
        }
    }

    private void cacheDownloaded() {
        AppLog.debug(this, downloadedAds.size() + " Bilder heruntergeladen");

        for (AdImage ad : downloadedAds) {
            // Each downloaded ad is marked as coming from the cache before it is stored there.
            ad.markFromCache();
            ad.logInfo();
            AppLog.debug(this, "Einfügen in Cache: AdType: " + ad.getAdType() + ", fromCache: " + ad.isFromCache());
        }

        // Bilder im Cache speichern
        imageCache.addAll(downloadedAds);

        if (!imageNames.isEmpty()) {
            // Download für weitere Bilder
            downloadMissingImages();
        } else {
            saveLastUpdate();
            finish();
        }
    }


    /**
     * The shared end point for every success, error and skip path. isRunning is cleared last, so
     * WifiReceiver can start a new run afterwards.
     */
    private void finish() {
        AppLog.debug(this,"finishAll() " + imageCache.size() + " images in cache.");

        // Service Stoppen
        stopSelf();

        // Thread, der Service darstellt, wird beendet
        handlerThread.quit();
        isRunning = false;
    }

    // endregion

    // region === H E L P E R

    public static boolean isWlanConnected(Context context) {
        // Wi-Fi counts only when the active network is of type WIFI and CONNECTED. A missing
        // ConnectivityManager yields false.
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = (connManager != null) ? connManager.getActiveNetworkInfo() : null;
        return wifi != null &&
                wifi.getType() == ConnectivityManager.TYPE_WIFI &&
                wifi.getState() == NetworkInfo.State.CONNECTED;
    }

    // endregion

    // region ''' HANDLERS UND EVENT CONSUMER '''

    // Listener für die Liste der Bildnamen
    // Nach der Abfrage der gespeicherten Bilder, Start weiterer synchroner Anfragen
    class ImageListResponseListener implements ResponseListener<ImageNameList> {

        @Override
        public void onSuccess(ImageNameList response, boolean finish) {
            AppLog.debug(this, "onRemoteResponse");
            if (response == null) {
                AppLog.error(this, "_response=null!!!");
                finish();
            } else {
                imageNames = response.getImageNames();
                cachedNames = response.getBlackList();
                downloadMissingImages();
            }
        }

        @Override
        public void onFailure(String friendlyMessage, boolean finish) {
            AppLog.debug(this, "onRemoteError");
            // Fehler verarbeiten
            if (friendlyMessage == null) {
                // Without a message an empty dialog is shown. In both cases the run then ends.
                DialogManager.showEmptyDialog();
            } else {
                DialogManager.showMessage(
                        getText(R.string.dialog_marketingdownloadservice_error_title),
                        friendlyMessage);
            }
            finish();
        }
    }

    // Listener für die heruntergeladenen Bilder
    class AdsResponseListener implements ResponseListener<ImageList> {

        @Override
        public void onSuccess(ImageList response, boolean finish) {
            AppLog.debug(this, "onRemoteResponse");
            if (response == null) {
                AppLog.error(this, "_response=null!!!");
                finish();
            } else {
                downloadedAds = response.getImageList();
                cacheDownloaded();
            }
        }

        @Override
        public void onFailure(String friendlyMessage, boolean finish) {
            AppLog.debug(this, "onRemoteError");
            // Fehler verarbeiten
            if (friendlyMessage == null) {
                DialogManager.showEmptyDialog();
            } else {
                DialogManager.showMessage(
                        getText(R.string.dialog_marketingdownloadservice_error_title),
                        friendlyMessage);
            }
            finish();
        }
    }

    class DownloadResultListener implements LocationProvider {

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void requestLocation(GeoPlace place, boolean updated, LocationTracker.LocationStatus changed) {
            // Any status other than OK falls back to the stored location, and the run ends if that
            // location lacks coordinates.
            if (changed != LocationTracker.LocationStatus.OK) {

                // Wenn Android keine Position liefert, wird der gespeicherte Standort
                // benutzt, sofern er Koordinaten hat.
                if (GeoPlace.isMissingCoordinates(AppUtils.getLocation()))
                    finish();
                else
                    download(AppUtils.getLocation());

            } else {

                // With status OK but no update, no call is made here.
                if (updated) {
                    if (place == null) {
                        finish();
                    } else {
                        // Only a five-digit postcode starts the download; any other postcode
                        // ends the run.
                        if (place.getPostcode().matches("\\d{5}")) download(place);
                        else finish();
                    }
                }

            }
        }
    }

    // Handler, der alle Nachrichten dieses Service abarbeitet
    private final class DownloadHandler extends Handler {

        public DownloadHandler(Looper looper) {
            super(looper);
            activeImageNamesRequest.setResponseListener(new ImageListResponseListener());
            requestedImagesRequest.setResponseListener(new AdsResponseListener());
        }

        @Override
        public void handleMessage(Message msg) {
            // The startId from onStartCommand is stored before the location request is queued.
            startId = msg.arg1;
            dataProvider.addRequest(new DownloadResultListener());

        }
    }

    // endregion


}
