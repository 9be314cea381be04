package selrilix.android.sparpionierbase.remote.map;

import selrilix.android.sparpionierbase.ads.NearbyResults;
import selrilix.android.sparpionierbase.map.MapUtils;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

import org.mapsforge.core.model.LatLong;

public class MapDetailRequest extends ApiRequest<NearbyResults>
{
    /**
     * Both start at 0,0, so the first request fires unless the device is within 400 m of that
     * point.
     */
    private LatLong referenceLocation = new LatLong(0.0, 0.0);
    private LatLong pendingLocation = new LatLong(0.0, 0.0);

    public MapDetailRequest()
    {
        super("getMapDetail_2BIFD.php", NearbyResults.class);
    }

    /** Load location if the specified latlong is at least 400 m away from the current reference location. */
    public boolean requestIfMoved(LatLong location)
    {
        if (MapUtils.distanceMeters(location, referenceLocation) < 400f)
            return false;

        pendingLocation = location;

        FormParams params = new FormParams();
        params.addCoordinates(location.latitude, location.longitude);
        deliver(params);

        return true;
    }

    public void confirmLocation()
    {
        referenceLocation = pendingLocation;
    }

    /** Determine if you've moved more than 100 m off of the most recent map reference location. */
    public boolean hasMovedFar(LatLong location)
    {
        // Uses a 100 m threshold, lower than the 400 m needed to request again, so this can be
        // true while requestIfMoved still declines.
        return MapUtils.distanceMeters(location, referenceLocation) > 100f;
    }
}
