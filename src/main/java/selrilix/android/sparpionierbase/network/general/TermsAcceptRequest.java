/*
 * Reports acceptance of a terms id, sent as the terms form field; the id must not be null, because
 * toString is called on it.
 */
package selrilix.android.sparpionierbase.network.general;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

public class TermsAcceptRequest extends ApiRequest<Integer> {

    public TermsAcceptRequest(){
        super("acceptTermsOfUse_2bfgire.php", Integer.class);
    }

    public void acceptTerms(Integer id){
        FormParams params = new FormParams();
        params.set("terms", id.toString());
        deliver(params);
    }
}
