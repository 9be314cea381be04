/*
 * Robolectric tests for StartActivity's startup chain against the stub server. setUp resets the
 * static state of DialogManager, LocationTracker and InAppPurchaseActivity by reflection, clears
 * and attaches the server, grants the account and fine-location permissions and enables the
 * network provider. Tests drive the chain with runUntil, which advances the main looper clock, and
 * inspect dialogs through dialog and texts. The last test calls handleModuleResult directly on an
 * activity that was only constructed.
 */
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

/** The start chain of the launcher against the stand-in, which never reports Pro active. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private Application app;
    private StubServer server;

    /**
     * Only the first two tests set it; the third builds its activity without setup and keeps it
     * out of tearDown.
     */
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
        // Cleared like the dialog fields, so no tracker from an earlier test is reused.
        ReflectionHelpers.setStaticField(LocationTracker.class, "instance", null);
        ReflectionHelpers.setStaticField(InAppPurchaseActivity.class, "activityOpen", false);
        server = StubServer.start();
        // reset clears earlier recorded requests, so the request counts below see only this test;
        // pointAppAt then aims the app's requests at this server.
        server.reset();
        server.pointAppAt(app);
        // GET_ACCOUNTS lets the chain read the Google account; fine location, together with the
        // enabled network provider below, lets location lookups proceed.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION);
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5413, 9.9158));
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Up to 1000 rounds, each advancing the looper clock by 100 ms and sleeping 20 ms for other
     * threads, so at most about 100 s of simulated time. The closing assertion rechecks the
     * condition and, if it still fails, gives the text of the showing dialog as its message, or an
     * empty one if none shows.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(dialog() == null ? "" : texts(dialog().getWindow().getDecorView()), done.getAsBoolean());
    }

    /**
     * A dismissed latest dialog counts as none.
     */
    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Depth-first, each TextView's text followed by a newline; buttons are TextViews, so their
     * labels are included.
     */
    private static String texts(android.view.View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    @Test
    public void chainRunsToTheProCheckAndTakesTheExpiredPath() throws Exception {
        // With an account present the chain can go past the account step.
        AccountManager.get(app).addAccountExplicitly(new Account("test@example.com", "com.google"), null, null);
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();

        // the terms of the stand-in's checkApp answer come up; accepting them goes on
        runUntil(() -> dialog() != null && dialog().findViewById(R.id.dialogTermsofuseAccept) != null);
        // checkApp must have been called exactly once by the time the terms show.
        assertEquals(1, server.received("checkApp_3nwe12.php").size());
        dialog().findViewById(R.id.dialogTermsofuseAccept).performClick();

        // Waits until the Pro status was asked and the launcher is finishing.
        runUntil(() -> !server.received("getProStatus_2bfgire.php").isEmpty() && start.isFinishing());
        assertEquals(1, server.received("acceptTermsOfUse_2bfgire.php").size());
        // Several activities may have been started; skips ahead to the InAppPurchaseActivity one.
        // If none was started, expired ends as null and the next line throws NullPointerException.
        Intent expired = shadowOf(app).getNextStartedActivity();
        while (expired != null && !InAppPurchaseActivity.class.getName().equals(expired.getComponent().getClassName()))
            expired = shadowOf(app).getNextStartedActivity();
        assertTrue(expired.getBooleanExtra("extra_expired", false));
    }

    @Test
    public void withoutAGoogleAccountTheChainWaits() throws Exception {
        // No account added in this test.
        controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity start = controller.get();
        runUntil(() -> dialog() != null);
        assertTrue(texts(dialog().getWindow().getDecorView()).contains(app.getString(R.string.dialog_no_account_title)));
        // After dismissal a dialog must come up again, while neither checkApp nor getProStatus is
        // ever requested and the activity stays open.
        dialog().dismiss();
        runUntil(() -> dialog() != null);
        assertTrue(server.received("checkApp_3nwe12.php").isEmpty());
        assertTrue(server.received("getProStatus_2bfgire.php").isEmpty());
        assertFalse(start.isFinishing());
    }

    @Test
    public void termsShowOnlyWhileTheCurrentVersionIsNotAccepted() {
        // Only constructed (get without setup), so handleModuleResult runs with no lifecycle
        // behind it.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).get();
        // Four cases: true for (2, 3, true) and (null, 3, true), true for (3, 3, false), and false
        // only for (3, 3, true).
        assertTrue(start.handleModuleResult(2, 3, true));
        assertTrue(start.handleModuleResult(null, 3, true));
        assertTrue(start.handleModuleResult(3, 3, false));
        assertFalse(start.handleModuleResult(3, 3, true));
    }
}
