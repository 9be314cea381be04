/*
 * Searches offers near a location and expects a list of SearchResult. searchByQuery sends several
 * query terms at once, while searchFavourites builds its query from the stored favourite list.
 * Both tag the request with the TypeIn listing type id and the location's postcode.
 */
package selrilix.android.sparpionierpro.loader;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class SearchOffersRequest extends ApiRequest<List<SearchResult>> {

    public SearchOffersRequest() {
        // A TypeToken is needed because a generic List type cannot be named with a class literal.
        super("searchOfferMulti2.php",
              new TypeToken<List<SearchResult>>() {}.getType());
    }

    public void searchByQuery(GeoPlace location, List<String> query) {
        FormParams params = new FormParams();

        params.addLocation(location);
        params.addAll("query", query);

        params.set("wherefrom", String.valueOf(ListingType.TypeIn.getId()));
        params.set("plz", location.getPostcode());

        deliver(params);
    }

    public void searchFavourites(GeoPlace location) {
        FormParams params = new FormParams();

        // Create query and rids for each item
        boolean hasFavourite = false;
        // Only entries of type FAVOURITE count; for each one, set is called with query[] for its
        // name and rid[] for its code.
        for(ShoppingListEntry favourite : ShoppingListStore.getInstance().getFavouriteList()) {
            if(favourite.getType() == ShoppingListEntry.EntryType.FAVOURITE) {
                params.set("query[]", favourite.getName());
                params.set("rid[]", favourite.getCode());
                hasFavourite = true;
            }
        }

        // Send request if we have at least one item in there.
        if(hasFavourite) {
            // Location, listing type and postcode are added only after a match was found; with no
            // FAVOURITE entries, deliver is never called and nothing is sent.
            params.addLocation(location);

            params.set("wherefrom", String.valueOf(ListingType.TypeIn.getId()));
            params.set("plz", location.getPostcode());

            deliver(params);
        }
    }

}
