/*
 * Robolectric tests for two checkboxes of OptionsActivity. One schedules the favourites alarm
 * through FavouritesAlarmScheduler before opening the screen, unchecks the option, and checks both
 * the persisted ContextCache value and that no alarm aimed at FavouritesTimeAlarmReceiver remains.
 * The other adds a Google account and toggles the Drive sync option, reading the outcome from
 * AppUtils. Both find checkboxes by their label text through option and destroy their activity at
 * the end.
 */
package selrilix.android.sparpionierpro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.module.alarm.FavouritesAlarmScheduler;
import selrilix.android.sparpionierpro.module.alarm.FavouritesTimeAlarmReceiver;

/** The options screen the drawer opens: reminders and the Drive sync of the shopping list. */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

    /**
     * Every child of options_list is cast to CheckBox, so any other child type there throws
     * ClassCastException; when no label matches, the test fails with the searched label as
     * message.
     */
    private static CheckBox option(OptionsActivity options, int text) {
        LinearLayout list = (LinearLayout) options.findViewById(R.id.options_list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((CheckBox) list.getChildAt(i)).getText().toString().equals(options.getString(text)))
                return (CheckBox) list.getChildAt(i);
        throw new AssertionError(options.getString(text));
    }

    /**
     * True if any scheduled alarm's PendingIntent carries an intent aimed at
     * FavouritesTimeAlarmReceiver; alarms for other components are ignored.
     */
    private static boolean favouritesAlarmSet(AlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(FavouritesTimeAlarmReceiver.class.getName())) return true;
        return false;
    }

    @Test
    public void switchingOffTheFavouritesNotificationCancelsItsAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Scheduled before the activity opens, so the test starts with the alarm in place.
        new FavouritesAlarmScheduler(new ContextCache("Options")).schedule(app);
        assertTrue(favouritesAlarmSet(alarms));

        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class).setup();
        CheckBox favourites = option(controller.get(), R.string.options_favourites_notification);
        // The option starts checked.
        assertTrue(favourites.isChecked());
        favourites.performClick();

        // A fresh ContextCache of the same name, loaded from the app, shows what the click
        // persisted rather than any in-memory state.
        ContextCache stored = new ContextCache("Options");
        stored.load(app);
        // The value must be stored as FALSE, not merely absent, which would give null.
        assertEquals(Boolean.FALSE, stored.get("favouritesNotification", Boolean.class));
        assertFalse(favouritesAlarmSet(alarms));
        controller.pause().stop().destroy();
    }

    @Test
    public void driveSyncTakesTheGoogleAccount() {
        Application app = RuntimeEnvironment.getApplication();
        // Account type com.google, the type the sync option is expected to pick up.
        AccountManager.get(app).addAccountExplicitly(new Account("test@example.com", "com.google"), null, null);
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class).setup();
        CheckBox sync = option(controller.get(), R.string.options_sync_shoppinglist);
        // Sync starts unchecked.
        assertFalse(sync.isChecked());
        sync.performClick();
        assertTrue(AppUtils.isSlSyncChecked());
        assertEquals("test@example.com", AppUtils.getGoogleAccount());
        // A second click turns sync off again.
        sync.performClick();
        assertFalse(AppUtils.isSlSyncChecked());
        controller.pause().stop().destroy();
    }
}
