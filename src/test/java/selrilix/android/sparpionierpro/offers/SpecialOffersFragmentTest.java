/*
 * Drives MainActivity under Robolectric with native graphics against a StubServer backend and
 * checks the map screen end to end: tiles, markers, taps, place search, GPS, menu dialogs and
 * error reporting. setUp points the tile and Nominatim server lists at the stub, fixes the app
 * location, clears the LocationTracker singleton and starts the activity. Tests that need another
 * location or a failing endpoint call tearDown and start again. Asynchronous results are awaited
 * with waitFor, which idles the main looper and renders the window each round. Server traffic is
 * checked through the forms the stub recorded for each endpoint.
 */
package selrilix.android.sparpionierpro.offers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.location.LocationTracker;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.MapView;
import selrilix.android.sparpionierbase.map.marker.item.GasolineMarker;
import selrilix.android.sparpionierbase.map.marker.item.MarketMarker;
import selrilix.android.sparpionierbase.module.ServerConfig;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.main.MainActivity;
import stubserver.StubServer;

/** The map tab against the stand-in: tiles, markers from getMapDetail, marker taps, place search, GPS, menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpecialOffersFragmentTest {

    private Application app;
    private StubServer server;
    /**
     * start replaces both controller and activity, and tearDown acts on whichever controller was
     * built last, so a test that restarts calls tearDown first and the earlier activity is not
     * left running.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // TestHost.backend supplies the StubServer whose baseUrl and received forms the tests use;
        // the configuration calls below come before start so the activity built there already sees
        // these servers and this location.
        server = TestHost.backend(app);
        // what checkApp hands the app: the stand-in as tile and geocoder server
        ServerConfig.setTileServers(Arrays.asList(server.baseUrl() + "tiles/"));
        ServerConfig.setNominatimServers(Arrays.asList(server.baseUrl() + "geo"));
        // Its latitude 51.5339 is the value later expected as the only getMapDetail request and
        // inside the error report's info field.
        AppUtils.setLocation(new GeoPlace("Markt, 37073 Göttingen", "37073", 51.5339, 9.9356));
        // Clearing the singleton here keeps a tracker bound to an earlier test's application from
        // being reused by this one.
        resetLocationTracker();
        start();
    }

    private void start() {
        // The launch intent carries the extra tab with value 3; visible attaches the window, so
        // the decor view gets a size that screen can draw into.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 3));
        activity = controller.setup().visible().get();
    }

    /** The tracker is a process-wide singleton; each test's application gets its own. */
    private static void resetLocationTracker() {
        try {
            // Reflection reaches the private field named instance; set with a null target works
            // because the field is static.
            java.lang.reflect.Field instance = LocationTracker.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing or inaccessible field is a setup error, so it fails the test as an
            // assertion instead of being ignored.
            throw new AssertionError(e);
        }
    }

    @After
    public void tearDown() {
        // Runs the activity down through pause, stop and destroy; in tests that restart, JUnit
        // calls this again at the end for the newer controller.
        controller.pause().stop().destroy();
    }

    /** Waits while the screen shows frames, as the device would (mapsforge draws the next frame after one is shown). */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 rounds of about 10 ms sleep each, so a condition gets roughly ten
        // seconds plus the time spent idling and drawing; the check after the loop makes a timeout
        // fail through assertTrue.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The bitmap is discarded; drawing is done only for its effect on the views.
            screen();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private Bitmap screen() {
        View decor = activity.getWindow().getDecorView();
        // The bitmap is as large as the whole decor view, so window coordinates from
        // getLocationInWindow index it directly.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        return shot;
    }

    private int redPixels(Bitmap shot) {
        int[] at = new int[2];
        // Only the map view's rectangle is scanned, offset by its position in the window, sampling
        // every second pixel in each direction; a map 400 pixels wide and 600 high yields at most
        // 200 * 300 = 60000 samples.
        map().getLocationInWindow(at);
        int count = 0;
        for (int y = at[1]; y < at[1] + map().getHeight(); y += 2)
            for (int x = at[0]; x < at[0] + map().getWidth(); x += 2) {
                int c = shot.getPixel(x, y);
                // A pixel counts when red exceeds 180 while green stays below 140 and blue below
                // 150; RGB (200, 100, 100) counts, light grey (200, 200, 200) does not.
                if (Color.red(c) > 180 && Color.green(c) < 140 && Color.blue(c) < 150) count++;
            }
        return count;
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, with meta state 0; the event is
        // dispatched straight to the map view, not through the window.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        map().dispatchTouchEvent(event);
        // The obtained event goes back to the pool once dispatch has finished with it.
        event.recycle();
    }

    /** A tap dy pixels above that place, handed to the layers top-down as mapsforge's gesture handler does. */
    private void tap(LatLong place, int dy) {
        // Projects the place to screen pixels and shifts the point dy pixels up, because a
        // negative y offset moves towards the top; dy 0 taps the place itself.
        Point tapXY = map().getMapViewProjection().toPixels(place).offset(0, -dy);
        List<Layer> layers = new ArrayList<>();
        // Inserting each layer at index 0 reverses the list, so the last added layer is offered
        // the tap first and the first one that returns true stops the loop.
        for (Layer layer : map().getLayerManager().getLayers()) layers.add(0, layer);
        for (Layer layer : layers)
            if (layer.onTap(map().getMapViewProjection().fromPixels(tapXY.x, tapXY.y), map().getMapViewProjection().toPixels(layer.getPosition()), tapXY)) break;
        // Idling runs whatever the tap handler posted to the main looper before the caller checks
        // the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MapView map() {
        return (MapView) activity.findViewById(R.id.mapview);
    }

    private List<String> markerIds() {
        List<String> ids = new ArrayList<>();
        for (Layer layer : map().getLayerManager().getLayers()) {
            // Only MarketMarker and GasolineMarker layers contribute their ids; every other layer
            // type is skipped.
            if (layer instanceof MarketMarker) ids.add(((MarketMarker) layer).getId());
            if (layer instanceof GasolineMarker) ids.add(((GasolineMarker) layer).getId());
        }
        return ids;
    }

    private List<Double> sentLatitudes() {
        List<Double> values = new ArrayList<>();
        // Each recorded form maps a field name to its values; the first latitude value of every
        // getMapDetail request is parsed, in the order the server received them.
        for (java.util.Map<String, List<String>> form : server.received("getMapDetail_2BIFD.php"))
            values.add(Double.valueOf(form.get("latitude").get(0)));
        return values;
    }

    /** Tiles from the stand-in are drawn and the markets and stations of getMapDetail are marked. */
    @Test
    public void mapTabDrawsTilesAndMarkers() throws Exception {
        // The loading overlay must be gone first, then all of m1, m2 and g1 must be among the
        // marker layers.
        waitFor(() -> activity.findViewById(R.id.loading_overlay).getVisibility() == View.GONE);
        waitFor(() -> markerIds().containsAll(Arrays.asList("m1", "m2", "g1")));
        // Exactly one marker request, at the latitude set in setUp, shows the initial load was
        // made once and not repeated.
        assertEquals(Arrays.asList(51.5339), sentLatitudes());

        // the roads of the stand-in's tiles (OSMARENDER draws Weender Straße red)
        waitFor(() -> redPixels(screen()) > 50);
        Bitmap shot = screen();
        // The screenshot is written under target for inspection; mkdirs has no effect when the
        // folder already exists.
        new File("target").mkdirs();
        // try-with-resources closes the stream even when compress fails.
        try (FileOutputStream out = new FileOutputStream("target/map-tab.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A first tap selects a market (bubble), a tap on its icon opens the market's detail page. */
    @Test
    public void tappedMarketMarkerOpensMarketDetail() throws Exception {
        waitFor(() -> markerIds().contains("m1"));
        // These coordinates are used as m1's position; after the first tap the map must recentre
        // to within 1e-4 of them.
        LatLong frischemarkt = new LatLong(51.5365, 9.9340);
        tap(frischemarkt, 0);
        waitFor(() -> map().getCenter().distance(frischemarkt) < 1e-4);
        // The first tap alone leaves the offers map fragment on screen.
        assertTrue(activity.getCurrentFragment() instanceof SpecialOffersFragment);

        tap(frischemarkt, 50); // on the bubble's text row
        waitFor(() -> activity.getCurrentFragment() instanceof selrilix.android.sparpionierpro.market.MarketDetailFragment
                && server.received("getMarketDetail_3hUZf.php").size() == 1);
        // The single detail request must name m1 in its marketsecid field, tying the opened page
        // to the tapped marker.
        assertEquals("m1", server.received("getMarketDetail_3hUZf.php").get(0).get("marketsecid").get(0));
    }

    /** Markers are asked for again only when the map centre has moved 400 m or more. */
    @Test
    public void markersReloadWhenTheCentreMovesFar() throws Exception {
        // Waits for the one initial request so the counts below start from one.
        waitFor(() -> markerIds().contains("m1") && sentLatitudes().size() == 1);
        map().getModel().mapViewPosition.setCenter(new LatLong(51.5359, 9.9356)); // 220 m north
        // Setting the centre directly and then sending only the lifting touch mirrors the end of a
        // drag.
        touch(MotionEvent.ACTION_UP, 160, 180);
        shadowOf(Looper.getMainLooper()).idle();
        // 0.002 degrees of latitude is about 222 m, under the 400 m threshold, so the count stays
        // at one.
        assertEquals(1, sentLatitudes().size());

        map().getModel().mapViewPosition.setCenter(new LatLong(51.5399, 9.9356)); // 670 m north
        touch(MotionEvent.ACTION_UP, 160, 180);
        waitFor(() -> sentLatitudes().size() == 2);
        // 51.5399 is 0.006 degrees, about 667 m, north of the first request's 51.5339, so a second
        // request goes out carrying the new centre latitude.
        assertEquals(51.5399, sentLatitudes().get(1), 1e-6);
    }

    /** Moves the map centre as a drag does and, unless quick, waits until the markers there are answered. */
    private void moveTo(double latitude, double longitude, boolean quick) throws InterruptedException {
        map().getModel().mapViewPosition.setCenter(new LatLong(latitude, longitude));
        touch(MotionEvent.ACTION_UP, 160, 180);
        // Without quick it waits until a getMapDetail request with exactly this latitude is
        // recorded and the load indicator is no longer visible; quick returns at once, so the next
        // move lands while that load may still be running.
        if (!quick) waitFor(() -> sentLatitudes().contains(latitude)
                && activity.findViewById(R.id.mapLoadIndicator).getVisibility() != View.VISIBLE);
    }

    /**
     * Zoomed out, the Kassel market and the station beside it are held in a cluster; a quick move on
     * while markers load gives them back, and no marker the user did not pick opens its bubble later.
     */
    @Test
    public void markersOfAClusterComeBackUnselectedAfterAQuickMove() throws Exception {
        // Restarts the activity so that its first location is Kassel instead of Göttingen.
        tearDown();
        AppUtils.setLocation(new GeoPlace("Kassel", "34123", 51.316, 9.496));
        start();
        // g5 present while m6 is absent is how the test sees the market held in the cluster.
        waitFor(() -> markerIds().contains("g5") && !markerIds().contains("m6")); // the market is in the cluster
        map().getModel().mapViewPosition.setZoomLevel((byte) 10);
        moveTo(51.325, 9.496, false);
        moveTo(51.30, 9.45, true);
        moveTo(51.2599, 9.3838, false); // 9.99 km from the market, 10.01 km from the station
        map().getModel().mapViewPosition.setZoomLevel((byte) 12);
        moveTo(51.2642, 9.3786, false); // as far from both
        // Afterwards m6 must be the only marker layer, and every MarketMarker left must report
        // itself unselected.
        assertEquals(Arrays.asList("m6"), markerIds());
        for (Layer layer : map().getLayerManager().getLayers())
            if (layer instanceof MarketMarker) assertFalse(((MarketMarker) layer).isSelected());
    }

    private AutoCompleteTextView placeField() {
        // Expanding the menu_localize action view brings up its autocomplete field; idling lets
        // the expansion finish before the field is looked up.
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_localize);
        item.expandActionView();
        shadowOf(Looper.getMainLooper()).idle();
        return (AutoCompleteTextView) item.getActionView().findViewById(R.id.autocomplete_text);
    }

    private static boolean shows(Dialog dialog, String text) {
        // A null latest dialog, or one no longer showing, counts as not showing the text.
        return dialog != null && dialog.isShowing() && contains(dialog.getWindow().getDecorView(), text);
    }

    /**
     * Depth-first search of the view tree; any TextView whose text contains the string matches,
     * buttons and edit fields included since they extend TextView.
     */
    private static boolean contains(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (contains(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** A typed place with several matches is picked from a list and centres the map; "lat lon" finds its place; nothing found shows the code's dialog. */
    @Test
    public void typedPlaceMovesTheMap() throws Exception {
        waitFor(() -> markerIds().contains("m1"));
        AutoCompleteTextView field = placeField();
        field.setText("Hauptstraße");
        // Calling onEditorAction with IME_ACTION_SEARCH acts as the keyboard's search key without
        // going through an input method.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shows(ShadowDialog.getLatestDialog(), app.getString(R.string.dialog_listplaces_title)));
        ListView places = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogListList);
        assertEquals(2, places.getCount());
        assertEquals("Hauptstraße 1, 37083 Göttingen", places.getItemAtPosition(1));
        // Clicks list position 1, with id 1 and no item view, which is the second of the two
        // matches.
        places.performItemClick(null, 1, 1);
        waitFor(() -> map().getCenter().distance(new LatLong(51.5150, 9.9600)) < 1e-6);
        assertEquals("Hauptstraße 1, 37083 Göttingen", field.getText().toString());

        // Latitude and longitude separated by a space; the map must centre exactly there and the
        // field take the name the server returns for that point.
        field.setText("51.5365 9.934");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> map().getCenter().distance(new LatLong(51.5365, 9.934)) < 1e-6);
        assertEquals("Weender Straße 40, 37073 Göttingen", field.getText().toString());

        field.setText("Atlantis");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> shows(ShadowDialog.getLatestDialog(), app.getString(R.string.dialog_noplacefound)));
        // Index 2 is the third recorded search2.php request, after the two earlier searches; its
        // qu field carries the typed text.
        assertEquals("Atlantis", server.received("geo/search2.php").get(2).get("qu").get(0));
    }

    /** The GPS button takes the location the device reports, names it through the geocoder and centres the map there. */
    @Test
    public void gpsLocationOfTheDeviceMovesTheMap() throws Exception {
        waitFor(() -> markerIds().contains("m1"));
        // The permission is granted and both providers are enabled before the button is clicked.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AutoCompleteTextView field = placeField();
        ((View) field.getParent()).findViewById(R.id.gpsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5366);
        fix.setLongitude(9.9341);
        fix.setAccuracy(15);
        // The fix carries the current wall-clock time together with its 15 m accuracy.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        // contentEquals compares against the field's CharSequence without converting it first.
        waitFor(() -> "Weender Straße 40, 37073 Göttingen".contentEquals(field.getText()));
        waitFor(() -> map().getCenter().distance(new LatLong(51.5366, 9.9341)) < 1e-6);
    }

    /** The menu asks for the special offers of the markets on the map and lists them; the error report sends the map centre. */
    @Test
    public void menuListsSpecialOffersAndReportsMapErrors() throws Exception {
        waitFor(() -> markerIds().containsAll(Arrays.asList("m1", "m2", "m4")));
        // clickMenuItem calls the activity's menu handling with this item id directly.
        shadowOf(activity).clickMenuItem(R.id.menu_mapSpecialOffers);
        waitFor(() -> shows(ShadowDialog.getLatestDialog(), "Bio-Wochen: Obst und Gemüse aus der Region"));
        assertTrue(shows(ShadowDialog.getLatestDialog(), "10 % auf alle Backwaren ab 18 Uhr"));
        String asked = server.received("getSpecialOffers_1hibC.php").get(0).get("marketsecid").get(0);
        // The marketsecid field holds several ids, each in double quotes, so m1 and m4 are checked
        // as quoted substrings; the whole value is the failure message.
        assertTrue(asked, asked.contains("\"m1\"") && asked.contains("\"m4\""));
        // Closes the offers dialog before the report dialog is opened from the menu.
        selrilix.android.sparpionierbase.dialog.DialogManager.dismissCurrent();

        shadowOf(activity).clickMenuItem(R.id.menu_reportMapError);
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(shows(report, app.getString(R.string.errorReportMapTitle)));
        ((android.widget.Spinner) report.findViewById(R.id.dialogReportErrorSpinner)).setSelection(4);
        ((TextView) report.findViewById(R.id.dialogReportErrorComment)).setText("Die Weender Straße ist Fußgängerzone.");
        report.findViewById(R.id.dialogReportErrorButton).performClick();
        waitFor(() -> server.received("reportError.php").size() == 1);
        java.util.Map<String, List<String>> form = server.received("reportError.php").get(0);
        // Spinner position 4, chosen above, must be sent as this type text.
        assertEquals("Straße falsch", form.get("type").get(0));
        // The info field must include the map centre latitude 51.5339 from setUp.
        assertTrue(form.get("info").get(0), form.get("info").get(0).contains("51.5339"));
    }

    /** Without the location permission the GPS button asks for it; a refusal explains and leads to the app settings. */
    @Test
    public void gpsWithoutPermissionAsksAndLeadsToSettings() throws Exception {
        waitFor(() -> markerIds().contains("m1"));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        AutoCompleteTextView field = placeField();
        ((View) field.getParent()).findViewById(R.id.gpsButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No permission was granted in this test, so the click must have requested fine location
        // only.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
        // The denial is fed back directly through onRequestPermissionsResult with the request code
        // the activity used.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(shows(dialog, app.getString(R.string.dialog_gps_permission_denied)));
        dialog.findViewById(R.id.dialogButton).performClick();
        // The dialog's button must start the app details settings screen, checked by the started
        // intent's action.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    /** When the server refuses the markers the map shows its error sign, and the special offers menu says there are no markets. */
    @Test
    public void refusedMarkersLeaveNoMarketsForSpecialOffers() throws Exception {
        tearDown();
        // Set before start, so the very first getMapDetail request gets a 200 answer with this
        // message instead of markers.
        server.failWith("getMapDetail_2BIFD.php", 200, "Der Server ist zur Zeit nicht erreichbar.");
        start();
        waitFor(() -> activity.findViewById(R.id.mapErrorIndicator).getVisibility() == View.VISIBLE);
        assertTrue(markerIds().isEmpty());
        shadowOf(activity).clickMenuItem(R.id.menu_mapSpecialOffers);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(ShadowDialog.getLatestDialog(), app.getString(R.string.dialog_loadingspecialoffers_nomarkets)));
        // With no markets there, no special offers request may reach the server.
        assertTrue(server.received("getSpecialOffers_1hibC.php").isEmpty());
    }
}
