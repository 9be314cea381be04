/*
 * Drives MainActivity, opened straight on its fuel tab, under Robolectric and checks the station
 * list, the station detail and the complaint dialog against what the StubServer backend answers
 * and records. setUp points the app at the server, fixes the location and registers a
 * BillingService binder before the activity is built. close shuts the activity down after each
 * test. Answers arrive asynchronously, so every check goes through waitFor, which keeps advancing
 * the main looper until a condition holds. stationNames and digits read what the screen shows, and
 * sent reads the forms the app posted.
 */
package selrilix.android.sparpionierbase.gasoline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.imagedownload.BillingService;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierpro.main.MainActivity;
import stubserver.StubServer;

/** The fuel tab against the backend stand-in: station list, station detail and complaint. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class GasolineFragmentTest {

    private Application app;
    private StubServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The returned server records every form it receives per endpoint, and sent() and the
        // complaint assertions read those forms back through received().
        server = TestHost.backend(app);
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5413, 9.9158));
        // Android binds the app's own service that the ad views report to
        BillingService billing = Robolectric.buildService(BillingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BillingService.class), billing.onBind(null));
        // The extra "tab" = 2 selects the fuel tab at start, so the first station search runs
        // during setup() with no further action from the test.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", 2));
        activity = controller.setup().get();
    }

    @After
    public void close() {
        // Runs the activity through pause, stop and destroy after each test.
        controller.pause().stop().destroy();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds, each moving the looper clock 50 ms and sleeping 10 ms of real
        // time so background threads can deliver. That gives about 25 s of looper time and at
        // least 5 s of real time before the final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private View page() {
        // Re-read on every call because the shown fragment changes, for example from the list to
        // the station detail after a row click.
        return activity.getCurrentFragment().getView();
    }

    /** Brand names of the rows the list shows, top to bottom. */
    private List<String> stationNames() {
        RecyclerView list = (RecyclerView) page().findViewById(R.id.gasoline_list);
        List<String> names = new ArrayList<>();
        // Counts the child views the RecyclerView has laid out, not the adapter's items, so rows
        // beyond the visible height would be missing here.
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return names;
    }

    /** The four digits a price view shows (its segment pictures). */
    private String digits(int priceViewId) {
        LinearLayout view = (LinearLayout) page().findViewById(priceViewId);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            // Each digit child's drawable was created from a resource, and its entry name minus
            // "segment_" is the digit. Four such pictures give a string like "1659".
            int res = shadowOf(((DigitView) view.getChildAt(i)).getDrawable()).getCreatedFromResId();
            s.append(app.getResources().getResourceEntryName(res).replace("segment_", ""));
        }
        return s.toString();
    }

    private List<String> sent(String key) {
        List<String> values = new ArrayList<>();
        // One form per getGasolineList.php request, in the order received. Each form contributes
        // the first value of the key, so the last element comes from the newest request.
        for (Map<String, List<String>> form : server.received("getGasolineList.php"))
            values.add(form.get(key).get(0));
        return values;
    }

    @Test
    public void typeAndRadiusListTheStandInsStationsCheapestFirst() throws Exception {
        // first visit: Diesel within 2 km
        waitFor(() -> stationNames().size() == 2);
        // assertEquals on lists compares position by position, so this also checks the row order.
        assertEquals(Arrays.asList("Leine-Tank", "Nordstern"), stationNames());

        Spinner type = (Spinner) activity.findViewById(R.id.gasoline_navigation);
        Spinner radius = (Spinner) activity.findViewById(R.id.gasoline_radius);
        // The position comes from FuelType.E5's ordinal, which relies on the spinner listing fuel
        // types in enum order.
        type.setSelection(FuelType.E5.ordinal());
        radius.setSelection(1);
        waitFor(() -> stationNames().size() == 4);
        // Rows show brand names only, so two stations of one brand appear twice.
        assertEquals(Arrays.asList("Freie Tankstelle Grone", "Leine-Tank", "Nordstern", "Leine-Tank"), stationNames());
        // Only the last request is checked, because each spinner change can start its own request
        // with the intermediate selection.
        assertEquals("E5", sent("gastype").get(sent("gastype").size() - 1));
        assertEquals("5000", sent("radius").get(sent("radius").size() - 1));
    }

    @Test
    public void stationDetailShowsPricesAndOpeningHoursAndComplaintReachesTheStandIn() throws Exception {
        waitFor(() -> stationNames().size() == 2);
        RecyclerView list = (RecyclerView) page().findViewById(R.id.gasoline_list);
        list.getChildAt(0).performClick();
        // The name view is null-checked first because the detail page may not be built yet while
        // the list is still shown.
        waitFor(() -> page().findViewById(R.id.GD_station_name) != null
                && "Leine-Tank".contentEquals(((TextView) page().findViewById(R.id.GD_station_name)).getText()));

        // Prices are read as four digits with no separator, so a diesel price shown as 1659 here.
        assertEquals("1659", digits(R.id.GD_priceView_diesel));
        assertEquals("1739", digits(R.id.GD_priceView_e10));
        assertEquals("1799", digits(R.id.GD_priceView_super));
        LinearLayout hours = (LinearLayout) page().findViewById(R.id.GD_openingtimes_container);
        assertEquals(2, hours.getChildCount());
        // Each opening-hours row is a LinearLayout with the day range as child 0 and the times as
        // child 1.
        assertEquals("Mo-Fr", ((TextView) ((LinearLayout) hours.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals("06:00 - 22:00", ((TextView) ((LinearLayout) hours.getChildAt(0)).getChildAt(1)).getText().toString());

        // a price in the wrong form is refused by the dialog, nothing is sent
        shadowOf(activity).clickMenuItem(R.id.menu_reportGasolineError);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.complaintTypeSpinner)).setSelection(Complaint.ComplaintType.wrongPriceDiesel.ordinal());
        // Spinner selection callbacks are posted to the looper, so idling lets the dialog register
        // the chosen complaint type before the price is typed.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) dialog.findViewById(R.id.complaintCorrection)).setText("1.45");
        dialog.findViewById(R.id.submitComplaint).performClick();
        // The refusal toast is checked without waiting, so it is raised synchronously inside the
        // click.
        assertEquals(app.getString(R.string.wrongPriceFormat), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received("sendGasolineComplaint.php").isEmpty());

        // the corrected price reaches the stand-in and the success message follows
        ((EditText) dialog.findViewById(R.id.complaintCorrection)).setText("1,649");
        dialog.findViewById(R.id.submitComplaint).performClick();
        // Three conditions must hold together: exactly one complaint was received, a dialog is
        // showing, and that dialog carries the success text.
        waitFor(() -> server.received("sendGasolineComplaint.php").size() == 1
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage2Message) != null // past the "sending" dialog
                && app.getString(R.string.dialog_complaint_success)
                .contentEquals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage2Message)).getText()));
        Map<String, List<String>> form = server.received("sendGasolineComplaint.php").get(0);
        // Station id and version come from the station clicked in the list, the first row
        // "Leine-Tank".
        assertEquals("g1", form.get("gasStationID").get(0));
        assertEquals("4", form.get("gasStationVersion").get(0));
        assertEquals("wrongPriceDiesel", form.get("complaintType").get(0));
        assertEquals("1.649", form.get("price").get(0));
    }
}
