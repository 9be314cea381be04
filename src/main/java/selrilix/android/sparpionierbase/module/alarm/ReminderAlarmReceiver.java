/*
 * Re-arms the offer, shopping-list and use-app alarms from the stored options each time a
 * broadcast arrives. A pending clearing step, mode 0, is first reset to 1, so the offer reminder
 * is planned for its next day rather than six hours on.
 */
package selrilix.android.sparpionierbase.module.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import selrilix.android.sparpionierbase.cache.ContextCache;

public class ReminderAlarmReceiver extends BroadcastReceiver {
	/**
	 * This cache is loaded in rescheduleAll and passed to all three schedulers, so they share one
	 * loaded state.
	 */
	protected ContextCache settings = new ContextCache("Options");
	
	@Override
	public void onReceive(Context context, Intent intent) {
		rescheduleAll(context);
	}
	
	protected void rescheduleAll(Context context) {
		settings.load(context);
		if (settings.get("NotificationReminderMode", Integer.class, 1) == 0) {
			settings.put("NotificationReminderMode", 1);
			settings.save();
		}
		
		NotificationAlarm notificationAlarm = new NotificationAlarm(settings);
		notificationAlarm.scheduleNow(context);

		ShoppingListAlarm shoppingListAlarm = new ShoppingListAlarm(settings);
		shoppingListAlarm.scheduleNow(context);

		// Nothing else arms the use-app reminder for the first time; each start or reboot moves it
		// 14 days on.
		new UseAppAlarm(settings).scheduleNow(context);
	}
}
