/*
 * Adds the favourites notification checkbox to the base options screen. Each change stores the
 * value at once and reschedules the alarms, including the favourites alarm.
 */
package selrilix.android.sparpionierpro.main;

import selrilix.android.sparpionierpro.R;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import selrilix.android.sparpionierbase.main.OptionsActivity2;
import selrilix.android.sparpionierpro.module.alarm.FavouritesAlarmScheduler;

/**
 * Einstellungen der Pro-Version: dazu die Benachrichtigung ueber Angebote der Favoriten.
 */
public class OptionsActivity extends OptionsActivity2 {

	/**
	 * Used when no value has been stored, so notifications start switched on.
	 */
	public static final Boolean DEFAULT_FAVOURITES_NOTIFICATION = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CheckBox favourites = addOption(R.string.options_favourites_notification,
				options.get("favouritesNotification", Boolean.class, DEFAULT_FAVOURITES_NOTIFICATION));
		favourites.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				options.put("favouritesNotification", checked);
				// Saved before rescheduling, and the scheduler is built on this same options
				// object.
				options.save();
				rescheduleAlarms();
			}
		});
	}

	@Override
	protected void rescheduleAlarms() {
		// The base alarms are rescheduled first, then the favourites alarm.
		super.rescheduleAlarms();
		new FavouritesAlarmScheduler(options).schedule(this, false);
	}
}
