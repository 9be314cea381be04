/*
 * Posts the shopping-list reminder when its alarm fires, then plans the next one. A tap opens the
 * start activity with extras for tab 4 and clearTop. The notification id is request code 1, so
 * each new post replaces the previous one.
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

public class ShoppingListTimeAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Not loaded here; the ShoppingListAlarm constructor loads it from the app context.
		ContextCache browseState = new ContextCache("Options");
		
		// The trigger time is 9:00 or later, so when scheduleNow runs at the end the cutoff in
		// findNextOfferExpiry is tomorrow, and the offer date just reported is not chosen again.
		ShoppingListAlarm alarm = new ShoppingListAlarm(browseState);
		
		// Notification Bar
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    
		Intent shopListIntent = new Intent();
		shopListIntent.setComponent(AppUtils.getNavigator().getComponent(ProductInfo.LaunchTarget.START_ACTIVITY));

		shopListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Standard Startverhalten + sicherstellen dass sich höchstens eine Activity dieser Klasse im Stack befindet
		shopListIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // Standard Verhalten
		shopListIntent.putExtra("tab", 4);
		shopListIntent.putExtra("clearTop", true);
		// FLAG_UPDATE_CURRENT puts the current extras into an existing PendingIntent that has the
		// same request code.
		PendingIntent notificationIntent = PendingIntent.getActivity(context, alarm.getRequestCode(), shopListIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		    .setContentTitle(context.getText(R.string.shoppingList_notifivation))
		    .setContentText(context.getText(R.string.shoppingList_notifivation_nachricht))
		    .setTicker(context.getText(R.string.shoppingList_notifivation_bar))
		    .setSmallIcon(R.drawable.favicon_sp)
		    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
		                    R.drawable.favicon_sp_gross))
		    .setChannelId(AlarmScheduler.notificationChannel(context))
		    .setContentIntent(notificationIntent);

		Notification notification = builder.build();
		    
		// This replaces the builder's flags with auto-cancel only.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		 
		// Send notification details. 
		manager.notify(alarm.getRequestCode(), notification);

	    // plane naechste:
		alarm.scheduleNow(context);
	}
}
