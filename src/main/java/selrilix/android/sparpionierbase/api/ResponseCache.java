/*
 * Single-slot cache of one response with its store time and an optional location. isStaleAt
 * reports fresh only with a stored location and response, matching coordinates and an age within
 * maxAgeMillis; isExpired ignores location. store keeps the old location, so only storeAt changes
 * it.
 */
package selrilix.android.sparpionierbase.api;

import java.util.Date;

import selrilix.android.sparpionierbase.location.GeoPlace;

public class ResponseCache<TResponse> {

	private final long maxAgeMillis;

	private long timestamp = 0;
	private TResponse response = null;
	private GeoPlace location = null;
	
	public ResponseCache(long toleranceMillis) {
		this.maxAgeMillis = toleranceMillis;
	}
	
	public void storeAt(GeoPlace loc, TResponse response) {
		this.location = loc;
		this.response = response;
		this.timestamp = (new Date()).getTime();
	}
	
	public void store(TResponse response) {
		this.response = response;
		this.timestamp = (new Date()).getTime();
	}
	
	public boolean isStaleAt(double latitude, double longitude) {
		return 
			location == null ||
			response == null ||
			! location.sameCoordinates(latitude, longitude) ||
			(new Date()).getTime() - timestamp > maxAgeMillis;
	}

	public boolean isExpired() {
		return  response == null ||
			(new Date()).getTime() - timestamp > maxAgeMillis;
	}
	
	public boolean isStaleFor(GeoPlace p) {
		return isStaleAt(p.getLatitude().doubleValue(), p.getLongitude().doubleValue());
	}
	
	public TResponse getResponse() {
		return response;
	}
	
}
