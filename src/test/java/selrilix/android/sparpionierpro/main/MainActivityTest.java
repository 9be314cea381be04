/*
 * Robolectric tests that start MainActivity directly with different intent extras and check which
 * page fragment it shows, which tab is selected and what reaches the stub server. setUp wires the
 * app to the backend through TestHost, fixes a location in AppUtils and registers a bound
 * BillingService so the app's binding succeeds. Each test goes through start, which builds the
 * activity and drains the main looper before any assertion. Tests that wait on background work
 * poll by idling the looper and sleeping, for up to 1000 rounds.
 */
package selrilix.android.sparpionierpro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.gasoline.GasolineFragment;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.LoadingFragment;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.offer.OfferDetailFragment;
import selrilix.android.sparpionierbase.offer.OfferHolder;
import selrilix.android.sparpionierbase.offer.OfferSearchFragment;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.offers.SpecialOffersFragment;
import selrilix.android.sparpionierpro.shoppinglist.ShoppingListFragment;
import stubserver.StubServer;

/** The main screen started directly (behind the Pro check): toolbar tabs and their pages. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    /**
     * Set by start and read by tearDown; it stays null in a test that never calls start, which
     * tearDown checks before destroying.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // leaves no activity attached to the static DialogManager for the next test
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The returned server is not needed here; the call is made only for its effect on the app.
        TestHost.backend(app);
        // A fixed place, so location-dependent pages have one without any location fix.
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5413, 9.9158));
        // the host binds the app's own impression service, as a device does (carousel pages)
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, selrilix.android.sparpionierbase.imagedownload.BillingService.class),
                Robolectric.buildService(selrilix.android.sparpionierbase.imagedownload.BillingService.class).create().get().onBind(null));
    }

    /**
     * setup runs create, start, resume and makes the activity visible; the idle afterwards lets
     * posted fragment transactions finish before a test reads getCurrentFragment.
     */
    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void eachTabOpensItsPage() {
        MainActivity activity = start(new Intent(app, MainActivity.class));
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tablayout);
        // Five tabs; the pages array below gives their expected fragment types in tab order.
        assertEquals(5, tabs.getTabCount());
        assertTrue(activity.getCurrentFragment() instanceof OfferSearchFragment);

        Class<?>[] pages = {OfferSearchFragment.class, OfferHolder.class, GasolineFragment.class,
                SpecialOffersFragment.class, ShoppingListFragment.class};
        // Walks from the last tab back to the first, so each select is a change away from the tab
        // already selected, and tab 0 is reached again only after leaving it.
        for (int i = pages.length - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            // Idling lets the tab listener's fragment swap take effect before the current fragment
            // is read.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = activity.getCurrentFragment();
            // The message carries the index and the fragment actually found, to show which tab
            // failed.
            assertTrue(i + ": " + page, pages[i].isInstance(page));
            assertEquals(i, tabs.getSelectedTabPosition());
        }
    }

    @Test
    public void tabExtraOpensShoppingListWithItsPage() {
        // tab 4 is the shopping list tab by the pages order above; elTab is passed as a String,
        // not an int.
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("tab", 4).putExtra("elTab", "1"));
        assertTrue(activity.getCurrentFragment() instanceof ShoppingListFragment);
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tablayout)).getSelectedTabPosition());
        // After start the activity must have removed elTab from its own intent.
        assertTrue(!activity.getIntent().hasExtra("elTab"));
    }

    @Test
    public void offerFromTheWidgetOpensOverTheTabAndBackReturnsToIt() throws Exception {
        // A minimal offer JSON with only the offer and market ids.
        String offer = "{\"mOfferSecId\":\"o101\",\"mMarketSecId\":\"m1\"}";
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("tab", 1)
                .putExtra("from", "Widget").putExtra("offerDetail", offer));
        // With offerDetail present, the current fragment must be a LoadingFragment; the cast fails
        // the test otherwise.
        LoadingFragment loading = (LoadingFragment) activity.getCurrentFragment();
        // Up to 1000 rounds of idle plus a 20 ms sleep, so at most about 20 s, until the child
        // holder receives a fragment from work that does not run on the main looper alone.
        for (int i = 0; i < 1000 && loading.getChildFragmentManager().findFragmentById(R.id.loading_fragment_holder) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(loading.getChildFragmentManager().findFragmentById(R.id.loading_fragment_holder) instanceof OfferDetailFragment);
        // The first getOfferDetail request the stub server recorded must carry the intent's from
        // value, Widget, as its activity parameter.
        assertEquals("Widget", StubServer.start().received("getOfferDetail_3nvHin.php").get(0).get("activity").get(0));
        // Back from the detail must land on OfferHolder, the page of tab 1, with tab 1 still
        // selected.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof OfferHolder);
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tablayout)).getSelectedTabPosition());
    }

    /** The location bar's microphone: the spoken place is looked up and set; a second one replaces it. */
    @Test
    public void spokenPlaceSetsThePlace() throws Exception {
        // what checkApp hands the app: the stand-in as geocoder server
        selrilix.android.sparpionierbase.module.ServerConfig.setNominatimServers(Arrays.asList(StubServer.start().baseUrl() + "geo"));
        MainActivity activity = start(new Intent(app, MainActivity.class));
        // A resolvable activity for ACTION_RECOGNIZE_SPEECH, so the package manager finds a
        // recognizer for the microphone's intent.
        android.content.pm.ResolveInfo recognizer = new android.content.pm.ResolveInfo();
        recognizer.activityInfo = new android.content.pm.ActivityInfo();
        recognizer.activityInfo.packageName = "recognizer";
        recognizer.activityInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        // The microphone lives in the action view of menu_localize; expanding it makes buttonMicro
        // reachable.
        android.view.MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_localize);
        item.expandActionView();
        // Two rounds: the second place must replace the first in AppUtils.
        for (String spoken : new String[] {"Rosdorf", "Kassel"}) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // the microphone's click throttle
            item.getActionView().findViewById(R.id.buttonMicro).performClick();
            // Takes the exact intent the click started, so the result is delivered to that
            // request.
            Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
            // The result list holds the spoken word as its only candidate.
            shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent()
                    .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(spoken))));
            // Polls until the looked-up place reaches AppUtils; the assertion message shows the
            // name actually set.
            for (int i = 0; i < 1000 && !AppUtils.getLocation().getDisplayName().contains(spoken); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertTrue(AppUtils.getLocation().getDisplayName(), AppUtils.getLocation().getDisplayName().contains(spoken));
        }
        // After both rounds the location is the one for Kassel, so its latitude must be the stub
        // geocoder's value for it.
        assertEquals(51.316, AppUtils.getLocation().getLatitude(), 1e-6);
    }

    @Test
    public void expiredProClosesTheApp() {
        // With this extra set to true the activity finishes during setup.
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("pro_expired_close_app", true));
        assertTrue(activity.isFinishing());
    }
}
