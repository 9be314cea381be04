/*
 * Shows the subscription offers from the billing inventory as tappable rows. Each row has its
 * price, a cost per day and a discount against the first offer, and the screen also shows the pro
 * status and an optional promotion from the server. onCreate starts billing setup, which leads to
 * queryInventory, showPricing and showPricingItems. A row tap sets pendingIndex and hands a
 * purchase or redeem to the BillingController, and the callback methods below clear pendingIndex
 * and the overlay and mostly reload the inventory. A static flag guarded by purchaseLock records
 * whether an instance is open, so redirectIfExpired skips starting another; when started with
 * extra_expired, finish routes the user onward based on the server status.
 */
package selrilix.android.sparpionierpro.billing;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import selrilix.android.sparpionierbase.ads.ResponseFlags;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.network.general.ProStatusRequest;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.ToolbarNavigator;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.billingapi.BaseBillingController;
import selrilix.android.sparpionierpro.billingapi.BillingInventory;
import selrilix.android.sparpionierpro.billingapi.BillingPurchase;
import selrilix.android.sparpionierpro.billingapi.BillingResult;
import selrilix.android.sparpionierpro.billingapi.ProductDetails;
import selrilix.android.sparpionierpro.dialogs.DialogHelper;
import selrilix.android.sparpionierpro.dialogs.RedeemErrorDialog;
import selrilix.android.sparpionierpro.main.MainActivity;
import selrilix.android.sparpionierpro.main.StartActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InAppPurchaseActivity extends AppCompatActivity implements PurchaseCallback,
                                                       BillingStateListener {

    /**
     * How many days does each item cost? This is required
     * to calculate our discount via price per single day.
     */
    private static final int[] durationDays = new int[]{ 30, 90, 180, 365 };

    /**
     * Titles of the purchase items.
     */
    private static List<String> pageTitles;

    /**
     * UI elements of the activity
     */
    private LinearLayout pricingList;
    private ExpandableListView infoList;

    /**
     * Billing
     */
    private volatile BillingPurchase pendingPurchase = null;
    /**
     * -1 means no purchase or redeem is running. A row tap stores the row index here and further
     * taps are ignored until an outcome callback sets it back to -1. onPurchased and
     * onInvalidPurchase leave it set, so taps stay blocked while verification or the retry dialog
     * is in progress.
     */
    private volatile int pendingIndex = -1;
    /**
     * Set by updateStatus only when the server reports an active status; finish reads it to decide
     * where an expired-start session continues.
     */
    private boolean proActive = false;
    /**
     * Null until the first successful inventory query; showPricing dereferences it, so it must
     * only run after queryInventory succeeded.
     */
    private BillingInventory inventory;
    /**
     * Created in onCreate and disposed in onDestroy; onActivityResult passes results to it before
     * the superclass sees them.
     */
    private BillingController purchaseManager;
    /**
     * Maps a SKU index to the purchase the inventory already holds for it, or null when the item
     * is not owned; rebuilt by every showPricing call and read by the redeem row's click handler.
     */
    private SparseArray<BillingPurchase> purchasesByIndex = new SparseArray<BillingPurchase>();

    /**
     * Server communication
     */
    private final ProStatusRequest requestLoader = new ProStatusRequest();
    /**
     * Receives the ProStatusRequest answer and updates the status line, proActive and the
     * promotion list.
     */
    private final PromotionCallback statusCallback = new PromotionCallback();

    /**
     * Set to false once the expired dialog has been shown.
     */
    private boolean expiredHandled = true;

    /**
     * Guards the flag telling whether the activity is currently open.
     */
    private static final Object purchaseLock = new Object();
    /**
     * Static so it is shared across instances; true from onCreate until finish, and read through
     * isProActive.
     */
    private static Boolean activityOpen = false;

    @Override
    public void onCreate(Bundle bundle) {
        // Marked open before anything else so that a redirectIfExpired call arriving meanwhile
        // does not start a second instance.
        synchronized(purchaseLock) {
            activityOpen = true;
        }
        super.onCreate(bundle);
        setContentView(R.layout.activity_inapppurchase);
        ToolbarNavigator.create(this);

        // Init simple fields
        pageTitles = Arrays.asList(getResources().getStringArray(R.array.inapp_purchase_titles));

        // Init purchase manager
        purchaseManager = new BillingController(this);

        // Find UI elements
        pricingList = (LinearLayout)findViewById(R.id.pricing_list);
        // Stays invisible until the first showPricing call, so if billing setup fails the pricing
        // list never appears.
        pricingList.setVisibility(View.INVISIBLE);
        // A null response without failure puts the status line in its waiting state, spinner shown
        // and text hidden, until statusCallback answers.
        updateStatus(null, false);
        setLoading(true);

        // Create the info list
        infoList = (ExpandableListView)findViewById(R.id.info_container);
        // A single collapsible header whose only child is the info text.
        infoList.setAdapter(new ExpandableInfoAdapter(getText(R.string.inapp_purchase_info_header),
                                                      getText(R.string.inapp_purchase_info)));

        // Start in-app setup unless the inventory is already known
        if(inventory == null) {
            // Setup runs asynchronously; only on success is the inventory queried, while on
            // failure the overlay is removed and the list stays hidden.
            purchaseManager.startSetup(new BaseBillingController.SetupFinishedListener() {

                @Override
                public void onSetupFinished(BillingResult result) {
                    if(result.isSuccess()) {
                        AppLog.info(this, "Setup successful!");
                        queryInventory();
                    } else {
                        AppLog.warn(this, "Setup failed");
                        setLoading(false);
                    }
                }

            });
        } else
            showPricing();

        // Start async loading for valid until date
        requestLoader.setListener(statusCallback);
        // Runs alongside billing setup; the answer arrives in statusCallback.
        requestLoader.requestStatus();
    }

    /**
     * Opens this activity as a new task if it is not open yet.
     * @return true if the activity was started
     */
    public static boolean redirectIfExpired() {
        // Checks the open flag, not a license: a new instance is started only when none is
        // currently open.
        if(!isProActive()) {
            // Redirect to this activity
            Intent myIntent = new Intent(AppUtils.getAppContext(), InAppPurchaseActivity.class);
            // onResume uses this extra to show the expired dialog, and finish uses it to route the
            // user onward.
            myIntent.putExtra("extra_expired", true);
            // Required because the start comes from the application context rather than from an
            // Activity.
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppUtils.getAppContext().startActivity(myIntent);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with DialogHelper.detach in onPause.
        DialogHelper.showDialog(this);

        // Show the expired dialog if it was not handled yet
        if(getIntent().getBooleanExtra("extra_expired", false) && expiredHandled) {
            // Prevent showing this dialog forever
            expiredHandled = false;

            // Dismiss all dialogs and show this one
            DialogHelper.dismissAllDialogs();
            // Other open dialogs are dismissed first so the expired notice is the only one shown;
            // expiredHandled was cleared above, so later onResume calls on this instance skip it.
            DialogHelper.showResourceDialog(R.string.dialog_pro_expired_title,
                                            R.string.dialog_pro_expired);
        }

        synchronized(this) {
            if(pendingIndex != -1) {
            }
        }
    }

    @Override
    public void onPause() {
        DialogHelper.detach();
        super.onPause();
    }

    /**
     * Runs for every finish call, including the default back handling, so an expired-start session
     * always continues somewhere.
     */
    @Override
    public void finish() {
        // Route to StartActivity or restart app if requested
        if(getIntent().getBooleanExtra("extra_expired", false)) {
            Intent startIntent;
            // Active users get a fresh task at StartActivity. A still-expired license instead
            // sends MainActivity a request to close the app, bringing the existing MainActivity to
            // the top rather than stacking a new one.
            if(proActive) {
                startIntent = new Intent(this, StartActivity.class)
                                      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                // Set close flag if license is still expired
                startIntent = new Intent(this, MainActivity.class)
                                      .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                      .putExtra("pro_expired_close_app", true);
            }

            startActivity(startIntent);
        }

        super.finish();

        // Mark activity as closed
        synchronized(purchaseLock) {
          // From here on, redirectIfExpired may start a new instance.
          activityOpen = false;
        }
    }

    /**
     * @return whether this activity is currently open
     */
    public static boolean isProActive() {
        synchronized(purchaseLock) {
            return activityOpen;
        }
    }

    /**
     * Clears the rows, shows the overlay and asks the controller for products. On failure a dialog
     * explains it and the list stays empty; on success the new inventory replaces the old one and
     * the rows are rebuilt.
     */
    private void queryInventory() {
        // Empty the price list
        pricingList.removeAllViews();

        // Show loading animation layer
        setLoading(true);

        // Query inventory
        purchaseManager.queryProducts(true, new BaseBillingController.InventoryFinishedListener() {
            @Override
            public void onInventoryFinished(BillingResult result, BillingInventory newInventory) {
                if(result.isFailure()) {
                    AppLog.error(this, result.getMessage());
                    setLoading(false);
                    DialogHelper.showResourceDialog(R.string.dialog_inapp_inventory_failed_title,
                                                    R.string.dialog_inapp_inventory_failed);
                } else {
                    AppLog.info(this, "QueryInventoryCall successful!");
                    inventory = newInventory;
                    showPricing();
                    setLoading(false);
                }
            }
        });
    }

    /**
     * Fills the pricing list from the inventory.
     */
    private void showPricing() {
        // firstPrice remains 0 unless the SKU at index 0 has details; it is the one-month
        // reference for calculateDiscount.
        float firstPrice = 0, priceValue;
        float basePriceValue;

        // Add a new entry for each purchase item
        List<PricingItem> pricingItems = new ArrayList<PricingItem>();
        purchasesByIndex.clear();
        for(int i = 0; i < BillingController.SUBSCRIPTION_SKUS.size(); i++) {

            // Get value from inventory - may be null on error
            String sku = BillingController.SUBSCRIPTION_SKUS.get(i);
            // A SKU without details gets no row.
            ProductDetails details = inventory.getProductDetails(sku);
            if(details != null) {
                priceValue = parsePrice(details.getPrice());
                if(i == 0)
                    firstPrice = priceValue;

                // A non-null purchase means the item is already owned, so its row offers redeeming
                // instead of buying.
                BillingPurchase purchase = inventory.getPurchase(sku);

                // Save this purchase for fast method calls
                purchasesByIndex.put(i, purchase);

                // Get base price per day, in cent
                basePriceValue = 100f * priceValue / durationDays[i];

                if(purchase == null) {
                    // Calculate discount for item
                    int discount = calculateDiscount(priceValue, firstPrice, i);

                    pricingItems.add(new PricingItem(pageTitles.get(i), details.getPrice(), discount, basePriceValue));
                } else {
                    pricingItems.add(new PricingItem(pageTitles.get(i), getString(R.string.redeem), 0, basePriceValue));
                }
                AppLog.info(this, pageTitles.get(i) + ": " + details.getPrice());
            }
        }

        // Display loaded pricing list here
        if(pricingItems.size() > 0) {
            showPricingItems(pricingItems);
        }
        pricingList.setVisibility(View.VISIBLE);
    }

    /**
     * Percent saved compared with buying the first, one-month item repeatedly. Example: a month at
     * 4.99 and three months at 12.99 (index 1) give a reference of 14.97 and round((1 -
     * 12.99/14.97) * 100) = 13. Index 0 always yields 0, and index must be 0 to 3. If firstPrice
     * stayed 0, the result is not positive, so no savings text is shown.
     */
    private static int calculateDiscount(float current, float single, int index) {
        // single is the price for one month. We need to compare the current price with that of one month -
        // we integrate by multiplying the number of months * one month price
        int[] durationCount = new int[]{ 1, 3, 6, 12 };
        float referencePrice = single * durationCount[index] / durationCount[0];
        return Math.round((1f - current / referencePrice) * 100f);
    }

    /**
     * Extracts the numeric value from a formatted price, using a comma or a point as decimal separator.
     */
    private static float parsePrice(String price) {
        // Strips currency symbols and spaces, then turns a comma into a point, so "4,99 €" becomes
        // 4.99. If no digit remains, or both a thousands and a decimal separator survive,
        // Float.parseFloat throws NumberFormatException.
        return Float.parseFloat(price.replaceAll("[^\\d\\.,]", "").replace(",", "."));
    }

    /**
     * Replaces the rows with one inflated view per item, in list order. Items whose price text is
     * the redeem string re-verify the stored purchase on tap; all others start a new purchase for
     * the SKU at the same index.
     */
    private void showPricingItems(List<PricingItem> pricingItems) {
        pricingList.removeAllViews();
        int index = 0;

        for(PricingItem item : pricingItems) {
            // Get self-contained view from resources
            View view = LayoutInflater.from(this).inflate(R.layout.pricinglist_item, pricingList, false);
            TextView priceText = (TextView)view.findViewById(R.id.price_text);
            TextView durationText = (TextView)view.findViewById(R.id.duration_text);
            TextView saveText = (TextView)view.findViewById(R.id.save_text);
            TextView basePriceText = (TextView)view.findViewById(R.id.base_price_text);

            // Push data into view
            priceText.setText(item.getPrice());
            durationText.setText(item.getDuration());
            // Zero or negative discounts leave the savings text empty; owned rows overwrite it
            // below.
            if(item.getSavings() > 0) {
                saveText.setText(getString(R.string.save_amount, item.getSavings()));
            } else {
                saveText.setText("");
            }

            basePriceText.setText(getString(R.string.base_price, item.getBasePrice()));

            // showPricing puts the redeem string in place of the price for owned items, so
            // matching it marks the row as already bought.
            if(item.getPrice().equals(getString(R.string.redeem))) {
                saveText.setText(R.string.already_bought);
                // Final copy of the row index for the listener; it keys both purchasesByIndex and
                // SUBSCRIPTION_SKUS.
                final int finalIndex = index;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Do not fire if already a purchase is pending
                        if(pendingIndex == -1) {
                            pendingIndex = finalIndex;
                            setLoading(true);
                            // No new purchase is made: the stored purchase is verified again, with
                            // this activity passed as the callback.
                            purchaseManager.verifyPurchase(purchasesByIndex.get(finalIndex), InAppPurchaseActivity.this);
                        }
                    }
                });
            } else {
                final int finalIndex = index;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Do not fire if already a purchase is pending
                        synchronized(InAppPurchaseActivity.this) {
                            // Check and set happen under the activity's monitor, the same lock the
                            // outcome callbacks take when resetting pendingIndex.
                            if(pendingIndex == -1) {
                                pendingIndex = finalIndex;
                                setLoading(true);
                                // Do purchase call from here
                                purchaseManager.startPurchase(BillingController.SUBSCRIPTION_SKUS.get(finalIndex),
                                                              InAppPurchaseActivity.this);
                            }
                        }

                    }
                });
            }

            // Add finished view to container
            pricingList.addView(view);

            // Increase index
            index++;
        }
    }

    /**
     * Shows or removes the overlay layer and progress bar together; hidden means GONE, so they
     * take no space.
     */
    private void setLoading(boolean visible) {
        int value = visible ? View.VISIBLE : View.GONE;
        findViewById(R.id.alphaLayer).setVisibility(value);
        findViewById(R.id.progressBar).setVisibility(value);
    }

    /**
     * Three states. A null response without failure shows the status spinner. A response whose
     * isMoreAvailable() is true shows the active-until text and sets proActive. Anything else
     * clears proActive and shows either the no-connection text (failure) or the inactive text.
     */
    private void updateStatus(ResponseFlags response, boolean failure) {
        TextView status = (TextView)findViewById(R.id.status_text);
        View progress = findViewById(R.id.status_progressbar);
        if(response != null || failure) {
            status.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);

            if(response != null && response.isMoreAvailable()) {
                proActive = true;
                status.setTextColor(ContextCompat.getColor(this, R.color.primary_color));
                // The value from getErrorCode is inserted into the active_until text.
                status.setText(getString(R.string.active_until, response.getErrorCode()));
            } else {
                proActive = false;
                status.setTextColor(-65536);
                if(failure)
                    status.setText(R.string.no_connection);
                else
                    status.setText(R.string.inactive);
            }
        } else {
            status.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the pending state. When the message equals the remote general-error string, the
     * generic error dialog is shown; otherwise the message itself is shown under the payload error
     * title.
     */
    @Override
    public void showError(String errorMessage) {
        synchronized(InAppPurchaseActivity.this) {
            setLoading(false);
            pendingIndex = -1;
        }
        if(AppUtils.getAppContext().getString(R.string.remote_error_general).equals(errorMessage)) {
            // Show generic error if exact reason unknown
            DialogHelper.showGeneralError();
        } else {
            DialogHelper.showMessage(AppUtils.getAppContext().getString(R.string.dialog_error_payload),
                                     errorMessage);
        }
        AppLog.error(this, "Failed to get DeveloperPayload.");
    }

    /**
     * True shows the generic error and false shows the terms-of-service failure dialog; both then
     * clear the pending state.
     */
    @Override
    public void setProgressVisible(boolean visible) {
        if(visible)
            DialogHelper.showGeneralError();
        else
            DialogHelper.showResourceDialog(R.string.dialog_inapp_purchase_tos_fail_title,
                                            R.string.dialog_inapp_purchase_tos_fail);
        // Reset values here
        synchronized(InAppPurchaseActivity.this) {
            setLoading(false);
            pendingIndex = -1;
        }
        AppLog.error(this, "Failed to accept TOS.");
    }

    /**
     * Unlike a cancellation, a failure reloads the inventory once the user dismisses the dialog.
     */
    @Override
    public void onPurchaseFailed() {
        // Reset values here and show dialog
        synchronized(InAppPurchaseActivity.this) {
            setLoading(false);
            pendingIndex = -1;
        }
        AppLog.error(this, "Failed to purchase Object.");
        DialogHelper.showResourceDialogWithListener(R.string.dialog_inapp_purchase_fail_title,
                                                    R.string.dialog_inapp_purchase_fail, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                queryInventory();
            }
        });
    }

    /**
     * Shows only a short toast; the inventory is not reloaded and the rows stay as they were.
     */
    @Override
    public void onPurchaseCancelled() {
        // Reset values here
        synchronized(InAppPurchaseActivity.this) {
            setLoading(false);
            pendingIndex = -1;
        }
        AppLog.warn(this, "Purchase aborted.");
        Toast.makeText(this, R.string.dialog_inapp_purchase_aborted, Toast.LENGTH_SHORT).show();
    }

    /**
     * The overlay and pendingIndex stay set. The purchase is kept in pendingPurchase so a retry
     * from onInvalidPurchase can verify it again.
     */
    @Override
    public void onPurchased(BillingPurchase purchase) {
        AppLog.info(this, "In-App purchase successful!");
        pendingPurchase = purchase;
        purchaseManager.verifyPurchase(purchase, this);
    }

    /**
     * Clears the pending state, puts the status line back to waiting and requests the status
     * again. It then reloads the inventory so owned rows turn into redeem rows, and shows the
     * purchase success dialog.
     */
    @Override
    public void onUnverified() {
        // Remove loading screen and reset vars
        setLoading(false);
        synchronized(InAppPurchaseActivity.this) {
            pendingPurchase = null;
            pendingIndex = -1;
        }

        // Reload pro status - it should be active now
        updateStatus(null, false);
        requestLoader.requestStatus();

        // Screen will be blocked until reload has finished, that's ok
        queryInventory();

        // Tell the user the purchase went through
        DialogHelper.showResourceDialog(R.string.dialog_inapp_purchase_title,
                                        R.string.dialog_inapp_purchase);
    }

    /**
     * Leaves pendingIndex and the overlay set while the redeem error dialog is open. Retry
     * verifies pendingPurchase again; try later and cancel both clear the pending state, reload
     * the status and reload the inventory.
     */
    @Override
    public void onInvalidPurchase() {
        AppLog.error(this, "Couldn't redeem in-app-purchase");
        DialogHelper.showRedeemErrorDialog(new RedeemErrorDialog.RedeemErrorListener() {

            @Override
            public void onRetry() {
                purchaseManager.verifyPurchase(pendingPurchase, InAppPurchaseActivity.this);
            }

            @Override
            public void onTryLater() {
                setLoading(false);
                synchronized(InAppPurchaseActivity.this) {
                    pendingPurchase = null;
                    pendingIndex = -1;

                    // Reload pro status
                    updateStatus(null, false);
                    requestLoader.requestStatus();
                }

                // Screen will be blocked until reload has finished, that's ok
                queryInventory();
            }

            @Override
            public void onCancelled(Activity activity) {
                onTryLater();
            }

        });
    }

    /**
     * Clears the pending state and reloads the inventory, without showing a dialog.
     */
    @Override
    public void onVerified() {
        AppLog.error(this, "Failed to consume purchase");
        setLoading(false);
        synchronized(InAppPurchaseActivity.this) {
            pendingPurchase = null;
            pendingIndex = -1;
        }

        // This blocks UI untill reload is over - that's ok though
        queryInventory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        purchaseManager.dispose();
    }

    /**
     * Results the billing controller recognises stop here; only the others reach the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(!purchaseManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Display values for one row: the title shown as duration, the price text or redeem string,
     * the discount percent, and the per-day price already formatted as text.
     */
    private static class PricingItem {

        private String duration;
        private String price;
        private int savings;
        private String basePrice;

        /**
         * Per-day cents are rounded to one decimal and shown with a comma: 16.633 becomes 166 /
         * 10.0 = 16.6, shown as "16,6"; a whole value such as 20 gives "20,0".
         */
        public PricingItem(String duration, String price, int savings, float basePrice) {
            this.duration = duration;
            this.price = price;
            this.savings = savings;

            // Round to 1 digit after comma
            this.basePrice = String.valueOf((double)Math.round(basePrice * 10.0f) / 10.0)
                                   .replace(".", ",");
        }

        public String getDuration() {
            return duration;
        }

        public String getPrice() {
            return price;
        }

        public int getSavings() {
            return savings;
        }

        public String getBasePrice() {
            return basePrice;
        }

    }

    /**
     * Handles the pro status answer. On success it updates the status line and, when the reference
     * id is non-empty, shows that id as promotion text in its own expandable list. On failure it
     * marks the status as no connection and hides the promotion.
     */
    private class PromotionCallback implements ResponseListener<ResponseFlags> {

        @Override
        public void onSuccess(ResponseFlags response, boolean isLocal) {
            updateStatus(response, false);

            if(response.getReferenceId() != null && !response.getReferenceId().isEmpty()) {
                ExpandableListView list = (ExpandableListView)findViewById(R.id.promotion_list);
                list.setAdapter(new ExpandableInfoAdapter(getString(R.string.inapp_purchase_promotion_header),
                                                          response.getReferenceId()));
                findViewById(R.id.promotion_container).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.promotion_container).setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(String message, boolean isLocal) {
            AppLog.error(this, message);
            updateStatus(null, true);
            findViewById(R.id.promotion_container).setVisibility(View.GONE);
        }

    }

    /**
     * Expandable list with exactly one header and one child text. getGroup and getChild return
     * null and all ids are 0, which is enough for a single row without stable ids.
     */
    private class ExpandableInfoAdapter extends BaseExpandableListAdapter {

        private final CharSequence groupTitle;

        private final CharSequence childText;

        public ExpandableInfoAdapter(CharSequence groupTitle, CharSequence childText) {
            this.groupTitle = groupTitle;
            this.childText = childText;
        }

        @Override
        public int getGroupCount() {
            return 1;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return 1;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses the row view when the list passes one back, refreshing only its text and
            // arrow.
            if(view == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.activity_inapppurchase_info_header, infoList, false);
            }

            // Find UI elements
            TextView infoTitle = (TextView)view.findViewById(R.id.inapp_info_title);
            ImageView expandIndicator = (ImageView)view.findViewById(R.id.expand_indicator);

            // Set header for list
            infoTitle.setText(groupTitle);

            // Show arrows displaying the current state
            if(isExpanded) {
                expandIndicator.setImageResource(R.drawable.ic_action_collapse);
            } else {
                expandIndicator.setImageResource(R.drawable.ic_action_expand);
            }

            return view;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View view = convertView;
            if(view == null) {
                LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.activity_inapppurchase_info_text, infoList, false);
            }

            // Find UI elements
            TextView infoText = (TextView)view.findViewById(R.id.inapp_info_text);

            // Set info text
            infoText.setText(this.childText);

            return view;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Taps on the text are not handled as selections.
            return false;
        }

    }
}
