/*
 * Fetches status flags without any form parameters, passing null to deliver, and decodes the reply
 * as ResponseFlags.
 */
package selrilix.android.sparpionierbase.network.general;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.ads.ResponseFlags;

public class ProStatusRequest extends ApiRequest<ResponseFlags> {

    public ProStatusRequest(){
        super("getProStatus_2bfgire.php", ResponseFlags.class);
    }

    public void requestStatus(){
        deliver((FormParams) null);
    }
}
