package selrilix.android.sparpionierpro.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.main.MainActivity;
import selrilix.android.sparpionierpro.market.MarketDetailFragment;
import stubserver.StubServer;

/** The market cloud of the search tab: entries near the place, a tap opens the market, no markets abroad. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {

    private Application app;
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.backend(app);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void startAt(GeoPlace place) {
        AppUtils.setLocation(place);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 0));
        activity = controller.setup().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void entriesNearThePlaceOpenTheirMarket() throws Exception {
        startAt(new GeoPlace("Markt, 37073 Göttingen", "37073", 51.5339, 9.9356, true));
        View cloud = activity.findViewById(R.id.cloud_view);
        waitFor(() -> withText(cloud, "Sehr freundliches Personal, frisches Obst.") != null);
        View entry = (View) withText(cloud, "Sehr freundliches Personal, frisches Obst.").getParent();
        // rated entries carry their stars (pro layout)
        assertTrue(entry.findViewById(R.id.cloud_rating_img) != null);
        assertTrue(withText(cloud, "Neue Filiale in der Hannoverschen Straße geöffnet.") != null);

        entry.performClick();
        waitFor(() -> activity.getCurrentFragment() instanceof MarketDetailFragment
                && server.received("getMarketDetail_3hUZf.php").size() == 1);
        assertEquals("m1", server.received("getMarketDetail_3hUZf.php").get(0).get("marketsecid").get(0));
    }

    @Test
    public void placeOutsideGermanyShowsNoMarketsAndSaysSo() throws Exception {
        startAt(new GeoPlace("Stephansplatz 1, 1010 Wien", "1010", 48.2085, 16.3731, false));
        View cloud = activity.findViewById(R.id.cloud_view);
        waitFor(() -> withText(cloud, app.getString(R.string.cloud_no_markets)) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing()
                && withText(dialog.getWindow().getDecorView(), app.getString(R.string.dialog_notingermany)) != null);
        assertEquals("48.2085", server.received("getCloudEntries_5qwer.php").get(0).get("latitude").get(0));
    }
}
