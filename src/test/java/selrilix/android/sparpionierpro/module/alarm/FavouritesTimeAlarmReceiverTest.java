/*
 * Tests the pro receiver that checks the favourites with the StubServer backend, posts a reminder
 * and schedules the next check, using Robolectric's shadow alarm and notification managers. setUp
 * resets the singleton ShoppingListStore and FavouritesRequest's static map of answers through
 * reflection, then adds one favourite "r10". Each test therefore starts with exactly one favourite
 * and no cached answer. check() fires the receiver, waits until a new request was recorded and a
 * new alarm was armed, and returns the delay in minutes. lastTrigger carries the previous trigger
 * time between calls. The reminder is expected under notification id 2.
 */
package selrilix.android.sparpionierpro.module.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.ads.OfferAvailability;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.network.shoppinglist.FavouritesRequest;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;
import selrilix.android.sparpionierpro.R;
import stubserver.StubServer;

/** The pro favourites check against the backend stand-in: reminds when a favourite is on offer, backs off on failure. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTimeAlarmReceiverTest {

    private Application app;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The shadows record scheduled alarms and posted notifications so the tests can inspect
        // and fire them.
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        server = TestHost.backend(app);
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5365, 9.934));
        // The store is a process-wide singleton; each test runs in a fresh application.
        Field store = ShoppingListStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
        Field answered = FavouritesRequest.class.getDeclaredField("pendingRequests"); // answers kept for 30 minutes
        answered.setAccessible(true);
        ((Map<?, ?>) answered.get(null)).clear();
        // This favourite's id is what the request sends as rid[].
        ShoppingListStore.getInstance().addFavourite(new ShoppingListEntry("KAFFEE", "r10"));
    }

    @After
    public void tearDown() {
        // Removes the favourite setUp added.
        ShoppingListStore.getInstance().removeFavourite("r10");
    }

    /** Fires the check as the alarm does (a new receiver per broadcast) and waits for it to re-arm. */
    private long check() throws InterruptedException {
        // The request count before firing lets the wait tell a new request from earlier ones.
        int before = server.received("checkFavourites_2PoXc.php").size();
        new FavouritesTimeAlarmReceiver().onReceive(app, new Intent());
        // Taken right after onReceive as the base for the returned delay.
        long armedAt = System.currentTimeMillis();
        // Stops once a new request is recorded, an alarm exists, and its trigger time differs from
        // the previous one. lastTrigger is 0 on the first call, so any alarm counts then. The loop
        // is capped at 1000 rounds of idling plus 10 ms of sleep.
        for (int i = 0; i < 1000 && (server.received("checkFavourites_2PoXc.php").size() == before
                || alarms.peekNextScheduledAlarm() == null || alarms.peekNextScheduledAlarm().getTriggerAtMs() == lastTrigger); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle runs work posted after the alarm was set, such as the notification.
        shadowOf(Looper.getMainLooper()).idle();
        lastTrigger = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        // Rounded minutes: a trigger 90,000 ms after armedAt gives 1.5, which rounds to 2.
        return Math.round((lastTrigger - armedAt) / 60000.0);
    }

    /**
     * JUnit makes a new test instance per test, so this starts at 0 in each test.
     */
    private long lastTrigger;

    @Test
    public void aFavouriteOnOfferNearbyIsReminded() throws Exception {
        // After a successful check the next one is set more than an hour ahead.
        assertTrue(check() > 60);

        Notification n = notifications.getNotification(2);
        assertNotNull(n);
        assertEquals(app.getString(R.string.notification_favourites_expandedentry_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(List.of("r10"), server.received("checkFavourites_2PoXc.php").get(0).get("rid[]"));
    }

    @Test
    public void theFiredAlarmAsksTheBackendTheAppWasPointedAtAfterStart() throws Exception {
        // the host made the manifest's receiver when the app started, before setUp pointed the app at the stand-in
        new FavouritesAlarmScheduler(new ContextCache("Options")).schedule(app);
        // Fires the alarm the scheduler just set, which delivers its pending intent to the
        // receiver.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        for (int i = 0; i < 1000 && notifications.getNotification(2) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one request shows the fired alarm used the server set up in setUp.
        assertEquals(1, server.received("checkFavourites_2PoXc.php").size());
        assertEquals("Neue Angebote", notifications.getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test
    public void theAlarmsBroadcastLastsUntilTheNextCheckIsSet() throws Exception {
        List<Boolean> armedWhenFinished = new java.util.ArrayList<>();
        // The final result receiver of an ordered broadcast runs only after the receiver has
        // finished its broadcast. Seeing an alarm at that point shows the next check was armed
        // before the broadcast was finished.
        app.sendOrderedBroadcast(new Intent(app, FavouritesTimeAlarmReceiver.class), null, new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                armedWhenFinished.add(alarms.peekNextScheduledAlarm() != null);
            }
        }, null, android.app.Activity.RESULT_OK, null, null);
        for (int i = 0; i < 1000 && armedWhenFinished.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(List.of(true), armedWhenFinished);
    }

    @Test
    public void anAlarmThatFiresWhileTheListChecksItsFavouritesIsAnsweredToo() throws Exception {
        // A list check is left in flight with a listener that ignores the outcome.
        FavouritesRequest listCheck = new FavouritesRequest();
        listCheck.setListener(new ResponseListener<OfferAvailability>() {
            @Override public void onSuccess(OfferAvailability response, boolean stale) { }
            @Override public void onFailure(String message, boolean stale) { }
        });
        listCheck.request(AppUtils.getLocation(), ShoppingListStore.getInstance().getFavouriteList());
        new FavouritesTimeAlarmReceiver().onReceive(app, new Intent());
        for (int i = 0; i < 1000 && notifications.getNotification(2) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(notifications.getNotification(2));
        // One request in total means the alarm was answered from the check already under way
        // rather than by sending its own.
        assertEquals(1, server.received("checkFavourites_2PoXc.php").size());
    }

    @Test
    public void failedChecksAreRetriedAfterGrowingDelaysUntilOneSucceeds() throws Exception {
        // Every favourites request now gets HTTP 500.
        server.failWith("checkFavourites_2PoXc.php", 500, "kaputt");
        // Consecutive failures give delays of 1, 2 and 4 minutes, doubling each time.
        assertEquals(1, check());
        assertEquals(2, check());
        assertEquals(4, check());
        assertNull(notifications.getNotification(2));

        // reset drops the forced failure, so the next check succeeds, posts the reminder and
        // returns to the long interval.
        server.reset();
        assertTrue(check() > 60);
        assertNotNull(notifications.getNotification(2));
    }
}
