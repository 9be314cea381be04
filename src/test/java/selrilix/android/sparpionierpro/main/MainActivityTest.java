package selrilix.android.sparpionierpro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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

    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        // leaves no activity attached to the static DialogManager for the next test
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StubServer server = StubServer.start();
        server.reset();
        server.pointAppAt(app);
        AccountManager.get(app).addAccountExplicitly(new Account("test@example.com", "com.google"), null, null);
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5413, 9.9158));
        // the host binds the app's own impression service, as a device does (carousel pages)
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, selrilix.android.sparpionierbase.imagedownload.BillingService.class),
                Robolectric.buildService(selrilix.android.sparpionierbase.imagedownload.BillingService.class).create().get().onBind(null));
    }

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
        assertEquals(5, tabs.getTabCount());
        assertTrue(activity.getCurrentFragment() instanceof OfferSearchFragment);

        Class<?>[] pages = {OfferSearchFragment.class, OfferHolder.class, GasolineFragment.class,
                SpecialOffersFragment.class, ShoppingListFragment.class};
        for (int i = pages.length - 1; i >= 0; i--) {
            tabs.getTabAt(i).select();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment page = activity.getCurrentFragment();
            assertTrue(i + ": " + page, pages[i].isInstance(page));
            assertEquals(i, tabs.getSelectedTabPosition());
        }
    }

    @Test
    public void tabExtraOpensShoppingListWithItsPage() {
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("tab", 4).putExtra("elTab", "1"));
        assertTrue(activity.getCurrentFragment() instanceof ShoppingListFragment);
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.tablayout)).getSelectedTabPosition());
        assertTrue(!activity.getIntent().hasExtra("elTab"));
    }

    @Test
    public void offerFromTheWidgetOpensOverTheTabAndBackReturnsToIt() throws Exception {
        String offer = "{\"mOfferSecId\":\"o101\",\"mMarketSecId\":\"m1\"}";
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("tab", 1)
                .putExtra("from", "Widget").putExtra("offerDetail", offer));
        LoadingFragment loading = (LoadingFragment) activity.getCurrentFragment();
        for (int i = 0; i < 1000 && loading.getChildFragmentManager().findFragmentById(R.id.loading_fragment_holder) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(loading.getChildFragmentManager().findFragmentById(R.id.loading_fragment_holder) instanceof OfferDetailFragment);
        assertEquals("Widget", StubServer.start().received("getOfferDetail_3nvHin.php").get(0).get("activity").get(0));
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getCurrentFragment() instanceof OfferHolder);
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tablayout)).getSelectedTabPosition());
    }

    @Test
    public void expiredProClosesTheApp() {
        MainActivity activity = start(new Intent(app, MainActivity.class).putExtra("pro_expired_close_app", true));
        assertTrue(activity.isFinishing());
    }
}
