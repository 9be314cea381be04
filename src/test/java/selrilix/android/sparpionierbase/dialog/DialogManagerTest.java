package selrilix.android.sparpionierbase.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import selrilix.android.sparpionierbase.R;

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
}
