/*
 * Posts a category offer query and has the answer parsed as an OfferRankingResponse.
 * loadCategoryOffers adds the location, the category, an optional sort order and the location's
 * postcode, then hands the parameters to the inherited deliver.
 */
package selrilix.android.sparpionierpro.loader;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.ads.OfferRankingResponse;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.offer.OfferHolder.OfferHolderListener;

public class CategoryOffersRequest extends ApiRequest<OfferRankingResponse> {

    public CategoryOffersRequest() {
        super("getOffersFromCategory_2l37h.php", OfferRankingResponse.class);
    }

    public void loadCategoryOffers(GeoPlace location, String category, OfferHolderListener order) {
        FormParams params = new FormParams();

        params.addLocation(location);
        params.set("category", category);

        // Ordering
        switch(order) {
            // Only PRICE and BASE_PRICE add an order parameter; other values send none, and a null
            // order throws NullPointerException at the switch.
            case PRICE:
                params.set("order", "price");
                break;
            case BASE_PRICE:
                params.set("order", "baseprice");
                break;
        }

        params.set("plz", location.getPostcode());

        // Finally, send the request
        deliver(params);
    }

}
