/*
 * Drives the marketing-image code against the stub server inside Robolectric. setUp points the app
 * at the server, sets a location and clears the PictureCache and ImpressionTracker singletons, so
 * cached images and pending impressions do not carry over between tests. Time is advanced by hand:
 * idling the main looper for fixed durations moves the clock, and frames draws the window so image
 * loads and scroll animations make progress. Every wait is a capped polling loop, so a request
 * that never reaches the server fails the test instead of hanging it.
 */
package selrilix.android.sparpionierbase.imagedownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierpro.main.MainActivity;
import stubserver.StubServer;

/** The marketing images against the backend stand-in: download, carousel, tap to search, banner, seen-image log. */
@RunWith(RobolectricTestRunner.class)
public class MarketingImagesTest {

    private Application app;
    private StubServer server;
    /**
     * Set only by tests that open MainActivity; tearDown shuts it down when present.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // leaves no activity attached to the static DialogManager
        if (controller != null) controller.pause().stop().destroy();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.backend(app);
        // the place the user chose (Göttingen); the singletons start fresh in this app
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5413, 9.9158));
        // Nulls the static instance field of both classes by reflection. A rename of that field
        // makes setUp fail with NoSuchFieldException.
        for (Class<?> c : new Class<?>[]{PictureCache.class, ImpressionTracker.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /**
     * Caps the wait at 1000 rounds of idling plus a 10 ms sleep, then asserts on the condition, so
     * a timeout fails as a plain assertion.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Gson fills an AdImage from JSON in the form the test strings use.
     */
    private static AdImage cached(String json) {
        return new Gson().fromJson(json, AdImage.class);
    }

    private void downloadOnWifi() throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(ConnectivityManager.class);
        // The shadow connectivity manager reports a connected Wi-Fi network before the service
        // starts.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Runs the service through create and startCommand with flags 0 and startId 1. Completion
        // is seen only through MDownloadService.isRunning.
        Robolectric.buildService(MDownloadService.class).create().startCommand(0, 1);
        waitFor(() -> !MDownloadService.isRunning());
    }

    private void bindImpressionService() {
        BillingService billing = Robolectric.buildService(BillingService.class).create().get();
        // Binding to BillingService from the app is routed to the binder of a service instance
        // built here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BillingService.class), billing.onBind(null));
    }

    /** The display's frames: lets pending image loads and scroll animations run. */
    private static void frames(View decor, int count) {
        // The bitmap takes the window's size, so the window must already have a non-zero size;
        // Bitmap.createBitmap throws for a width or height of zero.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < count; i++) {
            // 16 ms is about one frame at 60 Hz.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    /** Refreshes the carousel until its middle page shows an image from the cache. */
    private static ImageView cachedImageInTheMiddle(AdDisplay display, View decor) {
        // At most 60 refreshes of two frames each. The middle page may show images that did not
        // come from the cache, so the loop retries until one did and returns null if none ever
        // appears.
        for (int i = 0; i < 60; i++) {
            display.startAds();
            frames(decor, 2);
            for (ImageView v : display.getActiveImages())
                if (((AdImage) v.getTag()).isFromCache()) return v;
        }
        return null;
    }

    @Test
    public void downloadOnWifiCachesTheActiveImagesAndDropsBlackListedOnes() throws Exception {
        // cached earlier, no longer active at the stand-in
        PictureCache.getInstance().addAll(Arrays.asList(cached("{\"b\":\"img-alt\",\"e\":\"31.12.99\",\"f\":\"TYPE_1X1\",\"i\":4,\"j\":true}")));

        // The download has to remove img-alt from the cache and must never add img-sommer.
        downloadOnWifi();

        PictureCache cache = PictureCache.getInstance();
        for (String id : new String[]{"img-kaffee", "img-schokolade", "img-milch", "img-banner"})
            assertTrue(id, cache.contains(id));
        assertFalse(cache.contains("img-alt"));
        assertFalse(cache.contains("img-sommer"));
        // The first request to the image-names endpoint must report img-alt under blackListTest[].
        assertEquals(List.of("img-alt"), server.received("getActiveImageNames_3i93wfe.php").get(0).get("blackListTest[]"));
        // the image text decodes to the stand-in's picture
        assertNotNull(cache.getByType(AdImage.AdCategory.BANNER).get(0).decodeBitmap(app));
    }

    /** The top-10 offers page, after the download, with its carousel. */
    private ActivityController<MainActivity> topTenOffers() throws InterruptedException {
        // Order matters: the cache is filled and the impression service bound before MainActivity
        // starts, so the carousel on tab index 1 can find cached images.
        downloadOnWifi();
        bindImpressionService();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) controller.get().findViewById(R.id.tablayout)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void offerPageCarouselShowsTheImagesAndSwipes() throws Exception {
        MainActivity activity = topTenOffers().get();
        View decor = activity.getWindow().getDecorView();
        AdDisplay display = (AdDisplay) activity.findViewById(R.id.fragment_offerrankinglist_adDisplay);
        AdScrollView carousel = (AdScrollView) display.getChildAt(0);

        ImageView shown = cachedImageInTheMiddle(display, decor);
        assertNotNull(shown);
        assertNotNull(shown.getDrawable());

        // swipe to the left page: its images become the middle page, then it jumps back to the middle
        ViewGroup pages = (ViewGroup) carousel.getChildAt(0);
        // Collects, in order, the image tags of the first two pages whose AdLayout is visible, to
        // compare with the middle page after the swipe.
        List<Object> left = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            AdLayout layout = (AdLayout) ((ViewGroup) pages.getChildAt(i)).getChildAt(0);
            if (layout.getVisibility() == View.VISIBLE) for (ImageView v : layout.getImageList()) left.add(v.getTag());
        }
        swipeToTheLeftPage(carousel, decor);
        List<Object> middle = new ArrayList<>();
        for (ImageView v : display.getActiveImages()) middle.add(v.getTag());
        assertEquals(left, middle);
        // A scroll offset of one carousel width means the strip has jumped back to its middle
        // page.
        assertEquals(carousel.getWidth(), carousel.getScrollX());
    }

    /** A swipe to the left page, and the frames until its images are in the middle (not one more). */
    private static void swipeToTheLeftPage(AdScrollView carousel, View decor) {
        // Drags from x 160 through 180, 205, 230, 255 and 280, one event every 16 ms. That is 120
        // px to the right, which brings the left page in.
        long t = SystemClock.uptimeMillis();
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 50, 0));
        for (int x = 180; x <= 280; x += 25)
            carousel.dispatchTouchEvent(MotionEvent.obtain(t, t += 16, MotionEvent.ACTION_MOVE, x, 50, 0));
        carousel.dispatchTouchEvent(MotionEvent.obtain(t, t + 16, MotionEvent.ACTION_UP, 280, 50, 0));
        // Draws one frame at a time, at most 100, and stops on the first frame where the offset
        // equals the width.
        for (int i = 0; i < 100 && carousel.getScrollX() != carousel.getWidth(); i++) frames(decor, 1);
    }

    /**
     * Resource ids of the middle page's cached images, in display order.
     */
    private static List<String> cachedIdsInTheMiddle(AdDisplay display) {
        List<String> ids = new ArrayList<>();
        for (ImageView v : display.getActiveImages())
            if (((AdImage) v.getTag()).isFromCache()) ids.add(((AdImage) v.getTag()).getResourceId());
        return ids;
    }

    @Test
    public void middleImagesSeenForHalfASecondAreLoggedOnOpeningTheTabAndAfterEachSwipe() throws Exception {
        MainActivity activity = topTenOffers().get();
        View decor = activity.getWindow().getDecorView();
        AdDisplay display = activity.findViewById(R.id.fragment_offerrankinglist_adDisplay);
        for (int i = 0; i < 60 && cachedIdsInTheMiddle(display).isEmpty(); i++) { // opens the tab again
            ((TabLayout) activity.findViewById(R.id.tablayout)).getTabAt(1).select();
            shadowOf(Looper.getMainLooper()).idle();
            display = activity.findViewById(R.id.fragment_offerrankinglist_adDisplay);
        }
        // Starts with the cached images in view when the tab opened. 40 frames of 16 ms, 640 ms in
        // all, keep them in view past half a second.
        List<String> expected = cachedIdsInTheMiddle(display);
        assertFalse(expected.isEmpty());
        frames(decor, 40);
        AdScrollView carousel = (AdScrollView) display.getChildAt(0);
        boolean swipedAway = false, seen = false;
        // The first swipe that lands on cached images is left at once; later swipes are each held
        // for 40 frames. The loop ends once both have happened, after at most 60 swipes.
        for (int i = 0; i < 60 && !(swipedAway && seen); i++) {
            swipeToTheLeftPage(carousel, decor);
            List<String> middle = cachedIdsInTheMiddle(display);
            if (!middle.isEmpty() && !swipedAway) { // swiped on before half a second: not logged
                swipedAway = true;
                continue;
            }
            frames(decor, 40);
            expected.addAll(middle);
            // seen turns true only when a held page showed cached ids.
            seen = !middle.isEmpty();
        }
        // Advancing 20 s lets the delayed upload of the collected impressions go out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        List<String> logged = new ArrayList<>();
        // The list is rebuilt on each poll because received returns every request so far. Once
        // there are enough ids, the comparison also checks their order.
        waitFor(() -> {
            logged.clear();
            for (Map<String, List<String>> sent : server.received("logSeenImages.php")) logged.addAll(sent.get("miname[]"));
            return logged.size() >= expected.size();
        });
        assertEquals(expected, logged);
    }

    @Test
    public void aTapOnAnImageSearchesTheProductAndTheResultListShowsTheBanner() throws Exception {
        MainActivity activity = topTenOffers().get();
        AdDisplay display = (AdDisplay) activity.findViewById(R.id.fragment_offerrankinglist_adDisplay);
        ImageView tapped = cachedImageInTheMiddle(display, activity.getWindow().getDecorView());
        AdImage ad = (AdImage) tapped.getTag();
        tapped.performClick();
        waitFor(() -> !server.received("searchOfferMulti2.php").isEmpty());
        Map<String, List<String>> search = server.received("searchOfferMulti2.php").get(0);
        // The search request must carry the image's query URL as query and its resource id as
        // miname.
        assertEquals(List.of(ad.getQueryUrl()), search.get("query"));
        assertEquals(List.of(ad.getResourceId()), search.get("miname"));

        // the result list shows a cached banner or the hint, at random on each visit
        waitFor(() -> activity.findViewById(R.id.bannerView) != null);
        // Pausing and resuming revisits the page, up to 40 times, until the random pick is the
        // banner image.
        for (int i = 0; i < 40 && !(((ViewGroup) activity.findViewById(R.id.bannerView)).getChildAt(0) instanceof ImageView); i++) {
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
        }
        ImageView banner = (ImageView) ((ViewGroup) activity.findViewById(R.id.bannerView)).getChildAt(0);
        assertNotNull(banner.getDrawable());
        banner.performClick();
        // The banner's click must start an activity whose data is the banner's target address.
        assertEquals("https://www.example.org/wochenangebote", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void imagesSeenForHalfASecondAreLoggedAfterTheUploadDelay() throws Exception {
        // A bare activity with two 200 by 100 image views tagged with AdImages tracks impressions
        // without the carousel; idling lays the views out.
        bindImpressionService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView[] views = new ImageView[2];
        String[] ids = {"img-kaffee", "img-milch"};
        for (int i = 0; i < 2; i++) {
            views[i] = new ImageView(activity);
            views[i].setTag(cached("{\"b\":\"" + ids[i] + "\",\"f\":\"TYPE_1X1\",\"i\":4,\"j\":true}"));
            root.addView(views[i], new LinearLayout.LayoutParams(200, 100));
        }
        activity.setContentView(root);
        shadowOf(Looper.getMainLooper()).idle();

        ImpressionTracker.getInstance().trackImpression(views[0]);
        // 600 ms in view passes the half-second mark, yet nothing has been uploaded yet, because
        // the upload waits for its delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(server.received("logSeenImages.php").isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // seen while the first upload is on its way: goes out with the next one
        ImpressionTracker.getInstance().trackImpression(views[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor(() -> !server.received("logSeenImages.php").isEmpty());
        for (int i = 0; i < 50; i++) { // the stand-in's answer arrives
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Another 20 s sends the second batch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        waitFor(() -> server.received("logSeenImages.php").size() == 2);

        List<Map<String, List<String>>> sent = server.received("logSeenImages.php");
        assertEquals(List.of("img-kaffee"), sent.get(0).get("miname[]"));
        // latitude[] carries the location set in setUp, as text.
        assertEquals(List.of("51.5413"), sent.get(0).get("latitude[]"));
        assertEquals(List.of("img-milch"), sent.get(1).get("miname[]"));
    }
}
