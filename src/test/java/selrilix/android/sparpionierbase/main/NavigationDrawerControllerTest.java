/*
 * Drives the main screen's navigation drawer. setUp clears DialogManager's static state, takes the
 * StubServer from TestHost.backend, sets a fixed location and starts MainActivity with tab extra
 * 4. Tests click entries through `click`, which finds them by the string resource ids the adapter
 * uses as group and child ids. They then check the next started intent, poll for a dialog with
 * runUntil, or read the requests the server recorded. tearDown destroys the activity unless a test
 * already did.
 */
package selrilix.android.sparpionierbase.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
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

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierpro.main.MainActivity;
import selrilix.android.sparpionierpro.main.OptionsActivity;
import selrilix.android.wondaapp.informationactivity.InformationActivity;
import stubserver.StubServer;

/** The drawer of the main screen: its entries, the screens they open and the server calls they make. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerControllerTest {

    private Application app;
    private StubServer server;
    /**
     * Replaced in introBubblesRestartTheMainScreenWithTutorialPages, so tearDown always acts on
     * the latest activity.
     */
    private ActivityController<MainActivity> controller;
    private ExpandableListView drawer;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // as in a fresh process: no dialog left over from the screens of an earlier test
        ReflectionHelpers.setStaticField(DialogManager.class, "dialogStack", new LinkedList<>());
        ReflectionHelpers.setStaticField(DialogManager.class, "pendingActions", new LinkedList<>());
        // All three static fields are reset together, so a queue or pending action left from
        // another test cannot point at this test's activity.
        ReflectionHelpers.setStaticField(DialogManager.class, "currentActivity", null);
        // The returned server is the one whose received() and setLatestAppVersion() the tests use
        // later.
        server = TestHost.backend(app);
        // Set before the activity is built, so the main screen starts with this place already
        // known.
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5413, 9.9158));
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 4)).setup();
        drawer = (ExpandableListView) controller.get().findViewById(R.id.drawer_list);
    }

    @After
    public void tearDown() {
        // Skips the lifecycle calls when the test has already destroyed the activity it holds.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    /**
     * Polls up to 500 times. Each round advances the paused main looper by 50 ms of clock and
     * sleeps 10 ms of real time so background threads such as server calls can finish, which gives
     * at most 25 s of looper time.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // On failure the message is the text of the dialog showing at that moment, which tells
        // what opened instead.
        assertTrue(dialogText(), done.getAsBoolean());
    }

    /** Clicks the drawer entry with this text (a header, or an entry below the header given). */
    private void click(int header, int entry) {
        // Group and child ids of this adapter are the string resource ids of the entries; entry 0
        // means the header itself is clicked.
        ExpandableListAdapter adapter = drawer.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (adapter.getGroupId(g) != header) continue;
            if (entry == 0) {
                // performItemClick needs the flat list position, which is computed from the packed
                // position of group g.
                drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), header);
                return;
            }
            // The group is expanded first so its children have flat positions to click.
            drawer.expandGroup(g);
            for (int c = 0; c < adapter.getChildrenCount(g); c++)
                if (adapter.getChildId(g, c) == entry) {
                    drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), entry);
                    return;
                }
        }
        // The error names the entry by its text, resolved from the resource id.
        throw new AssertionError("no drawer entry " + app.getString(entry == 0 ? header : entry));
    }

    private static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only a showing one counts; otherwise
        // null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static String dialogText() {
        return dialog() == null ? "" : texts(dialog().getWindow().getDecorView());
    }

    /**
     * Depth-first walk that appends the text of every TextView, including buttons and edit fields,
     * each followed by a newline.
     */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        if (view instanceof TextView) all.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }

    private Intent nextStarted() {
        // Idling first runs click handlers that post the start to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so successive calls return the started
        // activities in order.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void entriesOpenTheirScreens() {
        click(R.string.text_item_sparbilanz, 0);
        assertEquals(SavingsActivity2.class.getName(), nextStarted().getComponent().getClassName());
        click(R.string.text_item_options, 0);
        assertEquals(OptionsActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(R.string.text_item_movefeatures, 0);
        assertEquals(MoveFeaturesActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(R.string.text_item_profeatures, 0);
        Intent pro = nextStarted();
        assertEquals(ProFeaturesActivity.class.getName(), pro.getComponent().getClassName());
        // Default true, so a missing extra fails the check just as a true one would.
        assertFalse(pro.getBooleanExtra(FeatureActivity.KEY_SHOW_BUTTON, true));
        click(R.string.text_item_about, R.string.text_item_usedlibraries);
        assertEquals(LicencesActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(R.string.text_item_help, R.string.text_item_faq);
        assertEquals(FAQActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(R.string.text_item_help, R.string.text_item_intro);
        Intent intro = nextStarted();
        assertEquals(InformationActivity.class.getName(), intro.getComponent().getClassName());
        // Default false, so the intro only passes when the extra "p" is present and true.
        assertTrue(intro.getBooleanExtra("p", false));
        click(R.string.text_item_more_contact, R.string.text_item_bewerte_app);
        // Rating opens the store details page of the app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
    }

    @Test
    public void introBubblesRestartTheMainScreenWithTutorialPages() {
        click(R.string.text_item_help, R.string.text_item_intro_bubbles);
        // The click finishes the current main screen and starts a new one with the intent read
        // next.
        assertTrue(controller.get().isFinishing());
        Intent restart = nextStarted();
        // The old activity is destroyed before the restart intent is used to build a new one.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, restart).setup();
        // Expects the current fragment to be a BaseFragment that received the tutorial argument
        // from the restart intent.
        assertTrue(((selrilix.android.sparpionierbase.main.fragment.BaseFragment) controller.get().getCurrentFragment()).hasTutorialArg());
    }

    @Test
    public void smileyInfoShowsTheLegendOfTheSmileys() throws Exception {
        click(R.string.text_item_about, R.string.text_menu_smiley_info_dialog);
        // The legend text is the emotion_legend_super string, so the check follows the resources.
        runUntil(() -> dialogText().contains(app.getString(R.string.emotion_legend_super)));
    }

    @Test
    public void whatsNewShowsTheChangelogOfTheServer() throws Exception {
        click(R.string.text_item_about, R.string.text_item_what_new);
        // "Version 1.0" comes from the server's changelog response, which only arrives after a
        // background request.
        runUntil(() -> dialogText().contains("Version 1.0"));
        // The first changelog request carried the version parameter "1".
        assertEquals("1", server.received("getChangelog_3Uf9L.php").get(0).get("version").get(0));
        // The older changelog entry is shown in the same dialog.
        assertTrue(dialogText().contains("Version 0.9"));
    }

    @Test
    public void updateCheckComparesWithTheLatestVersion() throws Exception {
        click(R.string.text_item_help, R.string.text_item_update);
        // With the server's default latest version the update check shows the dialog with
        // dialogUpdate4Okay, which is closed here.
        runUntil(() -> dialog() != null && dialog().findViewById(R.id.dialogUpdate4Okay) != null);
        dialog().findViewById(R.id.dialogUpdate4Okay).performClick();

        // Raising the latest version to 2 makes the second check show the dialog with
        // dialogUpdateAccept instead.
        server.setLatestAppVersion(2);
        click(R.string.text_item_help, R.string.text_item_update);
        runUntil(() -> dialog() != null && dialog().findViewById(R.id.dialogUpdateAccept) != null);
        dialog().findViewById(R.id.dialogUpdateAccept).performClick();
        // Accepting opens the store details page of the app's own package.
        assertEquals("market://details?id=" + app.getPackageName(), nextStarted().getDataString());
    }

    @Test
    public void anonymousFeedbackReachesTheServer() throws Exception {
        click(R.string.text_item_more_contact, R.string.text_menu_contact_anonymous);
        runUntil(() -> dialog() != null && dialog().findViewById(R.id.dialogReportErrorButton) != null);
        ((EditText) dialog().findViewById(R.id.dialogReportErrorComment)).setText("Tolle App");
        dialog().findViewById(R.id.dialogReportErrorButton).performClick();
        // The request runs in the background, so the test waits until the server has recorded it.
        runUntil(() -> !server.received("reportError.php").isEmpty());
        assertTrue(server.received("reportError.php").get(0).toString().contains("Tolle App"));
    }
}
