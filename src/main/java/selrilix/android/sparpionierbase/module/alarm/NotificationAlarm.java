/*
 * Offer reminder for Monday and Thursday mornings and Sunday evening, each day switched by its own
 * inverted setting with an edition-dependent default. nextTriggerTime follows
 * NotificationReminderMode. Mode 1 picks the nearest enabled day and a random time in that day's
 * window. Mode 0 is stored by the receiver after it posts and gives a follow-up alarm six hours
 * later. Request code 0 ties the alarm to NotificationTimeAlarmReceiver.
 */
package selrilix.android.sparpionierbase.module.alarm;

import android.content.Context;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.OptionsActivity2;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * Notification about new offers on Monday, Thursday and Sunday
 */
public class NotificationAlarm extends AlarmScheduler {
    public NotificationAlarm(ContextCache browseState) {
        super(browseState, NotificationTimeAlarmReceiver.class, 0);
    }

    protected Boolean enabledMonday() {
        // The setting stores "don't remind", so Monday is on by default exactly when freeEdition
        // is true; the Thursday and Sunday getters follow the same pattern.
        return !settings.get("dontRemind", Boolean.class, !OptionsActivity2.freeEdition);
    }

    protected Boolean enabledThursday() {
        return !settings.get("dontRemindThu", Boolean.class, !OptionsActivity2.enabledByDefault);
    }

    protected Boolean enabledSunday() {
        return !settings.get("dontRemindSunday", Boolean.class, !OptionsActivity2.paidEdition);
    }

    protected boolean isEnabled() {
        return enabledMonday() || enabledThursday() || enabledSunday();
    }

    protected Calendar nextTriggerTime() {
        Calendar result = Calendar.getInstance();

        if (settings == null) {
            return null;
        }

        int mode = settings.get("NotificationReminderMode", Integer.class, 1);
        switch (mode) {
            case 1:
                List<Integer> daysUntil = new ArrayList<Integer>();
                if (enabledMonday()) {
                    daysUntil.add(AppUtils.daysUntilWeekday(Calendar.MONDAY, 9));
                }
                if (enabledThursday()) {
                    daysUntil.add(AppUtils.daysUntilWeekday(Calendar.THURSDAY, 9));
                }
                if (enabledSunday()) {
                    daysUntil.add(AppUtils.daysUntilWeekday(Calendar.SUNDAY, 18));
                }
                // Sorted ascending so that index 0 is the nearest enabled day; with no day enabled
                // the list is empty and get(0) would throw, which isEnabled guards through
                // schedule.
                Collections.sort(daysUntil);
                long resultTime = result.getTimeInMillis();
                // The days are added to the current instant, so the clock time is still the
                // present one until it is reset below; for example, 3 days adds 259,200,000 ms.
                resultTime += daysUntil.get(0) * 24 * 60 * 60 * 1000l;
                result.setTimeInMillis(resultTime);
                double rand = Math.random();
                // The window is chosen from the resulting date's weekday: Sunday runs from 18:40
                // plus 0 to 154 minutes, so up to 21:14, and other days from 9:00 plus 0 to 299
                // minutes, so up to 13:59.
                if (result.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    result.set(Calendar.HOUR_OF_DAY, 18);
                    result.set(Calendar.MINUTE, 40);
                    result.add(Calendar.MINUTE, (int) (rand * 155.));
                } else {
                    result.set(Calendar.HOUR_OF_DAY, 9);
                    result.set(Calendar.MINUTE, 0);
                    result.add(Calendar.MINUTE, (int) (rand * 300.));
                }
                // The random second is 0 to 59; milliseconds keep their current value.
                result.set(Calendar.SECOND, (int) (Math.random() * 60.));
                AppLog.info(this, "notification on " + DateFormat.getInstance().format(result.getTime()));
                return result;
            case 0:
                // Follow-up step: the receiver fires again in six hours to clear the notification
                // and switch back to mode 1.
                result.add(Calendar.HOUR_OF_DAY, 6);
                return result;
            default:
                return result;
        }
    }

    @Override
    public void schedule(Context context, boolean asUserRequested) {
        super.schedule(context, asUserRequested);
    }

    /**
     * Passes asUserRequested true, so the alarm is armed only when isEnabled holds.
     */
    public void scheduleNow(Context context) {
        this.schedule(context, true);
    }
}
