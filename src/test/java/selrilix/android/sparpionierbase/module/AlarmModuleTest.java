/*
 * Runs AlarmModule's startup check against a StubServer whose minimum, latest and terms versions
 * each test sets, and clicks through the dialogs that DialogManager shows on a Robolectric
 * activity. Each test records the listener callbacks in calls, in order. It then checks that
 * sequence, the requests the server received, and the acceptance flag kept in the
 * "TermOfUseAcceptance" ContextCache. setUp must finish before a module is built, because it
 * points the app at the server and attaches the dialog host. tearDown dismisses and detaches, so
 * no dialog carries over into the next test.
 */
package selrilix.android.sparpionierbase.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import stubserver.StubServer;

/** The startup check: config and terms from the backend stand-in, acceptance sent back. */
@RunWith(RobolectricTestRunner.class)
public class AlarmModuleTest {

    /**
     * Callback names in arrival order; tests compare the whole list, so an extra, missing or
     * reordered callback fails them.
     */
    private final List<String> calls = new ArrayList<>();
    private StubServer server;

    private final AlarmModule.AlarmModuleListener listener = new AlarmModule.AlarmModuleListener() {
        // Recorded as "terms"; it always answers true, so every test runs with a listener that
        // lets the terms step go ahead.
        @Override public boolean onModuleResult(Integer message, Integer button, boolean serviceImportant) { calls.add("terms"); return true; }
        @Override public void onClose() { calls.add("close"); }
        @Override public void onRetry() { calls.add("retry"); }
        @Override public void onContinue() { calls.add("continue"); }
        @Override public void onQuit() { calls.add("quit"); }
        @Override public void onRate() { calls.add("rate"); }
    };

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        server = TestHost.backend(app);
        // Minimum and latest both at 1 is the baseline in which no update dialog comes up; tests
        // that raise either value to 2 get the update dialogs instead.
        server.setMinAppVersion(1);
        server.setLatestAppVersion(1);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The module's dialogs appear on this attached activity, and the tests find and click them
        // there through ShadowDialog.
        DialogManager.attach(activity);
    }

    @After
    public void tearDown() {
        DialogManager.dismissAllDialogs();
        DialogManager.detach();
    }

    /**
     * Polls up to 1000 times, each time running pending main-looper tasks and sleeping 10 ms,
     * which gives background work roughly 10 s to post its results; the final assert fails the
     * test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * True only when the newest dialog is showing and contains the given view id, which is how the
     * tests tell the terms, update and message dialogs apart.
     */
    private static boolean showing(int viewId) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(viewId) != null;
    }

    private static boolean accepted() {
        // Reads the persisted flag straight from storage rather than from the module, defaulting
        // to false when the key was never written.
        ContextCache terms = new ContextCache("TermOfUseAcceptance");
        terms.load(RuntimeEnvironment.getApplication());
        return terms.get("acceptedTermsofuse", Boolean.class, Boolean.FALSE);
    }

    @Test
    public void acceptingTheServersTermsSendsTheirVersionAndLetsStartupGoOn() throws Exception {
        server.setTermsVersion(7);
        AlarmModule module = new AlarmModule(listener, true);

        // After setUp the device has an account, so the check goes ahead and contacts the server.
        assertTrue(module.hasAccount());
        waitFor(() -> showing(R.id.dialogTermsofuseAccept));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogTermsofuseAccept).performClick();
        waitFor(() -> calls.contains("continue"));

        // Exactly one acceptance request is expected, carrying the server's terms version 7 as the
        // string "7" and a non-empty oauth_token.
        List<Map<String, List<String>>> sent = server.received("acceptTermsOfUse_2bfgire.php");
        assertEquals(1, sent.size());
        assertEquals("7", sent.get(0).get("terms").get(0));
        assertFalse(sent.get(0).get("oauth_token").get(0).isEmpty());
        assertEquals(List.of("terms", "continue"), calls);
        assertTrue(accepted());
    }

    @Test
    public void anAppOlderThanTheServersMinimumOnlyOffersTheUpdateAndNeverTheTerms() throws Exception {
        // A minimum of 2 makes the installed app too old, so only the mandatory update dialog is
        // offered.
        server.setMinAppVersion(2);
        server.setLatestAppVersion(2);
        new AlarmModule(listener, true).hasAccount();

        waitFor(() -> showing(R.id.dialogUpdate2Accept));
        // Accept and then close on the update dialog yield "rate" and then "close", and no
        // acceptance request is ever sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogUpdate2Accept).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogUpdate2Close).performClick();

        assertEquals(List.of("rate", "close"), calls);
        assertTrue(server.received("acceptTermsOfUse_2bfgire.php").isEmpty());
    }

    @Test
    public void aNewerVersionOffersTheUpdateAndShowsTheTermsOnceWhenItIsPostponed() throws Exception {
        server.setLatestAppVersion(2);
        new AlarmModule(listener, true).hasAccount();

        // Raising only the latest version shows the optional update dialog first, before anything
        // has reached the listener.
        waitFor(() -> showing(R.id.dialogUpdateDeny));
        assertTrue(calls.isEmpty());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogUpdateDeny).performClick();
        waitFor(() -> showing(R.id.dialogTermsofuseAccept));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogTermsofuseAccept).performClick();
        waitFor(() -> calls.contains("continue"));

        assertEquals(List.of("terms", "continue"), calls);
    }

    @Test
    public void aDeviceWithoutGoogleAccountSendsNothing() {
        AccountManager am = AccountManager.get(RuntimeEnvironment.getApplication());
        // Removes every account of type "com.google", so hasAccount finds none.
        for (Account a : am.getAccountsByType("com.google")) am.removeAccountExplicitly(a);

        assertFalse(new AlarmModule(listener, true).hasAccount());
        // Without an account, not even the checkApp request is made.
        assertTrue(server.received("checkApp_3nwe12.php").isEmpty());
    }

    @Test
    public void anUnreachableServerShowsTheNoTermsDialogAndStartupGoesOnWithoutAcceptance() throws Exception {
        // The config request fails with HTTP 500, which should lead to the message dialog carrying
        // the no-internet title instead of the terms.
        server.failWith("checkApp_3nwe12.php", 500, "kaputt");
        new AlarmModule(listener, true).hasAccount();

        waitFor(() -> showing(R.id.dialogMessage2Close));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_no_TOS_no_internet_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage2Title)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage2Close).performClick();
        waitFor(() -> calls.contains("continue"));

        // Closing that dialog only continues startup: no "terms" callback, no acceptance request,
        // and the stored flag stays false.
        assertEquals(List.of("continue"), calls);
        assertTrue(server.received("acceptTermsOfUse_2bfgire.php").isEmpty());
        assertFalse(accepted());
    }
}
