/*
 * Asks the server for gas stations around a place for one fuel type within a radius and parses the
 * reply into a list of summaries; the generic list type is passed as a Gson TypeToken because a
 * plain Class object cannot carry the element type.
 */
package selrilix.android.sparpionierbase.remote.gasoline;

import selrilix.android.sparpionierbase.ads.GasStationSummary;
import selrilix.android.sparpionierbase.gasoline.FuelType;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public class GasolineListRequest extends ApiRequest< List<GasStationSummary> >
{
    public GasolineListRequest()
    {
        super("getGasolineList.php", new TypeToken<List<GasStationSummary>>(){}.getType());
    }

    /**
     * Maps the fuel type to the server's gastype string: E5, E10 or Diesel. Any other fuel type
     * returns early, so no request is sent at all. The radius goes as decimal meters, so 5000
     * becomes "5000".
     */
    public void loadList(GeoPlace location, FuelType fuelType, int radiusMeters)
    {
        String type = null;

        if (fuelType.equals(FuelType.E5))
            type = "E5";

        else if (fuelType == FuelType.E10)
            type = "E10";

        else if (fuelType == FuelType.DIESEL)
            type = "Diesel";

        else
            return;

        FormParams params = new FormParams();
        params.addLocation(location);
        params.set("gastype", type );
        params.set("radius", String.valueOf(radiusMeters));
        deliver(params);
    }
}
