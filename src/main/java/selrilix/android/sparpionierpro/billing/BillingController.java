/*
 * Drives subscription purchases and their server-side verification on top of
 * BaseBillingController. startPurchase records the SKU and PurchaseCallback and calls
 * hasGoogleAccount on the AlarmModule. When that module's listener reports acceptance, a developer
 * payload is requested from the server, and on success the store purchase flow is launched with
 * it; outcomes go to the PurchaseCallback. verifyPurchase separately sends a purchase's data and
 * signature to the server and, on success, finishes the purchase before notifying the
 * BillingStateListener. A lock-guarded purchasing flag admits one verification at a time, and most
 * listener methods return early once dispose has set the disposed flag.
 */
package selrilix.android.sparpionierpro.billing;

import android.app.Activity;

import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.module.AlarmModule;
import selrilix.android.sparpionierpro.billingapi.BaseBillingController;
import selrilix.android.sparpionierpro.billingapi.BillingPurchase;
import selrilix.android.sparpionierpro.billingapi.BillingResult;
import selrilix.android.sparpionierpro.loader.DeveloperPayloadRequest;
import selrilix.android.sparpionierpro.loader.ProcessBillingRequest;

import java.util.Arrays;
import java.util.List;

/**
 * Used to control the remote purchase service with server verification.
 * 
 */
public class BillingController extends BaseBillingController{

	/**
	 * Product IDs of the four subscription durations; queryProducts passes exactly this list to
	 * queryItems.
	 */
	public static final List<String> SUBSCRIPTION_SKUS = Arrays
			.asList("sparpionierpro_buy_1months", "sparpionierpro_buy_3months",
					"sparpionierpro_buy_6months", "sparpionierpro_buy_12months");

	private final Activity activity;
	private PurchaseCallback purchaseCallback;
	/**
	 * Set by startPurchase and read only when the payload request succeeds, so it holds the SKU of
	 * the most recent startPurchase call.
	 */
	private String sku;

	/**
	 * Set by verifyPurchase and read when the server's verification response arrives.
	 */
	private BillingPurchase purchase;
	private BillingStateListener stateListener;
	/**
	 * True while a verification is pending; set under the lock in verifyPurchase and cleared under
	 * the lock in both verification response paths.
	 */
	private boolean purchasing = false;
	private boolean disposed = false;

	private final Object lock = new Object();

	private final ProcessBillingRequest productRequester = new ProcessBillingRequest();
	private final AlarmModule periodicChecker;

	public BillingController(Activity activity) {
		super(activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

		this.activity = activity;

		productRequester.setResponseListener(new ResponseListener<Integer>() {
			@Override
			public void onSuccess(Integer response, boolean isOffline) {
				if (disposed) {
					return;
				}
				// The Integer response is not inspected; any server success goes on to finish the
				// stored purchase.
				finishPurchase(purchase, new BaseBillingController.PurchaseListener() {

					@Override
					public void onFinished(BillingPurchase purchase,
							BillingResult result) {
						synchronized (lock) {
							purchasing = false;

                            if(result.isFailure()) {
                                stateListener.onVerified();
                            }else{
                                stateListener.onUnverified();
                            }
						}
					}
				});
			}

			@Override
			public void onFailure(String result, boolean isOffline) {
				if (disposed) {
					return;
				}
				synchronized (lock) {
					purchasing = false;

					stateListener.onInvalidPurchase();
				}
			}
		});

		final DeveloperPayloadRequest developerPayloadRequester = new DeveloperPayloadRequest();
		developerPayloadRequester
				.setResponseListener(new ResponseListener<String>() {

					@Override
					public void onSuccess(String response, boolean isOffline) {
						if (disposed) {
							return;
						}

						final String payload = response;
						// Uses the SKU stored by startPurchase and forwards the server-issued
						// payload, with request code 5784.
						startPurchaseFlow(BillingController.this.activity, sku,
								5784,
								new BaseBillingController.PurchaseResultListener() {

									@Override
									public void onFinished(BillingResult result,
											BillingPurchase info) {

										if (result.isFailure()) {
											// -1005: the user cancelled the purchase
											if (result.getResponse() == -1005) {
												purchaseCallback.onPurchaseCancelled();
											} else {
												purchaseCallback.onPurchaseFailed();
											}
											return;
										}

										purchaseCallback.onPurchased(info);
									}
								}, payload);
					}

					@Override
					public void onFailure(String result, boolean isOffline) {
						if (disposed) {
							return;
						}
						// A failed payload request passes the server's message to the callback,
						// and no purchase flow is started.
						purchaseCallback.showError(result);
					}
				});

		periodicChecker = new AlarmModule(new AlarmModule.AlarmModuleListener() {

			@Override
			public void onRetry() {
				if (disposed) {
					return;
				}
				purchaseCallback.setProgressVisible(true);
			}

			@Override
			public void onContinue() {
				if (disposed) {
					return;
				}
				purchaseCallback.setProgressVisible(false);
			}

			@Override
			public void onClose() {
			}

			@Override
			public void onAcceptanceRecorded() {
				if (disposed) {
					return;
				}
				// Acceptance from the module is what sends the payload request, whose success in
				// turn starts the purchase flow.
				developerPayloadRequester.sendTimeRequest();
			}

			@Override
			public boolean onModuleResult(Integer value, Integer max, boolean finished) {
				// Returns false only when a value is present, has reached max and the module is
				// finished; for example value 3, max 3, finished true gives false, while value 2
				// gives true.
				return value == null || value < max || !finished;
			}

			@Override
			public void onRate() {
			}

			@Override
			public void onQuit() {
			}
		}, false);
	}

	public void startPurchase(String sku, PurchaseCallback callback) {
		this.sku = sku;
		this.purchaseCallback = callback;

		// Only stores state and queries the module; the purchase itself is started from
		// onAcceptanceRecorded, not from this method.
		periodicChecker.hasGoogleAccount();
	}

	public void verifyPurchase(BillingPurchase purchase,
			BillingStateListener stateListener) {
		// A disposed controller or null listener makes the call a no-op; a null purchase is
		// reported as invalid without contacting the server.
		if (disposed || stateListener == null){
			return;
		}
		
		if (purchase == null){
			stateListener.onInvalidPurchase();
			return;
		}
		
		// Check and set happen together under the lock, so two concurrent calls cannot both start
		// a verification; a call made while one is pending is dropped without notice.
		synchronized (lock) {
			if (purchasing){
				return;
			}
			purchasing = true;
		}
		this.purchase = purchase;
		this.stateListener = stateListener;
		
		// The answer arrives through the productRequester listener set up in the constructor.
		productRequester.verify(this.purchase.getPurchaseData(), this.purchase.getSignature());
	}

	@Override
	public void queryProducts(boolean earlyDispose,
			InventoryFinishedListener listener) {
		if (disposed) {
			return;
		}
		queryItems(earlyDispose, SUBSCRIPTION_SKUS, listener);
	}

	@Override
	public void dispose(){
		// The flag is set after the base dispose, so later responses from the requesters return
		// early.
		super.dispose();
		disposed = true; 
	}

	
}
