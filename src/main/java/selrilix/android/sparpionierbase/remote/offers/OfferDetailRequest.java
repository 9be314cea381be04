/*
 * Requests details for one or more offers, each identified by a market id and an offer id,
 * together with an activity message, and parses the reply into an OfferDetailsResponse. Each
 * instance also opens a file-backed cache and reads a stored list of offer details from it when
 * constructed.
 */
package selrilix.android.sparpionierbase.remote.offers;

import selrilix.android.sparpionierbase.ads.OfferDetail;
import selrilix.android.sparpionierbase.ads.OfferDetailsResponse;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.cache.FileCache;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

public class OfferDetailRequest extends ApiRequest<OfferDetailsResponse>
{
    private FileCache offerStore = new FileCache("RemoteOfferDetail");

    private List<OfferDetail> offerDetails = new ArrayList<OfferDetail>();

    public OfferDetailRequest()
    {
        super("getOfferDetail_3nvHin.php", OfferDetailsResponse.class);
        // The stored list sits under the key "List" and is read with a TypeToken for its generic
        // type; a null result falls back to an empty list.
        offerStore.load();

        offerDetails = (List<OfferDetail>) offerStore.get("List", new TypeToken<List<OfferDetail>>(){}.getType());

        if (offerDetails == null)
            offerDetails = new ArrayList<OfferDetail>();
    }

    public void loadOffer(String marketId, String offerId, String activityMessage)
    {
        // In the single-offer form, both ids are wrapped into one-element lists, so the server
        // always receives arrays.
        loadOffers(Collections.singletonList(marketId), Collections.singletonList(offerId), activityMessage);
    }

    public void loadOffers(List<String> marketIds, List<String> offerIds, String activityMessage)
    {
        FormParams params = new FormParams();
        // The ids go as JSON array text, for example ["m1","m2"], with one field for market ids
        // and one for offer ids.
        params.set("marketsecid", new JSONArray(marketIds).toString());
        params.set("offersecid", new JSONArray(offerIds).toString());
        params.set("activity", activityMessage);
        deliver(params);
    }
}
