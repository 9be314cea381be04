/*
 * After a reboot it reschedules the base reminder alarms and then the favourites alarm, loading
 * settings first so the scheduler reads current values.
 */
package selrilix.android.sparpionierpro.module.alarm;

import android.content.Context;
import android.content.Intent;

import selrilix.android.sparpionierbase.module.alarm.ReminderAlarmReceiver;

public class RebootReceiver extends ReminderAlarmReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        rescheduleAll(context);
    }

    @Override
    protected void rescheduleAll(Context context) {
        super.rescheduleAll(context);

        settings.load(context);
        FavouritesAlarmScheduler scheduler = new FavouritesAlarmScheduler(settings);
        scheduler.schedule(context);
    }
}
