/*
 * Implemented by callers of verifyPurchase; onInvalidPurchase covers a null purchase and a failed
 * server check.
 */
package selrilix.android.sparpionierpro.billing;

/**
 * Callback while verifying purchases.
 */
public interface BillingStateListener {

	public void onUnverified();

	public void onInvalidPurchase();

	public void onVerified();

}
