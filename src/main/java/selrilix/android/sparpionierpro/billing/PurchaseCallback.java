/*
 * Receives the stages of startPurchase: progress visibility from the module, a payload error
 * message, then cancellation, failure or the completed purchase.
 */
package selrilix.android.sparpionierpro.billing;

import selrilix.android.sparpionierpro.billingapi.BillingPurchase;

/**
 * Callback while purchasing.
 */
public interface PurchaseCallback {
	public void showError(String message);

	public void onPurchased(BillingPurchase purchase);

	public void onPurchaseFailed();

	public void onPurchaseCancelled();

	public void setProgressVisible(boolean visible);
}
