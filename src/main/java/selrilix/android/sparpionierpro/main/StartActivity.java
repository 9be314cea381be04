package selrilix.android.sparpionierpro.main;

import android.content.Intent;

import selrilix.android.sparpionierbase.ads.ResponseFlags;
import selrilix.android.sparpionierbase.main.StartActivityBase;
import selrilix.android.sparpionierpro.billing.InAppPurchaseActivity;
import selrilix.android.sparpionierpro.module.alarm.RebootReceiver;

/**
 * Start der Pro-Version: die Kette der StartActivityBase, mit der Pruefung des Pro-Zugangs.
 */
public class StartActivity extends StartActivityBase {

	/**
	 * Zum Schluss werden alle Erinnerungen (auch die der Favoriten) eingeplant.
	 */
	@Override
	protected void runWhenReady(Runnable r) {
		// The broadcast is asynchronous; r runs at once without waiting for the receiver.
		sendBroadcast(new Intent(this, RebootReceiver.class));
		r.run();
	}

	/**
	 * Nur mit aktivem Pro-Zugang geht der Start weiter. Sonst oeffnet sich der Kaufbildschirm im
	 * Ablauf-Modus; wird er ohne Kauf verlassen, schliesst sich die App.
	 */
	@Override
	protected void runWithSession(Runnable r, ResponseFlags response) {
		if (response.isMoreAvailable()) {
			r.run();
		} else {
			// finish() follows either way, so the start screen never stays behind the purchase
			// screen.
			InAppPurchaseActivity.redirectIfExpired();
			finish();
		}
	}

	/**
	 * Die Nutzungsbedingungen erscheinen, solange die aktuelle Fassung nicht angenommen ist.
	 */
	@Override
	protected boolean handleModuleResult(Integer acceptedVersion, Integer currentVersion, boolean accepted) {
		// Shown if never accepted or if an older version was accepted; when no current version is
		// known, any accepted version counts.
		return !accepted || acceptedVersion == null || (currentVersion != null && acceptedVersion < currentVersion);
	}

	@Override
	protected Intent createLaunchIntent() {
		return new Intent(this, MainActivity.class);
	}
}
