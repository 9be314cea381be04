package selrilix.android.sparpionierbase.main;

import selrilix.android.sparpionierbase.R;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.module.alarm.NotificationAlarm;
import selrilix.android.sparpionierbase.module.alarm.ShoppingListAlarm;

/**
 * Einstellungen der App (Datei "Options"): Erinnerungen und Abgleich der Einkaufsliste. Die
 * Erinnerungen sind gespeichert als "dontRemind..." (true = aus).
 */
public class OptionsActivity2 extends AppCompatActivity {

	/** Erinnerung am Montag ist ohne Einstellung an. */
	public static boolean freeEdition = true;
	/** Erinnerung am Donnerstag ist ohne Einstellung an. */
	public static boolean enabledByDefault = true;
	/** Erinnerung am Sonntag ist ohne Einstellung an. */
	public static boolean paidEdition = true;
	/** Erinnerung an die Einkaufsliste ist ohne Einstellung an. */
	public static boolean enabledByDefaultSL = true;

	/**
	 * Uses the same file "Options" that AppUtils.getOptions reads.
	 */
	protected ContextCache options = new ContextCache("Options");
	protected LinearLayout optionsList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		ToolbarNavigator.create(this).setTitle(getString(R.string.text_menu_options));
		// This must load before the switches below read their stored values.
		options.load(this);
		optionsList = (LinearLayout) findViewById(R.id.options_list);

		// Each switch is checked when its stored "dontRemind..." flag is false. With no stored
		// value it follows the default passed in.
		addReminderOption(R.string.options_remind_monday, "dontRemind", freeEdition);
		addReminderOption(R.string.options_remind_thursday, "dontRemindThu", enabledByDefault);
		addReminderOption(R.string.options_remind_sunday, "dontRemindSunday", paidEdition);
		addReminderOption(R.string.options_remind_shoppinglist, "dontRemindSL", enabledByDefaultSL);

		CheckBox sync = addOption(R.string.options_sync_shoppinglist, AppUtils.isSlSyncChecked());
		sync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				if (checked) {
					// Sync needs a Google account. If there is none, the box is unchecked again.
					Account[] accounts = AccountManager.get(OptionsActivity2.this).getAccountsByType("com.google");
					if (accounts.length == 0) {
						// This calls the listener again with false, which clears the account and
						// stores false.
						button.setChecked(false);
						return;
					}
					// The first account found is used. The user is not asked to choose.
					AppUtils.setGoogleAccount(accounts[0].name);
				} else {
					AppUtils.clearGoogleAccount();
				}
				AppUtils.setSlSyncChecked(checked);
			}
		});
	}

	protected CheckBox addOption(int textRes, boolean checked) {
		CheckBox box = new CheckBox(this);
		box.setText(textRes);
		box.setChecked(checked);
		optionsList.addView(box);
		return box;
	}

	/**
	 * Ein Schalter ueber den Schluessel key (true = Erinnerung aus); danach werden die Erinnerungen
	 * neu geplant.
	 */
	protected CheckBox addReminderOption(int textRes, final String key, boolean enabledByDefault) {
		// The stored flag means "off", so the default and the read value are both inverted.
		// Example: enabledByDefault true becomes a stored default of false, and the box shows
		// checked.
		CheckBox box = addOption(textRes, !options.get(key, Boolean.class, !enabledByDefault));
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				// Stored inverted: checking the box writes false.
				options.put(key, !checked);
				options.save();
				rescheduleAlarms();
			}
		});
		return box;
	}

	protected void rescheduleAlarms() {
		// false: a reminder switched off is cancelled, not only left unplanned
		new NotificationAlarm(options).schedule(this, false);
		new ShoppingListAlarm(options).schedule(this, false);
	}
}
