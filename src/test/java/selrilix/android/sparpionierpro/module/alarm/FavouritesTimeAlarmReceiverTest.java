package selrilix.android.sparpionierpro.module.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;
import selrilix.android.sparpionierpro.R;
import stubserver.StubServer;

/** The pro favourites check: asks the backend stand-in, reminds when a favourite is on offer, backs off on failure. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTimeAlarmReceiverTest {

    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // The store is a process-wide singleton; each test runs in a fresh application.
        Field store = ShoppingListStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    private long minutesToNextCheck() {
        return Math.round((alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis()) / 60000.0);
    }

    @Test
    public void aFavouriteOnOfferNearbyIsReminded() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        StubServer server = StubServer.start();
        server.reset();
        server.pointAppAt(app);
        AccountManager.get(app).addAccountExplicitly(new Account("test@example.com", "com.google"), null, null);
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5365, 9.934));
        ShoppingListEntry coffee = new ShoppingListEntry("KAFFEE", "r10");
        ShoppingListStore.getInstance().addFavourite(coffee);
        try {
            app.sendBroadcast(new Intent(app, FavouritesTimeAlarmReceiver.class));
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            for (int i = 0; i < 1000 && shadowOf(nm).getNotification(2) == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            System.out.println("DBG favs=" + ShoppingListStore.getInstance().getFavouriteList() + " type=" + coffee.getType() + " sent=" + server.received("checkFavourites_2PoXc.php") + " notes=" + shadowOf(nm).getAllNotifications() + " alarms=" + alarms.getScheduledAlarms().size());
            Notification n = shadowOf(nm).getNotification(2);
            assertNotNull(n);
            assertEquals(app.getString(R.string.notification_favourites_expandedentry_title), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            List<Map<String, List<String>>> sent = server.received("checkFavourites_2PoXc.php");
            assertEquals(List.of("r10"), sent.get(0).get("rid[]"));
            assertTrue(minutesToNextCheck() > 60);
        } finally {
            ShoppingListStore.getInstance().removeFavourite("r10");
        }
    }

    @Test
    public void failedChecksAreRetriedAfterGrowingDelaysUntilOneSucceeds() {
        FavouritesTimeAlarmReceiver receiver = new FavouritesTimeAlarmReceiver();
        receiver.onReceive(app, new Intent()); // no favourites: answered at once, the next regular check is set
        for (int expected : new int[]{1, 2, 4, 8, 16, 32, 64, 80, 80}) {
            receiver.onFailure("Fehler", false);
            assertEquals(expected, minutesToNextCheck());
        }
        receiver.onSuccess(new selrilix.android.sparpionierbase.ads.OfferAvailability(List.of(), List.of()), false);
        receiver.onFailure("Fehler", false);
        assertEquals(1, minutesToNextCheck());
    }
}
