/*
 * Scheduler for the favourites check that hands the base scheduler FavouritesTimeAlarmReceiver and
 * is enabled by the favouritesNotification setting, with a default from OptionsActivity.
 * nextTriggerTime returns either a one-time time given through setNextTime or the regular slot.
 */
package selrilix.android.sparpionierpro.module.alarm;

import android.content.Context;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.module.alarm.AlarmScheduler;
import selrilix.android.sparpionierpro.main.OptionsActivity;

import java.text.DateFormat;
import java.util.Calendar;

public class FavouritesAlarmScheduler extends AlarmScheduler {

    private Calendar nextTime;

    public FavouritesAlarmScheduler(ContextCache settingsHelper) {
        super(settingsHelper, FavouritesTimeAlarmReceiver.class, 2);
    }

    @Override
    protected Calendar nextTriggerTime() {
        Calendar result = Calendar.getInstance();
        if (nextTime == null) {
            // Regular slot: the nearer of the next Monday or Thursday as counted by
            // daysUntilWeekday, then 9:00 plus a random 0 to 119 minutes, e.g. between 9:00 and
            // 10:59.
            result.add(Calendar.DAY_OF_MONTH, Math.min(AppUtils.daysUntilWeekday(Calendar.MONDAY, 9), AppUtils.daysUntilWeekday(Calendar.THURSDAY, 9)));
            // Tageszeit auf 9:00 setzen
            result.set(Calendar.HOUR_OF_DAY, 9);
            result.set(Calendar.MINUTE, 0);
            // zufällige Verschiebung um bis zu zwei Stunden
            result.add(Calendar.MINUTE, (int) (Math.random() * 120));
        } else {
            // A time set through setNextTime is used once and then cleared, so the following call
            // falls back to the regular slot.
            result = nextTime;
            nextTime = null;
        }
        AppLog.info(this, "nächste mögl. Fav.-Benachr.: " + DateFormat.getInstance().format(result.getTime()));
        return result;
    }

    public void setNextTime(Calendar nextTime) {
        this.nextTime = nextTime;
    }

    public void schedule(Context context) {
        super.schedule(context, true);
    }

    @Override
    protected boolean isEnabled() {
        return this.settings.get("favouritesNotification", Boolean.class,
                OptionsActivity.DEFAULT_FAVOURITES_NOTIFICATION).booleanValue();
    }
}
