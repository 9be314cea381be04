/*
 * Loads the offers of one market through a process-wide cache kept per market id, which lets
 * repeated loads within ten minutes be answered locally. loadMarket records the market id, then
 * either serves the cached offers straight to the listener or sends a request; transform later
 * stores the server reply under that same id.
 */
package selrilix.android.sparpionierbase.remote.market;

import selrilix.android.sparpionierbase.ads.MarketOffers;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.api.ResponseCache;

import java.util.HashMap;

public class MarketDetailRequest extends ApiRequest<MarketOffers>
{
    /**
     * Static, so it is shared by every instance; it maps a market id to its response cache and
     * gains an entry the first time a market is loaded.
     */
    private static HashMap<String, ResponseCache<MarketOffers>> cacheByMarket = new HashMap<String, ResponseCache<MarketOffers>>();

    /**
     * Set by loadMarket and read by useCachedDetail and transform, so loadMarket must run before
     * either of them.
     */
    private String marketId;

    public MarketDetailRequest()
    {
        super( "getMarketDetail_3hUZf.php", MarketOffers.class );
    }

    public void loadMarket(String marketId, Integer page)
    {
        this.marketId = marketId;

        if (cacheByMarket.containsKey(marketId))
        {
            ResponseCache<MarketOffers> marketCache = cacheByMarket.get(marketId);

            if (!marketCache.isExpired())
            {
                AppLog.info(this, "No new call needed.");
                useCachedDetail();
                return;
            }
        }
        else
        {
            // On the first load of this market, an empty cache with a lifetime of 600000 ms, i.e.
            // 10 minutes, is created, and the request below fills it.
            cacheByMarket.put(marketId, new ResponseCache<MarketOffers>( 600000L ));
        }

        // cache missing or expired:
        FormParams params = new FormParams();
        params.set("marketsecid", marketId);
        params.set("page", String.valueOf(page));

        deliver( params );
    }

    private void useCachedDetail()
    {
        listener.onResponse( cacheByMarket.get(this.marketId).getResponse(), false );
    }

    @Override
    protected MarketOffers transform( MarketOffers response, boolean aborted )
    {
        // Store responses in cache.
        cacheByMarket.get(marketId).store(response);
        // Every reply, including one passed with aborted set, is stored in the market's cache
        // before the normal transformation runs.
        return super.transform(response, aborted);
    }
}
