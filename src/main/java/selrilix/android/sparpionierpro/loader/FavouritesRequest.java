/*
 * Looks up favourites matching a text query, with the answer parsed as a FavouriteList. All three
 * public methods end in requestByQuery, and for a shopping list entry only its name is sent.
 */
package selrilix.android.sparpionierpro.loader;

import selrilix.android.sparpionierbase.ads.FavouriteList;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;

public class FavouritesRequest extends ApiRequest<FavouriteList> {

    public FavouritesRequest() {
        super("requestFavourites_2fbreiw.php", FavouriteList.class);
    }

    public void requestByQuery(String query) {
        FormParams params = new FormParams();
        params.set("query", query);
        deliver(params);
    }

    public void requestByEntry(ShoppingListEntry entry) {
        requestByQuery(entry.getName());
    }

    /**
     * Overloads the inherited deliver with an entry parameter; deliver(FormParams), which
     * requestByQuery calls, is left as it is.
     */
    public void deliver(ShoppingListEntry entry) {
        requestByEntry(entry);
    }

}
