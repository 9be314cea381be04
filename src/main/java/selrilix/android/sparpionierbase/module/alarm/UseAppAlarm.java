/*
 * Use-app reminder that is always enabled and is set for 14 days ahead at 17 o'clock. Each
 * schedule call replaces the earlier alarm that has the same PendingIntent, so every call pushes
 * the reminder further back. Request code 3 ties it to UseAppTimeAlarmReceiver.
 */
package selrilix.android.sparpionierbase.module.alarm;

import android.content.Context;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.AppLog;

import java.text.DateFormat;
import java.util.Calendar;

public class UseAppAlarm extends AlarmScheduler {

    public UseAppAlarm(ContextCache settings) {
        super(settings, UseAppTimeAlarmReceiver.class, 3);
    }

    protected boolean isEnabled() {
        return true;
    }

    protected Calendar nextTriggerTime() {
        Calendar result = Calendar.getInstance();
        result. add(Calendar.DAY_OF_MONTH, 14);
        // Minute and second keep their current values; a call at 10:23:15 gives 17:23:15 fourteen
        // days later.
        result.set(Calendar.HOUR_OF_DAY, 17);
        AppLog.info (this, "nächste mögl. Benutze-App-Benachr.: " + (result == null ? "keine" : DateFormat.getInstance().format (result.getTime())));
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
