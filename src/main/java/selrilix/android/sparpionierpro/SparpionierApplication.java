package selrilix.android.sparpionierpro;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseApplication;
import selrilix.android.sparpionierpro.main.ProConfig;

/**
 * Sparpionier Pro specific information go in here
 */

public class SparpionierApplication extends BaseApplication {

    @Override
    public void onCreate() {
        // Base setup runs first, then the Pro navigator replaces whatever is set there.
        super.onCreate();
        // Initialise Sparpionier Pro specific configuration
        AppUtils.setNavigator(new ProConfig());
        AppUtils.setPageGroup(new selrilix.android.sparpionierpro.offer.OfferFactory());
    }
}
