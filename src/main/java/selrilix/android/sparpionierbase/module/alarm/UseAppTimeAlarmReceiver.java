/*
 * Posts the use-app reminder when its alarm fires, then re-arms it through UseAppAlarm for 14 days
 * later. As long as nothing else reschedules it, the reminder repeats every two weeks. The
 * notification id is request code 3, so a new post replaces an old one.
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

public class UseAppTimeAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Not loaded here; the UseAppAlarm constructor loads it from the app context.
		ContextCache browseState = new ContextCache("Options");
		
		UseAppAlarm alarm = new UseAppAlarm(browseState);
		
		// Notification Bar
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    
		// This opens the start activity without extras. NEW_TASK is needed because the intent
		// starts an activity from outside an activity context.
		Intent shopListIntent = new Intent().setComponent(
				AppUtils.getNavigator().getComponent(ProductInfo.LaunchTarget.START_ACTIVITY))
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 3 differs from the 0 and 1 used by the other reminders, so their activity
		// PendingIntents do not overwrite each other.
		PendingIntent notificationIntent = PendingIntent.getActivity(context, alarm.getRequestCode(), shopListIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
	    	.setContentTitle(context.getText(R.string.useapp_notification))
	    	.setContentText(context.getText(R.string.useapp_notification_nachricht))
		    .setTicker(context.getText(R.string.useapp_notification_bar))
	    	.setSmallIcon(R.drawable.favicon_sp)
	    	.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
	    			R.drawable.favicon_sp_gross))
	    	.setChannelId(AlarmScheduler.notificationChannel(context))
	    	.setContentIntent(notificationIntent);

		Notification notification = builder.build();
		    
		// This replaces the builder's flags with auto-cancel only, so tapping dismisses the
		// notification.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		 
		// Send notification details. 
		manager.notify(alarm.getRequestCode(), notification);

	    // plane naechste:
		alarm.scheduleNow(context);
	}
}
