package selrilix.android.sparpionierpro.billingapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Products and purchases known after an inventory query.
 */
public class BillingInventory {

	/**
	 * Both maps are keyed by SKU, so a later entry with the same SKU replaces the earlier one.
	 */
	private final Map<String, ProductDetails> productMap = new HashMap<String, ProductDetails>();
	private final Map<String, BillingPurchase> purchaseMap = new HashMap<String, BillingPurchase>();

	/**
	 * @return the details of the product, or null if the store did not list it
	 */
	public ProductDetails getProductDetails(String sku) {
		return productMap.get(sku);
	}

	/**
	 * @return the purchase of the product, or null if it is not owned
	 */
	public BillingPurchase getPurchase(String sku) {
		return purchaseMap.get(sku);
	}

	/**
	 * Package-private, so only billingapi classes fill the inventory.
	 */
	void addProductDetails(ProductDetails d) {
		productMap.put(d.getSku(), d);
	}

	void addPurchase(BillingPurchase p) {
		purchaseMap.put(p.getSku(), p);
	}
}
