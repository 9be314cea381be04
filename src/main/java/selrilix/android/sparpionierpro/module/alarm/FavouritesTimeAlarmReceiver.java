/*
 * Broadcast receiver for the favourites alarm that checks whether favourite items have offers and
 * shows a notification if any do. onReceive keeps the broadcast open with goAsync and sends a
 * favourites request for the current location. onSuccess resets the retry delay, notifies when a
 * returned code has bit value 2 set and schedules the regular next check, while onFailure
 * schedules a retry after the next delay in the sequence. Both callbacks end by finishing the
 * broadcast.
 */
package selrilix.android.sparpionierpro.module.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.network.shoppinglist.FavouritesRequest;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.ads.OfferAvailability;
import selrilix.android.sparpionierbase.module.CappedExponentialSequence;
import selrilix.android.sparpionierbase.module.DelaySequence;
import selrilix.android.sparpionierbase.module.alarm.AlarmScheduler;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.main.StartActivity;

import java.util.Calendar;

public class FavouritesTimeAlarmReceiver extends BroadcastReceiver implements ResponseListener<OfferAvailability> {

    /**
     * Static, so the delay carries over between deliveries in one process and restarts only after
     * a success; its values are used as minutes in onFailure.
     */
    private static final DelaySequence interval = new CappedExponentialSequence(1, 80);

    private FavouritesAlarmScheduler scheduler;
    private Context context;
    private FavouritesRequest loader;
    private PendingResult broadcast;

    public FavouritesTimeAlarmReceiver() {
        // Settings come from the "Options" cache, which isEnabled reads for the
        // favouritesNotification flag.
        this.scheduler = new FavouritesAlarmScheduler(new ContextCache("Options"));
    }

    @Override
    public void onReceive(Context context, Intent i) {
        this.context = context;
        // The broadcast stays open until a callback has set the next check, so the process is
        // kept while the request runs.
        this.broadcast = goAsync();
        // Built here, so the request reads the backend setting when the alarm goes off.
        this.loader = new FavouritesRequest();
        this.loader.setListener(this);
        this.loader.request(AppUtils.getLocation(), ShoppingListStore.getInstance().getFavouriteList());
    }

    /** A partial answer from the cache can come before the rest; the broadcast is finished once. */
    private void finishBroadcast() {
        if (this.broadcast != null) {
            this.broadcast.finish();
            this.broadcast = null;
        }
    }

    private void showNotification() {
        // Tapping opens StartActivity in a new task with the activities above it cleared and the
        // clearTop, tab and elTab extras. The scheduler's request code is both the pending intent
        // code and the notification id, so a later notification replaces an earlier one.
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent reminderIntent = new Intent();
        reminderIntent.setClass(context, StartActivity.class);
        reminderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        reminderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reminderIntent.putExtra("clearTop", true);
        reminderIntent.putExtra("tab", 4);
        reminderIntent.putExtra("elTab", "1");

        PendingIntent contentIntent = PendingIntent.getActivity(context, scheduler.getRequestCode(), reminderIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getText(R.string.notification_favourites_expandedentry_title))
                .setContentText(context.getText(R.string.notification_favourites_expandedentry_text))
                .setTicker(context.getText(R.string.notification_favourites_tickertext))
                .setSmallIcon(
                        R.drawable.favicon_sp)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.favicon_sp_gross))
                .setChannelId(AlarmScheduler.notificationChannel(context))
                .setContentIntent(contentIntent);

        Notification notification = builder.build();
        // The notification is removed when the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        nm.notify(scheduler.getRequestCode(), notification);
    }

    @Override
    public void onFailure(String failureText, boolean cached) {
        // und nächsten Timer starten
        Calendar nextSchedule = Calendar.getInstance();
        // E.g. a next delay of 5 gives a check 5 minutes from now; setNextTime makes the scheduler
        // use this time once instead of the regular slot.
        nextSchedule.add(Calendar.MINUTE, interval.nextDelay());
        this.scheduler.setNextTime(nextSchedule);
        this.scheduler.schedule(context);
        finishBroadcast();
    }

    @Override
    public void onSuccess(OfferAvailability response, boolean cached) {
        // A success resets the shared delay, so the next failure starts the sequence over.
        interval.reset();

        // Gibt es Angebote, die verfügbar sind?
        boolean avail = false;
        for (Integer code : response.getHaveOffers()) {
            // Any code with bit value 2 set counts; e.g. codes 1 and 3 give true because 3 & 2 is
            // 2.
            if ((code & 2) != 0) {
                avail = true;
                break;
            }
        }

        AppLog.info(this, "Show notification: " + avail);

        if (avail) {
            this.showNotification();
        }

        // Bei Erfolg den nächsten regulären Termin setzen
        this.scheduler.schedule(context);
        finishBroadcast();
    }
}
