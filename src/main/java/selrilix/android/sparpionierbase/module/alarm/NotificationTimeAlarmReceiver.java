/*
 * Handles the offer reminder alarm, which alternates between two steps kept in
 * NotificationReminderMode. In mode 1 it posts the reminder and chooses texts by the most recent
 * Monday, Thursday or Sunday, then stores mode 0. In mode 0 it removes the notification posted
 * under the same id and stores mode 1. NotificationAlarm shares the same cache, so the scheduling
 * at the end reads the new mode. After posting, the next alarm is six hours later, and after
 * clearing it falls on the next reminder day.
 */
package selrilix.android.sparpionierbase.module.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.ProductInfo;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import java.util.Calendar;

public class NotificationTimeAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		ContextCache browseState = new ContextCache("Options");
		browseState.load(context);
		
		// The constructor loads the cache again from the app context.
		NotificationAlarm notificationAlarm = new NotificationAlarm(browseState);
		
		int nextAction = browseState.get("NotificationReminderMode", Integer.class, 1);
		
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    
		switch (nextAction) {
			case 0:
		 		// The id is the request code, 0, which is the same id that notify uses below, so
		 		// this removes the posted reminder.
		 		manager.cancel(notificationAlarm.getRequestCode()); // Clear old message
		 		browseState.put("NotificationReminderMode", 1);
				break;
			case 1:
				Intent mainPageIntent = new Intent();
				mainPageIntent.setComponent(AppUtils.getNavigator().getComponent(ProductInfo.LaunchTarget.START_ACTIVITY));
				mainPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Standard Startverhalten + sicherstellen dass sich höchstens eine Activity dieser Klasse im Stack befindet
				mainPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Standard Verhalten
				// This activity PendingIntent is separate from the broadcast one, even though both
				// use request code 0.
				PendingIntent notificationIntent = PendingIntent.getActivity(context, notificationAlarm.getRequestCode(), mainPageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				Calendar startOfWeek = Calendar.getInstance();
				int dow = startOfWeek.get(Calendar.DAY_OF_WEEK);
				// Each offset is how many days back the last Monday, Thursday or Sunday was.
				// Calendar.SUNDAY is 1, MONDAY 2 and THURSDAY 5. On a Wednesday (4) the offsets
				// are Monday 2, Thursday 6 and Sunday 3, and the minimum leads back to Monday. On
				// a Saturday (7) they are 5, 2 and 6, which gives Thursday.
				int dowMonday = dow - Calendar.MONDAY;
				if (dowMonday < 0) dowMonday += 7;
				int dowThursday = dow - Calendar.THURSDAY;
				if (dowThursday < 0) dowThursday += 7;
				int dowSunday = dow - Calendar.SUNDAY;
				if (dowSunday < 0) dowSunday += 7;
				int min = Math.min(dowSunday, Math.min(dowMonday, dowThursday));
				// Stepping back by the smallest offset always lands on Monday, Thursday or Sunday;
				// the default branch below exists only so that the variables are definitely
				// assigned.
				startOfWeek.add(Calendar.DAY_OF_WEEK, -min);
				
				// smallIconResourceId holds a string resource, which is used as the ticker text.
				int iconResourceId, smallIconResourceId, textResourceId, title;
				switch (startOfWeek.get(Calendar.DAY_OF_WEEK)) {
			    case Calendar.MONDAY:
			    	iconResourceId = R.drawable.favicon_sp;
			      	smallIconResourceId = R.string.notification_bar;
			      	title = R.string.notification_von;
			      	textResourceId = R.string.notification_nachricht;
			      	break;
			    case Calendar.THURSDAY:
			    	iconResourceId = R.drawable.favicon_sp;
			      	smallIconResourceId = R.string.notification_bar_do;
			      	title = R.string.notification_von_do;
			      	textResourceId = R.string.notification_nachricht_do;
			      	break;
			    case Calendar.SUNDAY:
			    	iconResourceId = R.drawable.favicon_sp;
			      	smallIconResourceId = R.string.notification_bar_sonntag;
			    	title = R.string.notification_von_sonntag;
			      	textResourceId = R.string.notification_nachricht_sonntag;
			      	break;
			    default:
			    	iconResourceId = Integer.MIN_VALUE;
			    	smallIconResourceId = Integer.MIN_VALUE;
			    	title = Integer.MIN_VALUE;
			    	textResourceId = Integer.MIN_VALUE;
			    	break;
				}
				
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setContentTitle(context.getText(title))
					.setContentText(context.getText(textResourceId))
					.setTicker(context.getText(smallIconResourceId))
					.setSmallIcon(iconResourceId)
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
		                    R.drawable.favicon_sp_gross))
					.setChannelId(AlarmScheduler.notificationChannel(context))
					.setContentIntent(notificationIntent);

				Notification notification = builder.build();
		    
				// This assignment replaces all flags the builder set, so the notification carries
				// only auto-cancel and is dismissed when tapped.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				
			    // Send notification details. 
			    manager.notify(notificationAlarm.getRequestCode(), notification);

				// The next alarm becomes the clearing step.
				browseState.put("NotificationReminderMode", 0);
				break;
		}
		// The cache is saved before scheduleNow so that the stored mode matches what
		// nextTriggerTime reads.
		browseState.save();

	    // plane naechste:
		notificationAlarm.scheduleNow(context);
	}
}
