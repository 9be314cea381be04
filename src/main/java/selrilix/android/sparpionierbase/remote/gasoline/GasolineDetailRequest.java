/*
 * Fetches the detail record of one gas station by its id and parses the reply into a
 * GasStationDetail.
 */
package selrilix.android.sparpionierbase.remote.gasoline;

import selrilix.android.sparpionierbase.ads.GasStationDetail;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

public class GasolineDetailRequest extends ApiRequest<GasStationDetail>
{
    public GasolineDetailRequest()
    {
        super( "getGasolineDetail.php", GasStationDetail.class );
    }

    /**
     * Nothing is returned here; the id is passed unchanged as gasStationID and the parsed reply is
     * handled by ApiRequest.
     */
    public void loadDetail(String gasStationId)
    {
        FormParams params = new FormParams();
        params.set("gasStationID", gasStationId);

        deliver(params);
    }
}
