/*
 * Runs a callback once location access is usable, or after telling the user it is off.
 * runIfAvailable runs it only when the tracker reports location as enabled. checkGpsWithPrefs runs
 * it right away when no warning is wanted, the tracker's network check passes, or the dialog was
 * already seen. Otherwise it shows a dialog and runs the callback when that dialog closes. A
 * ContextCache flag records that the dialog was shown, so it appears only once until the check
 * passes again.
 */
package selrilix.android.sparpionierbase.location;

import android.app.Activity;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.GpsDialog;

/**
 * Ensures, that the gps is enabled on the device.
 * This is for code, that otherwise would depend on knowing the location.
 */
public class LocationGuard {

    private Activity activity;
    private Runnable onGranted;
    private LocationTracker locationProvider;

    public LocationGuard(Activity activity, Runnable onGranted){
        this.activity = activity;
        this.onGranted = onGranted;
        this.locationProvider = LocationTracker.getInstance();
    }

    public boolean runIfAvailable(){
        if(locationProvider.isLocationEnabled()){
            onGranted.run();
            return true;
        }

        return false;
    }

    public void checkGps(boolean showWarning){
        checkGpsWithPrefs(showWarning, null);
    }

    public void checkGpsWithPrefs(boolean showWarning, ContextCache prefs){
        // Uses the tracker's network check, not the isLocationEnabled check used by
        // runIfAvailable.
        boolean gpsEnabled = locationProvider.isNetworkEnabled();
        boolean dialogSeen = false;

        if(prefs != null){
            dialogSeen = prefs.get("gpsDialogAlreadySeen", Boolean.class, Boolean.FALSE).booleanValue();
            // Clearing the flag once the check passes makes the dialog show again the next time
            // the check fails.
            if(gpsEnabled && dialogSeen){
                // dialog seen and gps got enabled -> reset
                prefs.put("gpsDialogAlreadySeen", Boolean.FALSE);
                prefs.save();
            }
        }

        if(!showWarning || gpsEnabled || dialogSeen){
            onGranted.run();
        }else{
            DialogManager.showGpsDialogWithCallback(
                    activity.getText(R.string.dialog_gps_title),
                    activity.getText(R.string.dialog_gps),
                    false,
                    new GpsDialog.Callback() {
                        @Override
                        public void onClosed() {
                            onGranted.run();
                        }
                    });

            // Without prefs nothing is remembered, so the dialog appears on every call where the
            // check fails.
            if(prefs != null){
                prefs.put("gpsDialogAlreadySeen", Boolean.TRUE);
                prefs.save();
            }
        }
    }
}
