package selrilix.android.sparpionierpro.loader;

import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.ads.OfferRankingResponse;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.api.ResponseCache;

import java.util.HashMap;

/**
 * Ranking request that reuses a response per market for as long as its cache entry has not
 * expired.
 */
public class OfferRankingRequest extends ApiRequest<OfferRankingResponse> {

    /**
     * Cached offer rankings, one cache per market id.
     */
    private static final HashMap<String, ResponseCache<OfferRankingResponse>> cache = new HashMap<String, ResponseCache<OfferRankingResponse>>();

    /**
     * Shared by every instance, so the most recent loadRanking call decides which cache entry
     * reloadCached uses.
     */
    private static String marketId = null;
    private static GeoPlace location = null;

    /**
     * Market and location of the request this instance sent, used when its response arrives.
     */
    private String requestMarketId = null;
    private GeoPlace requestLocation = null;

    public OfferRankingRequest() {
        super("getOfferRankingList_2Mm99.php", OfferRankingResponse.class);
    }

    /**
     * Either loads data from web or reuses previously cached data
     *
     * @param newLocation location to load the ranking for
     * @param newMarketId market to load the ranking for
     */
    public void loadRanking(GeoPlace newLocation, String newMarketId) {
        // Save for reloading cached response
        location = newLocation;
        // Stored before the cache check because reloadCached reads these static
        // fields, not the method arguments.
        marketId = newMarketId;

        // Check if previous response for this marketId is still valid
        if(cache.containsKey(marketId)) {
            // A present but expired entry falls through to a fresh load and is overwritten in
            // transform.
            if(!cache.get(marketId).isExpired()) {
                // Answers synchronously through the listener with the cached flag false, so
                // callers cannot tell it from a network result.
                reloadCached();
                return;
            }
        } else {
            // Cached responses stay valid for ten minutes
            cache.put(marketId, new ResponseCache<OfferRankingResponse>(600000L));
        }

        // No valid cache was found - load new data instead
        FormParams params = new FormParams();
        // Only a missing cache entry is created here; expired entries are kept and refilled once
        // the response arrives.
        params.addLocation(newLocation);
        params.set("marketId", newMarketId);

        // Placeholder postcode
        params.set("plz", "00000");

        // Finally, send the request
        requestMarketId = newMarketId;
        requestLocation = newLocation;
        deliver(params);
    }

    /**
     * Expects the cache entry for marketId to exist; it is only called after containsKey
     * succeeded.
     */
    private void reloadCached() {
        listener.onSuccess(cache.get(marketId).getResponse(), false);
    }

    /**
     * Runs for network responses, and stores them under the marketId this instance requested.
     */
    @Override
    protected OfferRankingResponse transform(OfferRankingResponse response, boolean cached) {
        // Store the response in the cache
        cache.get(requestMarketId).storeAt(requestLocation, response);
        return super.transform(response, cached);
    }

}
