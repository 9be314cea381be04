package selrilix.android.sparpionierbase.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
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

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import selrilix.android.sparpionierbase.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DialogManagerTest {

    private Activity activity;

    @Before
    public void attach() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogManager.attach(activity);
    }

    @After
    public void detach() {
        DialogManager.dismissAllDialogs();
        DialogManager.detach();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void secondDialogCoversFirstAndClosingItRecreatesTheFirst() {
        DialogManager.showMessage("Erster", "eins");
        Dialog first = ShadowDialog.getLatestDialog();
        DialogManager.showMessage("Zweiter", "zwei");
        Dialog second = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());

        second.findViewById(R.id.dialogMessage2Close).performClick();

        Dialog restored = ShadowDialog.getLatestDialog();
        assertFalse(second.isShowing());
        assertNotSame(first, restored);
        assertTrue(restored.isShowing());
        assertEquals("eins", text(restored, R.id.dialogMessage2Message));
    }

    @Test
    public void requestWhileDetachedIsShownOnTheNextAttach() {
        DialogManager.detach();
        DialogManager.showQuestionDialog(R.string.dialog_error_report_fail_title, R.string.dialog_error_report_fail,
                R.string.dialog_ok, R.string.dialog_update_later, null);
        assertFalse(DialogManager.isDialogShowing());

        DialogManager.attach(Robolectric.buildActivity(Activity.class).setup().get());

        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof QuestionDialog);
        assertTrue(shown.isShowing());
        assertEquals(activity.getString(R.string.dialog_ok), text(shown, R.id.dialogQuestionAccept));
    }

    @Test
    public void errorReportSendsTheChosenReasonWithCommentAndDataAndConfirms() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        server.pointAppAt(activity.getApplication());
        AccountManager.get(activity).addAccountExplicitly(new Account("test@example.com", "com.google"), null, null);

        DialogManager.showFeedbackDialog(R.string.errorReportOfferTitle, R.array.errorReportOfferType,
                R.array.errorReportOfferInfo, Arrays.asList("4711"));
        Dialog report = ShadowDialog.getLatestDialog();
        ((Spinner) report.findViewById(R.id.dialogReportErrorSpinner)).setSelection(2);
        ((EditText) report.findViewById(R.id.dialogReportErrorComment)).setText("Heißt Vollmilch");
        report.findViewById(R.id.dialogReportErrorButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);

        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof MessageDialog2); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(activity.getString(R.string.dialog_error_report_success),
                text(ShadowDialog.getLatestDialog(), R.id.dialogMessage2Message));
        List<Map<String, List<String>>> sent = server.received("reportError.php");
        assertEquals(1, sent.size());
        assertEquals(activity.getResources().getStringArray(R.array.errorReportOfferType)[2], sent.get(0).get("type").get(0));
        assertEquals("Heißt Vollmilch", sent.get(0).get("comment").get(0));
        assertTrue(sent.get(0).get("info").get(0).contains("4711"));
        assertFalse(sent.get(0).containsKey("marketrating"));
    }
}
