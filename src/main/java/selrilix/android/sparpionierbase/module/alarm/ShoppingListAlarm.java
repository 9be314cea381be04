/*
 * Reminder for the shopping list's offer entries. It looks for the earliest offer date on or after
 * a cutoff, which is today before 9:00 and tomorrow from 9:00. The alarm is set for that date at
 * 9:00 plus up to 119 minutes. With no such offer, nextTriggerTime returns null and the base class
 * cancels the alarm. Request code 1 ties it to ShoppingListTimeAlarmReceiver.
 */
package selrilix.android.sparpionierbase.module.alarm;

import android.content.Context;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.OptionsActivity2;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.shoppinglist.OfferEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ShoppingListAlarm extends AlarmScheduler {

    public ShoppingListAlarm(ContextCache settings) {
        super(settings, ShoppingListTimeAlarmReceiver.class, 1);
    }

    private static Date findNextOfferExpiry() {
        Date result = null;
        Date today = AppUtils.getStartOfToday();
        // From 9:00, when the trigger window for today has begun, an offer dated today no longer
        // counts.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 9) {
            // 86,400,000 ms fits in an int, so the sum stays exact.
            today.setTime(today.getTime() + 24 * 60 * 60 * 1000);
        }

        List<OfferEntry> entries = ShoppingListStore.getInstance().getShoppingList();
        for (OfferEntry entry : entries) {
            if (entry.getKind().equals(OfferEntry.EntryKind.OFFER)) {
                // Only offers dated on or after the cutoff are considered; the earliest date wins,
                // and among ties the first one found is kept.
                if (!entry.getDate().before(today)) {
                    if ((result == null) || entry.getDate().before(result)) {
                        result = entry.getDate();
                    }
                }
            }
        }

        return result;
    }

    protected boolean isEnabled() {
        // Inverted setting; the reminder is on by default when enabledByDefaultSL is true.
        return !settings.get("dontRemindSL", Boolean.class, !OptionsActivity2.enabledByDefaultSL);
    }

    protected Calendar nextTriggerTime() {
        Calendar result = null;
        Date triggerTime = findNextOfferExpiry();
        if (triggerTime != null) {
            result = Calendar.getInstance();
            result.setTime (triggerTime);
            result.set(Calendar.HOUR_OF_DAY, 9);
            result.set(Calendar.MINUTE, 0);
            // A random 0 to 119 minutes gives a trigger between 9:00 and 10:59 on the offer date.
            result.add(Calendar.MINUTE, (int) (Math.random() * 120.0));
        }
        AppLog.info (this, "nächste mögl. Angebote-laufen-ab-Benachr.: " + (result == null ? "keine" : DateFormat.getInstance().format (result.getTime())));
        return result;
    }

    @Override
    public void schedule(Context context, boolean asUserRequested) {
        super.schedule(context, asUserRequested);
    }

    public void scheduleNow(Context context) {
        this.schedule(context, true);
    }
}
