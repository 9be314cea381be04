/*
 * Sends a purchase's data and signature to the billing endpoint and expects an Integer answer.
 * Both public methods send the same two parameters.
 */
package selrilix.android.sparpionierpro.loader;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

public class ProcessBillingRequest extends ApiRequest<Integer> {

    public ProcessBillingRequest() {
        super("processBilling.php", Integer.class);
    }

    public void sendPurchase(String signature, String purchaseData) {
        FormParams params = new FormParams();
        params.set("signature", signature);
        params.set("purchaseData", purchaseData);
        deliver(params);
    }

    /**
     * Same request with the arguments in the order the billing controller passes them.
     */
    public void verify(String purchaseData, String signature) {
        sendPurchase(signature, purchaseData);
    }

}
