/*
 * Contract for a location source that reports whether it is enabled and active, and takes location
 * requests.
 */
package selrilix.android.sparpionierbase.location;

public interface LocationProvider {
	boolean isEnabled();
	boolean isActive();
	void requestLocation(GeoPlace geoPlace, boolean refresh, LocationTracker.LocationStatus initialStatus);
}
