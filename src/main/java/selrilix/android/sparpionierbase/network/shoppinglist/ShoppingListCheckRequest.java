/*
 * Checks shopping list data by sending market, offer and favourite ids, each list encoded as a
 * single JSON array string, and decodes the reply as OffersResponse.
 */
package selrilix.android.sparpionierbase.network.shoppinglist;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.ads.OffersResponse;

import java.util.List;

import org.json.JSONArray;

public class ShoppingListCheckRequest extends ApiRequest<OffersResponse> {

    public ShoppingListCheckRequest() {
        super("checkShoppingListData.php", OffersResponse.class);
    }

    public void requestCheck(List<String> markets, List<String> offers, List<String> favourites){
        FormParams params = new FormParams();
        params.set("marketsecid", new JSONArray(markets).toString());
        params.set("offersecid", new JSONArray(offers).toString());
        params.set("rid", new JSONArray(favourites).toString());
        deliver(params);
    }

    public void requestCheckData(List<List<String>> data){
        // Expects at least three lists, in the order markets, offers, favourites; a shorter list
        // throws IndexOutOfBoundsException.
        requestCheck(data.get(0), data.get(1), data.get(2));
    }
}
