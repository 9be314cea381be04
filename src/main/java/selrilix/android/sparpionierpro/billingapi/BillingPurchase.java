package selrilix.android.sparpionierpro.billingapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store reports it: the original JSON and its signature, both sent unchanged to
 * the backend for verification.
 */
public class BillingPurchase {

	private final String purchaseData;
	private final String signature;
	private final String sku;
	private final String token;

	public BillingPurchase(String purchaseData, String signature) throws JSONException {
		// Kept exactly as received, because the backend checks the signature against this exact
		// string.
		this.purchaseData = purchaseData;
		this.signature = signature;
		JSONObject o = new JSONObject(purchaseData);
		// A missing field gives an empty string, not null; only malformed JSON throws.
		sku = o.optString("productId");
		token = o.optString("purchaseToken");
	}

	public String getPurchaseData() {
		return purchaseData;
	}

	public String getSignature() {
		return signature;
	}

	public String getSku() {
		return sku;
	}

	public String getToken() {
		return token;
	}
}
