/*
 * Loads the offer ranking for a place, backed by one ten-minute response cache shared by all
 * instances. loadRanking answers from the cache unless the cache is stale for the given place;
 * otherwise it remembers the place and sends a request, and transform stores the reply under that
 * remembered place.
 */
package selrilix.android.sparpionierbase.remote.offers;

import selrilix.android.sparpionierbase.ads.OfferRankingResponse;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.api.ResponseCache;

public class OfferRankingRequest extends ApiRequest< OfferRankingResponse >
{
    private static final ResponseCache< OfferRankingResponse >
        rankingCache = new ResponseCache< OfferRankingResponse >( 10 * 60 * 1000L ); // 10 minutes

    /**
     * Place of the most recent request sent; it is used as the cache key when the reply reaches
     * transform.
     */
    private static GeoPlace rankingLocation = null;

    public OfferRankingRequest()
    {
        super( "getOfferRankingList_2Mm99.php", OfferRankingResponse.class );
    }

    public void loadRanking( GeoPlace location )
    {
        if ( !rankingCache.isStaleFor( location ) )
            useCachedRanking();

        else
        {
            rankingLocation = location;

            FormParams params = new FormParams();
            params.addLocation( location );
            params.set("plz", location.getPostcode());

            deliver( params );
        }
    }

    private void useCachedRanking()
    {
        // A cached ranking goes to the listener at once, and no request is sent.
        listener.onResponse( rankingCache.getResponse(), false );
    }

    @Override
    protected OfferRankingResponse transform( OfferRankingResponse response, boolean aborted )
    {
        // The reply is stored even when aborted is set, before the normal transformation runs.
        rankingCache.storeAt( rankingLocation, response );
        return super.transform(response, aborted);
    }
}
