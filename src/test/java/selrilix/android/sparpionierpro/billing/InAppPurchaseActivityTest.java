/*
 * Exercises InAppPurchaseActivity against InAppBillingService's static products and buyer setting
 * and against the StubServer. Products registered with addProduct make up the pricing list,
 * setBuyerPays decides whether the purchase screen returns paid data, and the backend calls are
 * read back through server.received. open() builds the activity and waits until the status text is
 * visible and reads inactive, which every test starts from. setUp resets the server and the
 * billing service and adds a Google account; tearDown destroys the activity.
 */
package selrilix.android.sparpionierpro.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selrilix.android.TestHost.waitFor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.dialogs.RedeemErrorDialog;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseActivityTest {

    /**
     * One server for all tests; reset in setUp.
     */
    private static final StubServer server = StubServer.start();
    private ActivityController<InAppPurchaseActivity> controller;
    private InAppPurchaseActivity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        server.reset();
        server.pointAppAt(app);
        shadowOf(AccountManager.get(app)).addAccount(new Account("test@example.com", "com.google"));
        // Clears products and the buyer setting left by an earlier test.
        InAppBillingService.reset();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private void open() {
        controller = Robolectric.buildActivity(InAppPurchaseActivity.class).setup();
        activity = controller.get();
        final TextView status = activity.findViewById(R.id.status_text);
        // The status text becomes visible only after the store is queried, so waiting for it
        // orders the test after that query.
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.inactive), status.getText().toString());
    }

    private static List<String> texts(View v) {
        // Collects the text of every TextView, including buttons, depth first, so a dialog's title
        // can be found without knowing its layout.
        List<String> result = new ArrayList<>();
        if (v instanceof TextView) {
            result.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                result.addAll(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return result;
    }

    private static boolean showing(Class<?> type) {
        Dialog d = ShadowDialog.getLatestDialog();
        // isInstance is false for null, so no dialog at all counts as not showing.
        return type.isInstance(d) && d.isShowing();
    }

    private static void sellAllFour() {
        // Four durations at 4,99, 12,99, 23,99 and 39,99 €; the pricing assertions below are
        // derived from these prices.
        InAppBillingService.addProduct("sparpionierpro_buy_1months", "4,99 €");
        InAppBillingService.addProduct("sparpionierpro_buy_3months", "12,99 €");
        InAppBillingService.addProduct("sparpionierpro_buy_6months", "23,99 €");
        InAppBillingService.addProduct("sparpionierpro_buy_12months", "39,99 €");
    }

    @Test
    public void storeWithoutProductsShowsTheInventoryError() {
        open();

        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Without products the inventory-failed dialog shows and the pricing list stays empty.
        assertTrue(texts(d.getWindow().getDecorView()).contains(activity.getString(R.string.dialog_inapp_inventory_failed_title)));
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.pricing_list)).getChildCount());
    }

    @Test
    public void productsOfTheStoreArePricedWithSavingAndPricePerDay() {
        sellAllFour();
        open();

        LinearLayout list = activity.findViewById(R.id.pricing_list);
        assertEquals(4, list.getChildCount());
        View threeMonths = list.getChildAt(1);
        assertEquals("3 Monate", ((TextView) threeMonths.findViewById(R.id.duration_text)).getText().toString());
        assertEquals("12,99 €", ((TextView) threeMonths.findViewById(R.id.price_text)).getText().toString());
        // Three times 4,99 € is 14,97 €, so 12,99 € saves 1,98 €, about 13.2 %, shown as 13 %.
        assertEquals("Du sparst 13 %", ((TextView) threeMonths.findViewById(R.id.save_text)).getText().toString());
        // 12,99 € over 90 days is about 14,43 cents a day, shown as 14,4 Cent.
        assertEquals("14,4 Cent pro Tag", ((TextView) threeMonths.findViewById(R.id.base_price_text)).getText().toString());
        // The one-month product is the base price, so its saving text is empty.
        assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.save_text)).getText().toString());
    }

    /** Terms gate, payload, store screen (left once, -1005), then a paid purchase the backend refuses. */
    @Test
    public void paidPurchaseIsSentForVerificationAndRefused() {
        sellAllFour();
        open();
        LinearLayout list = activity.findViewById(R.id.pricing_list);

        // The first purchase asks for the terms; once they are accepted, the payload request goes
        // out once and the store's purchase screen starts.
        list.getChildAt(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialogTermsofuseAccept) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogTermsofuseAccept).performClick();
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InAppBillingService.ACTION_PURCHASE, screen.getAction());
        assertEquals(server.received("developerPayload.php").size(), 1);

        // the buyer leaves the store's screen without paying
        activity.onActivityResult(5784, Activity.RESULT_CANCELED, InAppBillingService.purchaseScreen(screen));
        // A cancelled result shows the aborted toast.
        assertEquals(activity.getString(R.string.dialog_inapp_purchase_aborted), ShadowToast.getTextOfLatestToast());

        // The second attempt starts the purchase screen without asking for the terms again, so the
        // wait is for the started activity itself.
        InAppBillingService.setBuyerPays(true);
        list.getChildAt(0).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent paid = InAppBillingService.purchaseScreen(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        activity.onActivityResult(5784, Activity.RESULT_OK, paid);
        // The backend's refusal ends in RedeemErrorDialog.
        waitFor(() -> showing(RedeemErrorDialog.class));

        Map<String, List<String>> sent = server.received("processBilling.php").get(0);
        // The signature and purchase data are forwarded to processBilling.php unchanged.
        assertEquals(paid.getStringExtra("INAPP_DATA_SIGNATURE"), sent.get("signature").get(0));
        assertEquals(paid.getStringExtra("INAPP_PURCHASE_DATA"), sent.get("purchaseData").get(0));
        // A refused purchase leaves the status inactive.
        assertEquals(activity.getString(R.string.inactive),
                ((TextView) activity.findViewById(R.id.status_text)).getText().toString());
    }
}
