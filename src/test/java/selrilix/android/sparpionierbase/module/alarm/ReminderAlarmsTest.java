/*
 * Checks the reminder alarms the app arms in AlarmManager, seen through Robolectric's
 * ShadowAlarmManager, after boot broadcasts, receiver intents, option changes and items added to
 * the list. now() shifts the default time zone so that the real clock reads as a chosen weekday
 * and hour, which lets weekday rules be tested without faking the clock; tearDown restores the
 * zone. alarmFor finds an alarm by the receiver class in its PendingIntent, and fire() runs it and
 * drains the main looper so that the receiver's posting and rescheduling are done before anything
 * is asserted. The shopping list store singleton is reset before each test.
 */
package selrilix.android.sparpionierbase.module.alarm;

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
import android.view.ViewGroup;
import android.widget.CheckBox;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.OfferBase;
import selrilix.android.sparpionierbase.shoppinglist.OfferEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;
import selrilix.android.sparpionierpro.main.OptionsActivity;
import selrilix.android.sparpionierpro.module.alarm.FavouritesTimeAlarmReceiver;

/** The reminders: armed where the app arms them, fired through the manifest's receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlarmsTest {

    private Application app;
    /**
     * Shadow view of the app's AlarmManager, used to list, find and fire the scheduled alarms.
     */
    private ShadowAlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        notifications = app.getSystemService(NotificationManager.class);
        // The store is a process-wide singleton; each test runs in a fresh application.
        Field store = ShoppingListStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    @After
    public void tearDown() {
        // Passing null restores the JVM's own default zone, undoing any now() call the test made.
        TimeZone.setDefault(null);
    }

    /** Picks the device's zone so that it is now the given weekday and hour (minutes as they are). */
    private static void now(int weekday, int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Offset in hours = days ahead × 24 + hour − UTC hour. For example, from UTC Tuesday (3)
        // 14:00 to Sunday (1) 19:00 gives (1 − 3 + 7) % 7 = 5 days, so 120 + 19 − 14 = 125 hours,
        // and Tuesday 14:00 + 125 h is Sunday 19:00; the offset ranges from −23 h to +167 h.
        TimeZone.setDefault(new SimpleTimeZone(((weekday - utc.get(Calendar.DAY_OF_WEEK) + 7) % 7 * 24
                + hour - utc.get(Calendar.HOUR_OF_DAY)) * 3600000, "Test"));
    }

    /**
     * The trigger must fall on the given weekday in the current zone and lie strictly between now
     * and four days ahead, which rules out the same weekday a week later.
     */
    private void assertPlannedOn(Class<?> receiver, int weekday) {
        Calendar at = at(alarmFor(receiver));
        assertEquals(weekday, at.get(Calendar.DAY_OF_WEEK));
        long ahead = at.getTimeInMillis() - System.currentTimeMillis();
        assertTrue(ahead > 0 && ahead < 4 * 24 * 3600000L);
    }

    private ScheduledAlarm alarmFor(Class<?> receiver) {
        // Keeps the last alarm whose intent targets the receiver and returns null when there is
        // none, which the tests use to assert that an alarm was cancelled.
        ScheduledAlarm found = null;
        for (ScheduledAlarm a : alarms.getScheduledAlarms())
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) found = a;
        return found;
    }

    private void fire(ScheduledAlarm alarm) {
        alarms.fireAlarm(alarm);
        // Idling the main looper runs the receiver's work before control returns to the test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Calendar at(ScheduledAlarm alarm) {
        // The calendar uses the default zone, so its weekday and hour fields follow whatever now()
        // set.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(alarm.getTriggerAtMs());
        return c;
    }

    private String title(int id) {
        // Fails if no notification with that id is posted, and checks that it uses the channel
        // AlarmScheduler.notificationChannel returns before reading its title.
        Notification n = shadowOf(notifications).getNotification(id);
        assertNotNull(n);
        assertEquals(AlarmScheduler.notificationChannel(app), n.getChannelId());
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void afterRebootTheWeeklyReminderPostsAndThenClearsItsNotification() {
        // A boot broadcast re-arms the weekly, favourites and use-app alarms through the
        // manifest's receivers.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        ScheduledAlarm weekly = alarmFor(NotificationTimeAlarmReceiver.class);
        // The weekly reminder falls on Monday, Thursday or Sunday, and the favourites reminder on
        // Monday or Thursday, depending on today.
        assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.THURSDAY, Calendar.SUNDAY).contains(at(weekly).get(Calendar.DAY_OF_WEEK)));
        ScheduledAlarm favourites = alarmFor(FavouritesTimeAlarmReceiver.class);
        assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.THURSDAY).contains(at(favourites).get(Calendar.DAY_OF_WEEK)));
        assertNotNull(alarmFor(UseAppTimeAlarmReceiver.class));

        // Firing the weekly alarm posts notification 0 and replaces the alarm with one for the
        // same receiver, rounded to about six hours ahead.
        fire(weekly);
        assertTrue(Arrays.asList(app.getString(R.string.notification_von), app.getString(R.string.notification_von_do),
                app.getString(R.string.notification_von_sonntag)).contains(title(0)));
        ScheduledAlarm clear = alarmFor(NotificationTimeAlarmReceiver.class);
        long hours = Math.round((clear.getTriggerAtMs() - System.currentTimeMillis()) / 3600000.0);
        assertEquals(6, hours);

        // The six-hour alarm removes notification 0 and plans the next weekly reminder on one of
        // the three days again.
        fire(clear);
        assertNull(shadowOf(notifications).getNotification(0));
        assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.THURSDAY, Calendar.SUNDAY)
                .contains(at(alarmFor(NotificationTimeAlarmReceiver.class)).get(Calendar.DAY_OF_WEEK)));
    }

    @Test
    public void sundayEveningsReminderIsFollowedByMondays() {
        now(Calendar.SUNDAY, 19);
        app.sendBroadcast(new Intent(app, NotificationTimeAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // At Sunday 19:00 the receiver posts the Sunday title.
        assertEquals(app.getString(R.string.notification_von_sonntag), title(0));

        now(Calendar.MONDAY, 1); // six hours on, the reminder is cleared and the next one planned
        fire(alarmFor(NotificationTimeAlarmReceiver.class));
        // Fired at Monday 01:00, the clearing alarm must plan the next reminder for that same
        // Monday, less than four days away.
        assertPlannedOn(NotificationTimeAlarmReceiver.class, Calendar.MONDAY);
    }

    @Test
    public void aReArmOnMondayPlansThatDayBeforeNineAndThursdayAfter() {
        // At Monday 08:00, before nine, both alarms land on Monday; at 10:00 the same re-arm moves
        // them to Thursday.
        now(Calendar.MONDAY, 8);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertPlannedOn(NotificationTimeAlarmReceiver.class, Calendar.MONDAY);
        assertPlannedOn(FavouritesTimeAlarmReceiver.class, Calendar.MONDAY);

        now(Calendar.MONDAY, 10);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertPlannedOn(NotificationTimeAlarmReceiver.class, Calendar.THURSDAY);
        assertPlannedOn(FavouritesTimeAlarmReceiver.class, Calendar.THURSDAY);
    }

    private static Calendar inThreeDays() {
        // Three days on in the default zone, far enough ahead that the reminder day is still in
        // the future.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        return day;
    }

    private static void addOfferEndingOn(Calendar day) {
        // The end date goes into the entry as dd.MM.yyyy; adding the item is by itself enough to
        // arm the shopping-list alarm.
        String date = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(day.getTime());
        ShoppingListStore.getInstance().addItem(new OfferEntry("Kaffee-Test", "Kaffee", "Frischemarkt", "Röstkaffee", "500 g", "", date, "", "",
                OfferBase.RatingLevel.GOOD, 1.5, 1));
    }

    private static void switchOff(ViewGroup options, int textRes) {
        for (int i = 0; i < options.getChildCount(); i++) {
            // Every child of the options list is cast to CheckBox, so any other view type there
            // throws; unchecking runs the box's change listener, which is what cancels the alarms
            // below.
            CheckBox box = (CheckBox) options.getChildAt(i);
            if (box.getText().toString().equals(options.getContext().getString(textRes))) box.setChecked(false);
        }
    }

    @Test
    public void anOfferOnTheListIsRemindedOnItsDayAndOpensTheShoppingList() {
        Calendar day = inThreeDays();
        ShoppingListStore store = ShoppingListStore.getInstance();
        addOfferEndingOn(day);
        try {
            ScheduledAlarm alarm = alarmFor(ShoppingListTimeAlarmReceiver.class);
            // The alarm falls on the offer's end day, at 9 or 10 o'clock.
            assertEquals(day.get(Calendar.DAY_OF_YEAR), at(alarm).get(Calendar.DAY_OF_YEAR));
            assertTrue(at(alarm).get(Calendar.HOUR_OF_DAY) == 9 || at(alarm).get(Calendar.HOUR_OF_DAY) == 10);

            fire(alarm);
            // The reminder is notification 1, its content intent carries tab 4, and a further
            // shopping-list alarm is armed afterwards.
            assertEquals(app.getString(R.string.shoppingList_notifivation), title(1));
            Intent open = shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent();
            assertEquals(4, open.getIntExtra("tab", 0));
            assertNotNull(alarmFor(ShoppingListTimeAlarmReceiver.class));
        } finally {
            // Removes the test offer even when an assertion fails.
            store.removeOffer("Kaffee-Test");
        }
    }

    @Test
    public void remindersSwitchedOffInTheOptionsAreCancelledAndStayOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(alarmFor(NotificationTimeAlarmReceiver.class));
        assertNotNull(alarmFor(FavouritesTimeAlarmReceiver.class));

        ViewGroup options = Robolectric.buildActivity(OptionsActivity.class).setup().get().findViewById(R.id.options_list);
        switchOff(options, R.string.options_remind_monday);
        switchOff(options, R.string.options_remind_thursday);
        // With Monday and Thursday off the weekly alarm remains; it is cancelled only once Sunday
        // is switched off too.
        assertNotNull(alarmFor(NotificationTimeAlarmReceiver.class));
        switchOff(options, R.string.options_remind_sunday);
        assertNull(alarmFor(NotificationTimeAlarmReceiver.class));
        switchOff(options, R.string.options_favourites_notification);
        assertNull(alarmFor(FavouritesTimeAlarmReceiver.class));

        switchOff(options, R.string.options_remind_shoppinglist);
        addOfferEndingOn(inThreeDays());
        try {
            // With the shopping-list option off, adding an offer arms no alarm at all.
            assertNull(alarmFor(ShoppingListTimeAlarmReceiver.class));
        } finally {
            ShoppingListStore.getInstance().removeOffer("Kaffee-Test");
        }
    }

    @Test
    public void theUseAppReminderPostsAndComesBackInTwoWeeksAtFivePm() {
        // Sending the receiver's intent directly runs it once, without any alarm being fired.
        app.sendBroadcast(new Intent(app, UseAppTimeAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.useapp_notification), title(3));
        Calendar next = at(alarmFor(UseAppTimeAlarmReceiver.class));
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, 14);
        // Notification 3 is posted, and the next alarm is 14 days later, at 17:00.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        assertEquals(17, next.get(Calendar.HOUR_OF_DAY));
    }
}
