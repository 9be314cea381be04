package selrilix.android.sparpionierpro.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.location.LocationTracker;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.billing.InAppPurchaseActivity;
import stubserver.StubServer;

/**
 * The server's first-use message at start, in a class of its own: each test class gets a fresh JVM, and the start
 * chain keeps what it has seen in static state.
 */
@RunWith(RobolectricTestRunner.class)
public class StartMessageTest {

    private Application app;
    private StubServer server;

    private ActivityController<StartActivity> controller;

    @After
    public void tearDown() {
        // leaves no activity attached to the static DialogManager for the next test
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // as in a fresh process: no dialog left over from the screens of an earlier test
        ReflectionHelpers.setStaticField(DialogManager.class, "dialogStack", new LinkedList<>());
        ReflectionHelpers.setStaticField(DialogManager.class, "pendingActions", new LinkedList<>());
        ReflectionHelpers.setStaticField(DialogManager.class, "currentActivity", null);
        ReflectionHelpers.setStaticField(LocationTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(InAppPurchaseActivity.class, "activityOpen", false);
        server = StubServer.start();
        server.reset();
        server.pointAppAt(app);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION);
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5413, 9.9158));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(dialog() == null ? "" : texts(dialog().getWindow().getDecorView()), done.getAsBoolean());
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String texts(android.view.View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    @Test
    public void theServerMessageShowsOnceFromTheSecondStartOn() throws Exception {
        AccountManager.get(app).addAccountExplicitly(new Account("test@example.com", "com.google"), null, null);
        for (int run = 1; run <= 3; run++) {
            controller = Robolectric.buildActivity(StartActivity.class).setup();
            StartActivity start = controller.get();
            int statusChecks = server.received("getProStatus_2bfgire.php").size();
            boolean[] messageSeen = {false};
            Dialog[] answered = {null};
            runUntil(() -> {
                Dialog d = dialog();
                if (d != null && d != answered[0]) { // each dialog is answered once, as by a user
                    android.view.View accept = d.findViewById(R.id.dialogTermsofuseAccept);
                    android.view.View message = d.findViewById(R.id.dialogUpdate3Accept);
                    if (message != null) messageSeen[0] = true;
                    if (accept != null || message != null) {
                        answered[0] = d;
                        (accept != null ? accept : message).performClick();
                    }
                }
                return server.received("getProStatus_2bfgire.php").size() > statusChecks && start.isFinishing();
            });
            assertEquals("start " + run, run == 2, messageSeen[0]);
            controller.pause().stop().destroy();
        }
    }
}
