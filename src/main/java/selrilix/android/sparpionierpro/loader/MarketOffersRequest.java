/*
 * Loads the offers of one market, optionally limited to one section, through the inherited offer
 * search request. The location is kept in the inherited searchLocation field before sending, and
 * buildParams gets null for the four unused filters.
 */
package selrilix.android.sparpionierpro.loader;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.remote.offers.OfferSearchRequest;

public class MarketOffersRequest extends OfferSearchRequest {

    public void loadMarketOffers(GeoPlace location, String marketId, ListingType listingType, String sectionId) {
        // Save location
        searchLocation = location;

        // Create params
        FormParams params = buildParams(location, marketId, null, null, null, null, listingType);

        // Add section as extra param
        if(sectionId != null)
            params.set("marketsecid", sectionId);

        // Finally, send request
        deliver(params);
    }

}
