/*
 * Robolectric tests for the static DialogManager. They cover stacking, where a new dialog hides
 * the one below and closing it rebuilds the lower dialog; requests made while no activity is
 * attached; the order of the info dialog's feature rows; and the error-report flow posting to the
 * stub server's reportError.php. Each test gets a fresh activity attached before it and released
 * after it, because the manager is reached only through static calls. Dialogs are found with
 * ShadowDialog.getLatestDialog, and the main looper is idled wherever listeners or server answers
 * are posted to it.
 */
package selrilix.android.sparpionierbase.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    private Activity activity;

    @Before
    public void attach() {
        // setup() takes the activity through create, start and resume, so it can show dialogs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogManager.attach(activity);
    }

    @After
    public void detach() {
        // Dismisses first, so no dialog from this test is left open when the manager lets go of
        // the activity.
        DialogManager.dismissAllDialogs();
        DialogManager.detach();
    }

    private static String text(Dialog d, int id) {
        return text(d.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void secondDialogCoversFirstAndClosingItRecreatesTheFirst() {
        // A one-element array lets the lambda increment a counter that belongs to the test method.
        int[] closed = {0};
        DialogManager.showMessageWithListener("Erster", "eins", dialog -> closed[0]++);
        Dialog first = ShadowDialog.getLatestDialog();
        DialogManager.showMessage("Zweiter", "zwei");
        Dialog second = ShadowDialog.getLatestDialog();
        // The first dialog is only hidden, not closed, which is why its listener must not have run
        // yet.
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());

        second.findViewById(R.id.dialogMessage2Close).performClick();

        Dialog restored = ShadowDialog.getLatestDialog();
        assertFalse(second.isShowing());
        // Closing the second dialog builds a new dialog object for the first message instead of
        // showing the old one again. The test therefore checks that the object differs and that
        // the message text matches.
        assertNotSame(first, restored);
        assertTrue(restored.isShowing());
        assertEquals("eins", text(restored, R.id.dialogMessage2Message));
        // covering and restoring are no closing: the listener runs once, when the user closes it
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, closed[0]);
        restored.findViewById(R.id.dialogMessage2Close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed[0]);
    }

    @Test
    public void closingAnUpdatePromptOverAMessageLeavesTheMessage() {
        DialogManager.showMessage("Hinweis", "unten");
        // the drawer's update check closes the prompt from its listener
        DialogManager.showOptionalUpdateDialog(new UpdateDialog.UpdateDialogListener() {
            @Override public void onOkay() { DialogManager.dismissCurrent(); }
            @Override public void onClose() { DialogManager.dismissCurrent(); }
        });
        // The click reaches the update prompt, whose listener calls dismissCurrent. The message
        // below must then come back rather than be closed as well.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogUpdate4Close).performClick();

        Dialog below = ShadowDialog.getLatestDialog();
        assertTrue(below.isShowing());
        assertEquals("unten", text(below, R.id.dialogMessage2Message));
    }

    @Test
    public void infoDialogListsTheFeaturesWithTheProPointsInTheirPlaces() {
        DialogManager.showInfoDialog();
        Dialog info = ShadowDialog.getLatestDialog();
        View decor = info.findViewById(android.R.id.content);
        // Robolectric does not lay out the dialog on its own. Measuring and laying it out at 320
        // by 2000 px gives each row a real top.
        decor.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 320, 2000);

        ViewGroup rows = (ViewGroup) info.findViewById(R.id.haekchen_rl);
        List<View> byTop = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) byTop.add(rows.getChildAt(i));
        // Sorting by getTop checks the order on screen, not the child index: P1 to P3 must sit
        // after point 3 and before point 4.
        byTop.sort((a, b) -> a.getTop() - b.getTop());
        List<String> shown = new ArrayList<>();
        for (View row : byTop) shown.add(text(row, R.id.dialogHaekchenText));
        // A strictly increasing top also rules out two rows stacked at the same height.
        for (int i = 1; i < byTop.size(); i++) assertTrue(byTop.get(i).getTop() > byTop.get(i - 1).getTop());
        int[] expected = {R.string.dialog_infoaboutsp_dasbietetsp_punkt1, R.string.dialog_infoaboutsp_dasbietetsp_punkt2,
                R.string.dialog_infoaboutsp_dasbietetsp_punkt3, R.string.dialog_infoaboutsp_dasbietetsp_punktP1,
                R.string.dialog_infoaboutsp_dasbietetsp_punktP2, R.string.dialog_infoaboutsp_dasbietetsp_punktP3,
                R.string.dialog_infoaboutsp_dasbietetsp_punkt4, R.string.dialog_infoaboutsp_dasbietetsp_punkt5,
                R.string.dialog_infoaboutsp_dasbietetsp_punkt6, R.string.dialog_infoaboutsp_dasbietetsp_punkt7};
        List<String> want = new ArrayList<>();
        for (int id : expected) want.add(activity.getString(id));
        assertEquals(want, shown);
        assertTrue(text(info, R.id.dialogInfoAboutSpDasBietetSpHeadline).contains(activity.getString(R.string.app_name)));
    }

    @Test
    public void requestWhileDetachedIsShownOnTheNextAttach() {
        // Detaching first leaves the request no activity to show in, so it must be held.
        DialogManager.detach();
        DialogManager.showQuestionDialog(R.string.dialog_error_report_fail_title, R.string.dialog_error_report_fail,
                R.string.dialog_ok, R.string.dialog_update_later, null);
        assertFalse(DialogManager.isDialogShowing());

        // The held question dialog must appear as soon as the new activity is attached, with no
        // looper idling in between.
        DialogManager.attach(Robolectric.buildActivity(Activity.class).setup().get());

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof QuestionDialog);
        assertTrue(shown.isShowing());
        assertEquals(activity.getString(R.string.dialog_ok), text(shown, R.id.dialogQuestionAccept));
    }

    @Test
    public void errorReportSendsTheChosenReasonWithCommentAndDataAndConfirms() throws Exception {
        // Starts the stub server with the app pointed at it, so the report request lands there.
        StubServer server = TestHost.backend(activity.getApplication());

        DialogManager.showFeedbackDialog(R.string.errorReportOfferTitle, R.array.errorReportOfferType,
                R.array.errorReportOfferInfo, Arrays.asList("4711"));
        Dialog report = ShadowDialog.getLatestDialog();
        ((Spinner) report.findViewById(R.id.dialogReportErrorSpinner)).setSelection(2);
        ((EditText) report.findViewById(R.id.dialogReportErrorComment)).setText("Heißt Vollmilch");
        report.findViewById(R.id.dialogReportErrorButton).performClick();
        // Sending swaps in a LoadingDialog at once; the confirmation arrives asynchronously.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);

        // Polls up to 1000 rounds of idling plus a 10 ms sleep until the success MessageDialog2 is
        // the latest dialog.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof MessageDialog2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(activity.getString(R.string.dialog_error_report_success),
                text(ShadowDialog.getLatestDialog(), R.id.dialogMessage2Message));
        // received gives one map per request, from each parameter name to its list of values.
        List<Map<String, List<String>>> sent = server.received("reportError.php");
        assertEquals(1, sent.size());
        // type carries the text of the chosen item, index 2 of the array, not the index itself.
        assertEquals(activity.getResources().getStringArray(R.array.errorReportOfferType)[2], sent.get(0).get("type").get(0));
        assertEquals("Heißt Vollmilch", sent.get(0).get("comment").get(0));
        // info has to contain the id passed as the dialog's data.
        assertTrue(sent.get(0).get("info").get(0).contains("4711"));
        assertFalse(sent.get(0).containsKey("marketrating"));

        // only the option at index 8 ("Markt bewerten") sends the chosen market rating
        DialogManager.showFeedbackDialog(R.string.errorReportOfferTitle, R.array.errorReportOfferType,
                R.array.errorReportOfferInfo, Arrays.asList("4711"));
        report = ShadowDialog.getLatestDialog();
        ((Spinner) report.findViewById(R.id.dialogReportErrorSpinner)).setSelection(8);
        ((Spinner) report.findViewById(R.id.dialogReportErrorMarketRatingSpinner)).setSelection(1);
        report.findViewById(R.id.dialogReportErrorButton).performClick();
        // Waits for the second request, since there is no dialog check for it this time.
        for (int i = 0; i < 1000 && server.received("reportError.php").size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // marketrating is the text of item 1 of the rating array, read from the second request.
        assertEquals(activity.getResources().getStringArray(R.array.errorReportRateMarket)[1],
                server.received("reportError.php").get(1).get("marketrating").get(0));
    }
}
