/*
 * Wraps the store's in-app billing service. startSetup binds it and checks that in-app billing is
 * supported, and every later call needs that service handle: when it is null, the call reports
 * -1008 through its listener. queryItems builds a new BillingInventory from the owned purchases
 * and, if asked, from the product details, and stops at the first error. A purchase is split into
 * two calls: startPurchaseFlow stores the request code and listener and opens the store screen,
 * and handleActivityResult later matches the result against them. After dispose, every call
 * reports "not set up" until startSetup runs again.
 */
package selrilix.android.sparpionierpro.billingapi;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import selrilix.android.sparpionierbase.main.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's billing service (API 3, in-app products): setup, inventory with product
 * details, purchase flow with a developer payload (the result comes back through
 * {@link #handleActivityResult}), consuming a purchase and disposing the connection.
 * The purchase signature is verified by the backend, not here.
 */
public class BaseBillingController {

	/**
	 * Only 0 counts as success in BillingResult.isSuccess. Every other store code, and each
	 * negative code below, is a failure.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;

	/**
	 * The negative codes are produced here, not by the store. -1002 covers both unparsable JSON
	 * and a details bundle with no list.
	 */
	public static final int BILLING_ERROR_BAD_RESPONSE = -1002;
	public static final int BILLING_ERROR_SEND_INTENT_FAILED = -1004;
	public static final int BILLING_ERROR_USER_CANCELLED = -1005;
	public static final int BILLING_ERROR_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int BILLING_ERROR_NOT_SET_UP = -1008;

	private static final int API_VERSION = 3;
	/**
	 * Sent with every service call, so queries, purchases and consumes only ever cover in-app
	 * products, never subscriptions.
	 */
	private static final String ITEM_TYPE = "inapp";

	public interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryFinishedListener {
		void onInventoryFinished(BillingResult result, BillingInventory inventory);
	}

	public interface PurchaseResultListener {
		void onFinished(BillingResult result, BillingPurchase info);
	}

	public interface PurchaseListener {
		void onFinished(BillingPurchase purchase, BillingResult result);
	}

	private final Context context;
	/** Kept for the backend; the signature check is done there. */
	private final String publicKey;
	/**
	 * Null until startSetup succeeds, and null again after a failed setup or dispose. checkSetup
	 * and finishPurchase treat null as "not set up".
	 */
	private InAppBillingService service;
	/**
	 * This field and purchaseListener describe the one running purchase flow. A second
	 * startPurchaseFlow before the result overwrites both, so only the latest listener hears back.
	 */
	private int requestCode;
	private PurchaseResultListener purchaseListener;

	public BaseBillingController(Activity activity, String base64PublicKey) {
		// The application context is stored rather than the activity. startPurchaseFlow takes its
		// own activity to launch the store screen.
		this.context = activity.getApplicationContext();
		this.publicKey = base64PublicKey;
	}

	public void startSetup(SetupFinishedListener listener) {
		service = InAppBillingService.bind(context);
		int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			// Cleared so that later calls report -1008 instead of using a service that does not
			// support in-app billing.
			service = null;
			listener.onSetupFinished(new BillingResult(response, "Billing not available."));
			return;
		}
		listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Lists the owned purchases and, if querySkuDetails, the details of the given products.
	 */
	public void queryItems(boolean querySkuDetails, List<String> skus, InventoryFinishedListener listener) {
		// A fresh inventory is built on every call. On error it is dropped, and the listener gets
		// null rather than a partial inventory.
		BillingInventory inventory = new BillingInventory();
		try {
			// Purchases are queried first because only this step calls checkSetup.
			// queryProductDetails relies on it having passed.
			queryPurchases(inventory);
			if (querySkuDetails) {
				queryProductDetails(inventory, skus);
			}
		} catch (BillingResultException e) {
			listener.onInventoryFinished(e.getResult(), null);
			return;
		}
		listener.onInventoryFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
	}

	public void queryProducts(boolean querySkuDetails, InventoryFinishedListener listener) {
		// With an empty product list, the details query still runs, with an empty ID list.
		queryItems(querySkuDetails, new ArrayList<String>(), listener);
	}

	private void queryPurchases(BillingInventory inventory) throws BillingResultException {
		checkSetup();
		Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			throw new BillingResultException(response, "Error refreshing inventory (querying owned items).");
		}
		// The two lists are parallel: entry i of the data is paired with signature i.
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < data.size(); i++) {
			try {
				// If the same product appears twice, the later purchase replaces the earlier one
				// in the inventory map.
				inventory.addPurchase(new BillingPurchase(data.get(i), signatures.get(i)));
			} catch (JSONException e) {
				throw new BillingResultException(BILLING_ERROR_BAD_RESPONSE, "Bad purchase data.", e);
			}
		}
	}

	private void queryProductDetails(BillingInventory inventory, List<String> skus) throws BillingResultException {
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), ITEM_TYPE, query);
		int response = details.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK || !details.containsKey("DETAILS_LIST")) {
			// The store's own code is passed through unchanged, for example 5 stays 5. A response
			// of 0 that has no DETAILS_LIST becomes -1002 instead, so the result still reads as a
			// failure.
			throw new BillingResultException(response == BILLING_RESPONSE_RESULT_OK ? BILLING_ERROR_BAD_RESPONSE : response,
					"Error refreshing inventory (querying prices of items).");
		}
		for (String json : details.getStringArrayList("DETAILS_LIST")) {
			try {
				inventory.addProductDetails(new ProductDetails(json));
			} catch (JSONException e) {
				throw new BillingResultException(BILLING_ERROR_BAD_RESPONSE, "Bad product details.", e);
			}
		}
	}

	/**
	 * Opens the store's purchase screen; its answer arrives in the activity's onActivityResult,
	 * which must pass it to {@link #handleActivityResult}.
	 */
	public void startPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseResultListener listener, String developerPayload) {
		try {
			checkSetup();
		} catch (BillingResultException e) {
			listener.onFinished(e.getResult(), null);
			return;
		}
		Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE, developerPayload);
		int response = buy.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onFinished(new BillingResult(response, "Unable to buy item"), null);
			return;
		}
		PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
		// These are set only after the buy intent came back OK. Earlier failures leave no listener
		// waiting, and handleActivityResult then returns false.
		this.requestCode = requestCode;
		this.purchaseListener = listener;
		try {
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Cleared because the screen never opened; otherwise a later result with the same
			// request code would be taken as this purchase's answer.
			this.purchaseListener = null;
			listener.onFinished(new BillingResult(BILLING_ERROR_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * @return true if the result belonged to a running purchase flow (and was handled)
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A null listener means no flow is running or its result was already handled, so the
		// result belongs to someone else.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		PurchaseResultListener listener = purchaseListener;
		// Cleared before the callback runs, so each flow reports exactly once, even if the
		// listener starts a new flow.
		purchaseListener = null;

		// Any non-OK result code, or missing data, is reported as -1005 "user cancelled", whatever
		// the actual reason.
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onFinished(new BillingResult(BILLING_ERROR_USER_CANCELLED, "User canceled."), null);
			return true;
		}
		// If the extra is absent, the response counts as OK, and the purchase data then decides
		// the outcome.
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onFinished(new BillingResult(response, "Problem purchasing item."), null);
		} else if (purchaseData == null || signature == null) {
			// Reached only when the store said OK but the purchase JSON or its signature is
			// missing.
			listener.onFinished(new BillingResult(BILLING_ERROR_UNKNOWN_PURCHASE_RESPONSE, "Purchase data or signature missing."), null);
		} else {
			try {
				BillingPurchase purchase = new BillingPurchase(purchaseData, signature);
				listener.onFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			} catch (JSONException e) {
				AppLog.error(this, "Failed to parse purchase data.");
				listener.onFinished(new BillingResult(BILLING_ERROR_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	/**
	 * Consumes the purchase at the store.
	 */
	public void finishPurchase(BillingPurchase purchase, PurchaseListener listener) {
		BillingResult result;
		if (service == null) {
			result = new BillingResult(BILLING_ERROR_NOT_SET_UP, "Billing is not set up.");
		} else if (purchase.getToken() == null || purchase.getToken().isEmpty()) {
			result = new BillingResult(BILLING_ERROR_BAD_RESPONSE, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		} else {
			int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
			result = response == BILLING_RESPONSE_RESULT_OK
					? new BillingResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
					: new BillingResult(response, "Error consuming sku " + purchase.getSku());
		}
		// The listener gets the purchase back in every case, together with a result that says
		// whether consuming it worked.
		listener.onFinished(purchase, result);
	}

	public void dispose() {
		// Dropping the listener means a purchase result arriving after dispose makes
		// handleActivityResult return false.
		service = null;
		purchaseListener = null;
	}

	private void checkSetup() throws BillingResultException {
		if (service == null) {
			throw new BillingResultException(BILLING_ERROR_NOT_SET_UP, "Billing is not set up.");
		}
	}
}
