/*
 * Makes the application object available as the shared app context from attachBaseContext onward,
 * then in onCreate records the singleton, creates the mapsforge graphic factory instance, logs the
 * screen density and size, and applies PRNGFixes.
 */
package selrilix.android.sparpionierbase.main.fragment;

import android.app.Application;
import android.content.Context;

import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.PRNGFixes;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;

public class BaseApplication extends Application {

    private static BaseApplication instance;

    /**
     * The context is known from here on, so receivers the system creates before onCreate() can
     * already use AppUtils.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppUtils.setAppContext(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        // Setting the context again here is harmless because attachBaseContext already passed this
        // same object.
        AppUtils.setAppContext(this);
        AndroidGraphicFactory.createInstance(this);

        AppLog.debug(this, "density: " + AppUtils.getDensityBucket() + ", screen size: " + AppUtils.getScreenLayoutSize());

        try {
            // A SecurityException is logged rather than rethrown, so app startup continues without
            // the fixes.
            PRNGFixes.apply();
        } catch (SecurityException e) {
            AppLog.errorWithThrowable(this, "prngfixes.apply()", e);
        }
    }

    /**
     * Returns null until onCreate has run.
     */
    static BaseApplication getInstance() {
        return instance;
    }
}
