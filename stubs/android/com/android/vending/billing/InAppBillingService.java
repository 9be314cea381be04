/*
 * Stand-in for the Google Play store's in-app billing service (IInAppBillingService, billing API 3),
 * which only the Play store app on a device provides. It is a small in-memory store with the calls the
 * app's pro.billingapi classes make: isBillingSupported, getSkuDetails, getBuyIntent, getPurchases,
 * consumePurchase, plus purchaseScreen, the store's own purchase screen answering a buy intent.
 * It answers unpaid: it sells no products and holds no purchases, and its purchase screen is closed
 * without paying, unless a test's own call adds a product (addProduct) or lets the buyer pay
 * (setBuyerPays).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    /** Action of the store's purchase screen. */
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";

    /** sku -> formatted price */
    private static final Map<String, String> products = new LinkedHashMap<String, String>();
    /** sku -> {purchase data, signature} */
    private static final Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();
    private static boolean buyerPays = false;
    private static KeyPair signingKey;

    private final Context context;

    private InAppBillingService(Context context) {
        this.context = context;
    }

    /** Connects to the store's service (on a device: bindService with the store's BIND action). */
    public static InAppBillingService bind(Context context) {
        return new InAppBillingService(context.getApplicationContext());
    }

    /** Lets the store sell a product at the given formatted price, e.g. "4,99 €". */
    public static synchronized void addProduct(String sku, String price) {
        products.put(sku, price);
    }

    /** Whether the buyer completes payment on the purchase screen (else he leaves it). */
    public static synchronized void setBuyerPays(boolean pays) {
        buyerPays = pays;
    }

    /** Back to the unpaid store: no products, no purchases. */
    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        buyerPays = false;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
    }

    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> details = new ArrayList<String>();
        synchronized (InAppBillingService.class) {
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (products.containsKey(sku)) {
                    details.add(json("productId", sku, "type", type, "price", products.get(sku)));
                }
            }
        }
        if (details.isEmpty()) {
            // none of the asked products is sold by this store
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
        } else {
            result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
        }
        return result;
    }

    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        synchronized (InAppBillingService.class) {
            if (!products.containsKey(sku)) {
                result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE);
                return result;
            }
            if (purchases.containsKey(sku)) {
                result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED);
                return result;
            }
        }
        Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
        synchronized (InAppBillingService.class) {
            for (Map.Entry<String, String[]> e : purchases.entrySet()) {
                skus.add(e.getKey());
                data.add(e.getValue()[0]);
                signatures.add(e.getValue()[1]);
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        synchronized (InAppBillingService.class) {
            for (Map.Entry<String, String[]> e : purchases.entrySet()) {
                if (e.getValue()[0].contains("\"" + purchaseToken + "\"")) {
                    purchases.remove(e.getKey());
                    return BILLING_RESPONSE_RESULT_OK;
                }
            }
        }
        return BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
    }

    /**
     * The store's purchase screen, opened with a buy intent. If the buyer pays, the purchase is
     * recorded and the screen's result data (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE,
     * sent back with RESULT_OK) is returned; if he leaves the screen, null (sent back with
     * RESULT_CANCELED).
     */
    public static synchronized Intent purchaseScreen(Intent buyIntent) {
        String sku = buyIntent.getStringExtra("sku");
        if (!buyerPays || !products.containsKey(sku)) {
            return null;
        }
        String data = json("orderId", "GPA." + UUID.randomUUID(), "packageName", buyIntent.getStringExtra("packageName"),
                "productId", sku, "purchaseTime", String.valueOf(System.currentTimeMillis()), "purchaseState", "0",
                "developerPayload", buyIntent.getStringExtra("developerPayload"), "purchaseToken", UUID.randomUUID().toString());
        String signature = sign(data);
        purchases.put(sku, new String[]{data, signature});
        return new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static String json(String... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o.toString();
    }

    /** Signs the purchase data with the store's own key (SHA1withRSA, as the store does). */
    private static String sign(String data) {
        try {
            if (signingKey == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                signingKey = generator.generateKeyPair();
            }
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(signingKey.getPrivate());
            s.update(data.getBytes("UTF-8"));
            return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
