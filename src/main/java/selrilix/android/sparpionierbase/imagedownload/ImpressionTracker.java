/*
 * Counts ad impressions. When the carousel reports an image view, a cached ad is marked shown and
 * checked again half a second later; if the view is still on screen, an ImpressionEvent with the
 * ad's resource id, the current time and AppUtils.getLocation() goes to a bound BillingService.
 * Ads not marked fromCache are never counted. The singleton is created lazily, and its constructor
 * binds the service and creates a Handler, so the first getInstance call must come from a thread
 * with a Looper.
 */
package selrilix.android.sparpionierbase.imagedownload;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.widget.ImageView;

import java.util.Calendar;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class ImpressionTracker {

    private Handler handler;
    private BillingService billingService;

    private static ImpressionTracker instance;

    public static ImpressionTracker getInstance() {
        // Built on the first call with the application context.
        if (instance == null)
            instance = new ImpressionTracker(AppUtils.getAppContext());
        return instance;
    }

    /**
     * Keeps the ad that was in the view's tag when the check was scheduled, so a later change of
     * tag doesn't change which ad is counted.
     */
    class VisibilityCheck implements Runnable {

        private ImageView view;
        private AdImage ad;

        private VisibilityCheck(ImageView view) {
            this.view = view;
            this.ad = (AdImage) this.view.getTag();
        }

        @Override
        public void run() {
            if (AppUtils.isViewVisibleOnScreen(view)) {
                AppLog.debug(this, "zur zweiten Mal gesehen: " + ad.getQueryUrl() + " also hoch");
                sendImpression(ad);
            } else {
                // Clearing the flag lets the next trackImpression call start a new check for this
                // ad.
                ad.setShown(false);
                AppLog.debug(this, "Nach 0.5 sec nicht mehr sichtbar: " + ad.getQueryUrl());
            }
        }
    }

    private ImpressionTracker(Context context) {
        // Bound to the Looper of the thread that builds the singleton; the visibility checks run
        // there.
        handler = new Handler();

        ServiceConnection mServiceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                BillingService.BillingBinder binder = (BillingService.BillingBinder) service;
                // billingService stays null until this callback, and impressions sent before it
                // are logged and dropped.
                billingService = binder.getService();
            }

            public void onServiceDisconnected(ComponentName className) {

            }
        };

        context.bindService(new Intent(context, BillingService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void scheduleVisibilityCheck(ImageView view) {
        handler.postDelayed(new VisibilityCheck(view), 500);
    }

    public void trackImpression(ImageView view) {
        AdImage ad = (AdImage) view.getTag();

        // Resource-backed ads are never billed.
        if (!ad.isFromCache()) {
            AppLog.debug(this, "Nicht aus dem Cache: " + ((AdImage) view.getTag()).getQueryUrl());
            return;
        }

        // Visibility is asked only after the half second: the carousel tracks its middle page
        // before layout and before its jump back to the middle.
        // The shown flag blocks a second check while one is pending or after an impression has
        // been counted.
        if (ad.isShown())
            return;

        ad.setShown(true);

        scheduleVisibilityCheck(view);

        AppLog.debug(this, "zum ersten Mal gesehen: " + ((AdImage) view.getTag()).getQueryUrl());
    }

    private void sendImpression(AdImage ad) {
        if (!ad.isFromCache())
            return;

        // The event is built only at send time, so its timestamp is when visibility was confirmed,
        // not when tracking began.
        if (billingService == null)
            AppLog.error(this, "BillingService ist null");
        else
            billingService.addItem(new ImpressionEvent(ad, Calendar.getInstance(), AppUtils.getLocation()));
    }

    /**
     * Record of one counted view; getAdId returns the ad's resource id, not its query URL.
     */
    public class ImpressionEvent {
        private AdImage ad;
        private Calendar timestamp;
        private GeoPlace billingType;

        public ImpressionEvent(AdImage ad, Calendar timestamp, GeoPlace billingType) {
            this.timestamp = timestamp;
            this.ad = ad;
            this.billingType = billingType;
        }

        public String getAdId() {
            return ad.getResourceId();
        }

        public long getTimeMillis() {
            return timestamp.getTimeInMillis();
        }

        public GeoPlace getBillingType() {
            return billingType;
        }
    }
}
