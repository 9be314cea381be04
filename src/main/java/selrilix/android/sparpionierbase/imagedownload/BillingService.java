/*
 * Collects ImpressionEvents in memory and uploads them in one batch once 20 seconds pass without a
 * new event. Bound clients call addItem, and each call restarts the countdown on a Handler tied to
 * the thread that created the service. When the countdown fires, the pending list is copied into
 * sentItems and uploaded. A success with status true moves exactly those events to completedItems
 * and removes them from pendingItems, so events added during the upload remain pending. On failure
 * nothing moves, and the events wait for the upload that follows the next addItem.
 */
package selrilix.android.sparpionierbase.imagedownload;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import selrilix.android.sparpionierbase.ads.Status;
import selrilix.android.sparpionierbase.imagedownload.ImpressionTracker.ImpressionEvent;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.remote.images.SeenImagesRequest;

import java.util.ArrayList;

/**
 * Dieser Service meldet die im View sichtbaren Ads gesammelt an den Server.
 */
public class BillingService extends Service {

    private int startId;

    private SeenImagesRequest remoteBilling = new SeenImagesRequest();

    private final IBinder binder = new BillingBinder();
    private BillingHandler handler;

    private ArrayList<ImpressionEvent> pendingItems = new ArrayList<>();
    private ArrayList<ImpressionEvent> completedItems = new ArrayList<>();
    private ArrayList<ImpressionEvent> sentItems = new ArrayList<>();

    /**
     * The no-argument Handler uses the looper of the creating thread, so the countdown and the
     * upload start on that thread.
     */
    private Handler mainHandler = new Handler();
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.debug(this, "BillingService: Runnable: run");
            sendPending();
        }
    };

    private void startCountdown() {
        // Removing the pending runnable first turns this into a debounce. Events at 0 s and 15 s
        // lead to a single upload at 35 s.
        mainHandler.removeCallbacks(countdownRunnable);
        mainHandler.postDelayed(countdownRunnable, 20000);
        AppLog.debug(this, "Countdown auf 20 gesetzt. Listenlänge: " + pendingItems.size());
    }

    private void sendPending() {
        // The copy fixes which events count as sent, even if more are added before the response
        // arrives.
        sentItems = new ArrayList<>(pendingItems);
        remoteBilling.uploadSeenImages(pendingItems);
    }

    @Override
    public void onCreate() {
        AppLog.info(this, "BillingService: onCreate");

        // The background HandlerThread only receives start messages, which record the startId.
        final HandlerThread thread = new HandlerThread("BillingService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        final Looper looper = thread.getLooper();
        handler = new BillingHandler(looper);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.debug(this, "BillingService: onStartCommand ");

        // pass startId to the handler thread
        final Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        handler.sendMessage(msg);

        return START_NOT_STICKY;
    }

    // Klasse für diesen Service
    private final class BillingHandler extends Handler {
        public BillingHandler(Looper looper) {
            super(looper);

            // billing-service
            ResponseListener<Status> billingListener = new ResponseListener<Status>() {
                @Override
                public void onSuccess(Status response, boolean finish) {
                    AppLog.info(this, "mRemoteBilling: Listener: onRemoteResponse");
                    // Only an explicit TRUE status confirms the batch. A false or null status
                    // leaves all events pending.
                    if (Boolean.TRUE.equals(response.getStatus())) {
                        completedItems.addAll(sentItems);
                        pendingItems.removeAll(sentItems);
                    } else {
                        AppLog.wtf(this, "WTF!?! Dieser Fall sollte nie auftreten …");
                    }
                }

                @Override
                public void onFailure(String friendlyMessage, boolean finish) {
                    AppLog.info(this, "mRemoteBilling: Listener: onRemoteError");
                }
            };

            remoteBilling.setResponseListener(billingListener);
        }

        @Override
        public void handleMessage(Message msg) {
            startId = msg.arg1;
        }
    }

    @Override
    public void onDestroy() {
        AppLog.info(this, "BillingService: onDestroy");
        stopSelf(startId);
    }

    public class BillingBinder extends Binder {
        BillingService getService() {
            return BillingService.this;
        }
    }

    /**
     * Each new impression postpones the upload by another full 20 seconds.
     */
    public void addItem(ImpressionEvent event) {
        pendingItems.add(event);
        startCountdown();
    }
}
