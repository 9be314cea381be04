/*
 * Fetches special offers for one market: its sec id goes out as the marketsecid field, and the
 * reply is decoded into SpecialOffers.
 */
package selrilix.android.sparpionierbase.network.general;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.ads.SpecialOffers;

public class SpecialOffersRequest extends ApiRequest<SpecialOffers> {

    public SpecialOffersRequest(){
        super("getSpecialOffers_1hibC.php", SpecialOffers.class);
    }

    public void requestByMarketSecId(String marketsecid){
        FormParams params = new FormParams();
        params.set("marketsecid", marketsecid);
        deliver(params);
    }
}
