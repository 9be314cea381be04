/*
 * Requests special offers for a list of market section ids at the app's current location, taken
 * from AppUtils rather than passed in.
 */
package selrilix.android.sparpionierpro.loader;

import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.network.general.SpecialOffersRequest;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import java.util.List;

import org.json.JSONArray;

public class MarketSecIdsRequest extends SpecialOffersRequest {

    public void loadMarketSecIds(List<String> marketSecIds) {
        FormParams params = new FormParams();
        params.addLocation(AppUtils.getLocation());
        // All ids go out as one JSON array string, for example ["a","b"].
        params.set("marketsecid", new JSONArray(marketSecIds).toString());
        deliver(params);
    }

}
