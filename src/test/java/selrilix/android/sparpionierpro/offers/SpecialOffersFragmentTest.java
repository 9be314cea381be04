package selrilix.android.sparpionierpro.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.MapView;
import selrilix.android.sparpionierbase.map.marker.item.GasolineMarker;
import selrilix.android.sparpionierbase.map.marker.item.MarketMarker;
import selrilix.android.sparpionierbase.module.ServerConfig;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.main.MainActivity;
import stubserver.StubServer;

/** The map tab against the stand-in: tiles, markers from getMapDetail, marker taps. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecialOffersFragmentTest {

    private Application app;
    private StubServer server;
    private MainActivity activity;

    @Before
    public void setUp() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        server = StubServer.start();
        server.reset();
        server.pointAppAt(app);
        AccountManager.get(app).addAccountExplicitly(new Account("test@example.com", "com.google"), null, null);
        // what checkApp hands the app: the stand-in as tile and geocoder server
        ServerConfig.setTileServers(Arrays.asList(server.baseUrl() + "tiles/"));
        ServerConfig.setNominatimServers(Arrays.asList(server.baseUrl() + "geo"));
        AppUtils.setLocation(new GeoPlace("Markt, 37073 Göttingen", "37073", 51.5339, 9.9356));
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 3))
                .setup().visible().get();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private MapView map() {
        return (MapView) activity.findViewById(R.id.mapview);
    }

    private List<String> markerIds() {
        List<String> ids = new ArrayList<>();
        for (Layer layer : map().getLayerManager().getLayers()) {
            if (layer instanceof MarketMarker) ids.add(((MarketMarker) layer).getId());
            if (layer instanceof GasolineMarker) ids.add(((GasolineMarker) layer).getId());
        }
        return ids;
    }

    private List<Double> sentLatitudes() {
        List<Double> values = new ArrayList<>();
        for (java.util.Map<String, List<String>> form : server.received("getMapDetail_2BIFD.php"))
            values.add(Double.valueOf(form.get("latitude").get(0)));
        return values;
    }

    /** Tiles from the stand-in are drawn and the markets and stations of getMapDetail are marked. */
    @Test
    public void mapTabDrawsTilesAndMarkers() throws Exception {
        waitFor(() -> activity.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        waitFor(() -> markerIds().containsAll(Arrays.asList("m1", "m2", "g1")));
        assertEquals(Arrays.asList(51.5339), sentLatitudes());

        Thread.sleep(3000);
        System.out.println("LAYERS " + map().getLayerManager().getLayers().size() + " " + map().getWidth() + "x" + map().getHeight());
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            System.out.println("T " + e.getKey().getName() + " " + e.getKey().getClass().getName() + " " + e.getKey().getState());
            for (int k = 0; k < Math.min(8, e.getValue().length); k++) System.out.println("   " + e.getValue()[k]);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/map-tab.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
