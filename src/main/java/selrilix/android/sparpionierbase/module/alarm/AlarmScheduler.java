/*
 * Base class that keeps one alarm per subclass, aimed at that subclass's receiver class and
 * request code. Subclasses supply isEnabled and nextTriggerTime, and schedule combines them: an
 * enabled scheduler with a time gets a one-shot RTC alarm, and any other case that reaches the
 * alarm manager cancels the pending broadcast. The constructor loads the shared settings cache
 * before any subclass query reads it. Receivers use notificationChannel to get the channel id for
 * their notifications.
 */
package selrilix.android.sparpionierbase.module.alarm;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import java.util.Calendar;

/**
 * Schedules or cancels an alarm that triggers the given receiver.
 */
public abstract class AlarmScheduler {
	protected ContextCache settings;
	
	private Class<?> receiverClass;
	private int requestCode;
	
	protected AlarmScheduler (
			ContextCache settings,
			Class<?> receiverClass,
			int requestCode) {
		super();
		
		this.settings = settings;
		// Loaded here so that later isEnabled and nextTriggerTime calls read stored values; the
		// same cache object may be changed by the caller afterwards.
		this.settings.load(AppUtils.getAppContext());
		this.receiverClass = receiverClass;
		this.requestCode= requestCode;
	}

	public int getRequestCode() {
		return requestCode;
	}
	
    public void schedule (Context context, boolean asUserRequested) {
    	boolean enabled = isEnabled();
    	// A user request while disabled leaves the alarm manager untouched; a call with
    	// asUserRequested false always reaches the set-or-cancel step.
    	boolean doSchedule = enabled
    			|| !asUserRequested;
    	if (!asUserRequested) {
			AppLog.info (this, "eine Benachr. wurde deaktiviert.");
		}
		if (doSchedule) {
	    	Intent timeAlarmIntent = new Intent(context.getApplicationContext(), this.receiverClass);
	    	// The same receiver class and request code give an equal PendingIntent, so set
	    	// replaces an earlier alarm and cancel finds it.
	    	PendingIntent timeAlarmPendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), requestCode, timeAlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		    
	        final AlarmManager timeoutAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        if (enabled) {
		        Calendar nextTrigger = nextTriggerTime();
		        if (nextTrigger != null) {
			        // RTC uses wall-clock time and does not wake the device; the alarm is
			        // delivered at the next wake-up after the time passes.
			        timeoutAlarmManager.set(AlarmManager.RTC, nextTrigger.getTimeInMillis(), timeAlarmPendingIntent);
		        } else {
		    		timeoutAlarmManager.cancel(timeAlarmPendingIntent);
		        }
	        } else {
	        	timeoutAlarmManager.cancel(timeAlarmPendingIntent);
	        }
        }
	}

	/**
	 * From API 26 on a notification needs a channel; all reminders share this one.
	 */
	public static String notificationChannel(Context context) {
		// Creating a channel with an id that already exists does not duplicate it, so calling this
		// before every notification is harmless.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel("reminders", context.getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
		}
		return "reminders";
	}

	protected abstract Calendar nextTriggerTime();
	protected abstract boolean isEnabled();
}
