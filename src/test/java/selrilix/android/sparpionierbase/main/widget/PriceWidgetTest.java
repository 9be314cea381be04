/*
 * Drives the price widget end to end under Robolectric. setUp resets the LocationTracker
 * singleton, points the app at the shared StubServer, grants location and enables GPS, empties
 * WidgetStorage and creates a widget. `update` sends a broadcast, starts the WidgetUpdateService
 * the provider asked for, and feeds GPS fixes until storage stops loading. `send` delivers the
 * arrow, tab and tap actions. Tests then read the widget's rendered views and the requests the
 * server recorded.
 */
package selrilix.android.sparpionierbase.main.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selrilix.android.TestHost.waitFor;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.location.LocationTracker;
import selrilix.android.sparpionierbase.main.ProductInfo;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.module.ServerConfig;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PriceWidgetTest {

    /**
     * One server is shared by all tests, so setUp resets it before each one.
     */
    private static final StubServer server = StubServer.start();
    private Application app;
    private int widgetId;

    @Before
    public void setUp() throws Exception {
        // a fresh process: the location tracker singleton belongs to an earlier test's device
        java.lang.reflect.Field tracker = LocationTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        // The field is looked up by name, so renaming LocationTracker.instance makes setUp throw
        // NoSuchFieldException.
        tracker.set(null, null);
        app = RuntimeEnvironment.getApplication();
        server.reset();
        server.pointAppAt(app);
        shadowOf(AccountManager.get(app)).addAccount(new Account("test@example.com", "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // the geocoder list as the app's last checkApp left it
        ServerConfig.setNominatimServers(Collections.singletonList(server.baseUrl() + "geo"));
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Each test starts with no error, top-10 mode and both lists empty, and the state is saved
        // before the widget exists.
        PriceWidgetProvider.storage.readFile(false).setError(false).setMode(WidgetStorage.MODE_TOP10)
                .setList(WidgetStorage.MODE_TOP10, null).setList(WidgetStorage.MODE_FAVORITES, null).save();
        // The widget id is what `shown` and the rank image lookup read views by.
        widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(PriceWidget.class, R.layout.widget);
    }

    @After
    public void tearDown() {
        ShoppingListStore.getInstance().removeFavourite("r10");
    }

    private void send(String action) {
        app.sendBroadcast(PriceWidgetProvider.createActionIntent(action));
        // Idling runs the receiver and any work it posts before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host's update broadcast, the service it starts, and a fix at the Göttingen market place. */
    private void update(String action) {
        send(action);
        // Robolectric records the started service instead of running it, so it is built and
        // started by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WidgetUpdateService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(WidgetUpdateService.class, started).create().startCommand(0, 1);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5339);
        fix.setLongitude(9.9356);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // The fix is resent on every poll, so a listener registered after the first poll still
        // gets one; the wait ends once storage is no longer loading.
        waitFor(() -> {
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            return !PriceWidgetProvider.storage.isLoading();
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shown(int id) {
        // getViewFor returns the view built from the last RemoteViews applied to this widget.
        return ((TextView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(id)).getText().toString();
    }

    private static List<SearchResult.SearchResultOffer> top10() {
        return PriceWidgetProvider.storage.getList(WidgetStorage.MODE_TOP10);
    }

    @Test
    public void updateFillsTheWidgetFromWidgetDataForTheLocation() {
        update(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // The request's latitude is the fix's latitude as text.
        assertEquals("51.5339", server.received("getWidgetData.php").get(0).get("latitude").get(0));
        assertEquals(top10().get(0).getText1(), shown(R.id.widget_text_article));
        assertEquals(top10().get(0).getPrice(), shown(R.id.widget_text_price));
        ImageView rank = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId).findViewById(R.id.widget_image_smiley);
        // The first offer shows the platz1 image as its rank.
        assertEquals(R.drawable.platz1, shadowOf(rank.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void arrowsStepThroughTheOffers() {
        update(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        send(PriceWidgetProvider.ACTION_RIGHT_ARROW);
        assertEquals(top10().get(1).getText1(), shown(R.id.widget_text_article));
        send(PriceWidgetProvider.ACTION_LEFT_ARROW);
        send(PriceWidgetProvider.ACTION_LEFT_ARROW);
        // Positions go 0 → 1 → 0 → size − 1, so the left arrow wraps from the first offer to the
        // last.
        assertEquals(top10().get(top10().size() - 1).getText1(), shown(R.id.widget_text_article));
    }

    @Test
    public void favouritesTabShowsTheFavouritesOffers() {
        // tearDown removes this favourite again, so it cannot leak into other tests.
        ShoppingListStore.getInstance().addFavourite(new ShoppingListEntry("KAFFEE", "r10"));
        update(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        send(PriceWidgetProvider.ACTION_TAB_FAVORITES);
        assertEquals("Röstkaffee (500 g)", shown(R.id.widget_text_article));
        // The favourite's id is sent as rid[] in the widget data request.
        assertEquals("r10", server.received("getWidgetData.php").get(0).get("rid[]").get(0));
    }

    @Test
    public void tapOpensTheAppOnTheShownOffer() {
        update(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        send(PriceWidgetProvider.ACTION_RIGHT_ARROW);

        send(PriceWidgetProvider.ACTION_OFFER);
        Intent opened = shadowOf(app).getNextStartedActivity();
        // the app's launcher, which hands the offer on to MainActivity after its start checks
        assertEquals(AppUtils.getNavigator().componentFor(ProductInfo.LaunchTarget.START_ACTIVITY), opened.getComponent());
        assertEquals("Widget", opened.getStringExtra("from"));
        // The offer detail names the offer at index 1, the one shown after the right arrow.
        assertTrue(opened.getStringExtra("offerDetail").contains(top10().get(1).getOfferSecId()));
    }

    @Test
    public void failedRequestShowsTheErrorState() {
        // The request fails with status 200 and a plain text body, so even a successful status
        // ends in the error state. The update starts from the GPS button action rather than the
        // host's update.
        server.failWith("getWidgetData.php", 200, "Serverfehler");
        update(PriceWidgetProvider.ACTION_GPS_BUTTON);

        assertEquals(app.getString(R.string.widget_error), shown(R.id.widget_text_article));
        assertTrue(PriceWidgetProvider.storage.isError());
    }
}
