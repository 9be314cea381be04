/*
 * Builds the widget data request from a location and the stored favourites, and reports whether it
 * was sent. The location goes in through addLocation, together with its postcode as plz. Only
 * FAVOURITE entries add their code as rid[]; other entry types are left out.
 */
package selrilix.android.sparpionierbase.network.widget;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.ads.RankingAndFavourites;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;

import java.util.List;

public class WidgetDataRequest extends ApiRequest<RankingAndFavourites> {

    public WidgetDataRequest() {
        super("getWidgetData.php", RankingAndFavourites.class);
    }

    public boolean fetchWidgetData(GeoPlace location){
        List<ShoppingListEntry> favourites = ShoppingListStore.getInstance().getFavouriteList();

        FormParams params = new FormParams();

        params.addLocation(location);
        params.set("plz", location.getPostcode());

        for(ShoppingListEntry entry : favourites){
            if(entry.getType() == ShoppingListEntry.EntryType.FAVOURITE){
                params.set("rid[]", entry.getCode());
            }
        }

        int returnCode = deliver(params);
        // deliver returning -1 counts as not sent; any other code, including 0, returns true.
        return returnCode != -1;
    }
}
