package selrilix.android.sparpionierpro.billingapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of a product as the store lists it (JSON of its details list).
 */
public class ProductDetails {

	private final String sku;
	private final String price;

	public ProductDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		// Missing fields become empty strings; only malformed JSON throws, which the controller
		// reports as bad product details.
		sku = o.optString("productId");
		price = o.optString("price");
	}

	public String getSku() {
		return sku;
	}

	/**
	 * @return the formatted price, e.g. "4,99 €"
	 */
	public String getPrice() {
		return price;
	}
}
