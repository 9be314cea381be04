package selrilix.android.sparpionierbase.imagedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import stubserver.StubServer;

/** The marketing images against the backend stand-in: download into the cache, seen-image log. */
@RunWith(RobolectricTestRunner.class)
public class MarketingImagesTest {

    private Application app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication(); org.robolectric.shadows.ShadowLog.stream = System.out;
        server = StubServer.start();
        server.reset();
        server.pointAppAt(app);
        AccountManager.get(app).addAccountExplicitly(new Account("test@example.com", "com.google"), null, null);
        // the place the user chose (Göttingen); the singletons start fresh in this app
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5413, 9.9158));
        for (Class<?> c : new Class<?>[]{PictureCache.class, ImpressionTracker.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static AdImage cached(String json) {
        return new Gson().fromJson(json, AdImage.class);
    }

    @Test
    public void downloadOnWifiCachesTheActiveImagesAndDropsBlackListedOnes() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // cached earlier, no longer active at the stand-in
        PictureCache.getInstance().addAll(Arrays.asList(cached("{\"b\":\"img-alt\",\"e\":\"31.12.99\",\"f\":\"TYPE_1X1\"}")));

        Robolectric.buildService(MDownloadService.class).create().startCommand(0, 1);
        waitFor(() -> !MDownloadService.isRunning());

        PictureCache cache = PictureCache.getInstance();
        for (String id : new String[]{"img-kaffee", "img-schokolade", "img-milch", "img-banner"})
            assertTrue(id, cache.contains(id));
        assertFalse(cache.contains("img-alt"));
        assertFalse(cache.contains("img-sommer"));
        assertEquals(List.of("img-alt"), server.received("getActiveImageNames_3i93wfe.php").get(0).get("blackListTest[]"));
        // the image text decodes to the stand-in's picture
        assertNotNull(cache.getByType(AdImage.AdCategory.BANNER).get(0).decodeBitmap(app));
    }

    @Test
    public void anImageSeenForHalfASecondIsLoggedAfterTheUploadDelay() throws Exception {
        BillingService billing = Robolectric.buildService(BillingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BillingService.class), billing.onBind(null));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView view = new ImageView(activity);
        view.setTag(cached("{\"b\":\"img-kaffee\",\"c\":\"Kaffee\",\"f\":\"TYPE_1X1\"}"));
        LinearLayout root = new LinearLayout(activity);
        root.addView(view, new LinearLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        ImpressionTracker.getInstance().trackImpression(view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(server.received("logSeenImages.php").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> !server.received("logSeenImages.php").isEmpty());

        Map<String, List<String>> sent = server.received("logSeenImages.php").get(0);
        assertEquals(List.of("img-kaffee"), sent.get("miname[]"));
        assertEquals(List.of("51.5413"), sent.get("latitude[]"));
    }
}
