package selrilix.android.sparpionierbase.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import selrilix.android.sparpionierbase.location.Geocoder.ReverseGeocodeListener;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.PermissionCallback;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.mapsforge.core.model.LatLong;

/**
 * Manages location updates and notifies LocationProviders when an
 * update was received. Updates can either be made using the active location or
 * the last known location. For location updates to be effective, installed LocationProviders
 * have to be registered for updates.
 * It is used to provide geolocation data to various app modules, like a map view.
 *
 */
public class LocationTracker implements LocationListener {
	
	public enum LocationStatus {
		PERMISSION_DENIED,	// GPS/WiFi access denied
		NOT_ACTIVATED, 		// GPS or WiFi is not enabled
		FAILED, 			// No fix could be achieved in 30s
		OK 					// Location update successful 
	}

	/** Only instance of a LocationTracker */
	private static LocationTracker instance = null;
	
	/** Last location returned from a localization service */
	private GeoPlace lastLocation = null;
	
	/** Last reverse-geocoded location from a localization service */
	private GeoPlace resolvedLocation = null;
	
	private long lastLocationTime = 0;
	private long resolvedLocationTime = 0;
	
	/** Flag indicating whether the location manager currently runs updates */
	private boolean updatesRunning = false;
	
	/** Number of requests that use the reverse-geocoded locations */
	private int resolvedRequestCount = 0;
	
	/** Accuracy of the last location update */
	private float accuracy;
	
	/** List of all location update requests */
	private final List<LocationProvider> requests = new ArrayList<LocationProvider>();
	
	/** Android location manager instance */
	private LocationManager locationManager;
	
	/** Application handler for post-delayed tasks */
	private Handler handler;
	
	/** List of running reverse-geocoding tasks */
	private final List<PendingFix> pendingFixes = new ArrayList<PendingFix>();
	
	private LocationTracker() {
		locationManager = (LocationManager) AppUtils.getAppContext().getSystemService(Context.LOCATION_SERVICE);
		handler = new Handler();
	}
	
	/**
	 * Gets the single instance of the location tracker used for managing geolocation updates.
	 * @return An instance of the location tracker.
	 */
	public static LocationTracker getInstance() {
		if (instance == null) {
			instance = new LocationTracker();
		}
		return instance;
	}
	
	/**
	 * Adds a new request for geolocation updates. Registered providers get the location object
	 * if an update was successful.
	 * @param listener LocationProvider that wants to be notified of location updates.
	 */
	public synchronized void addRequest(LocationProvider listener) {
		if (requests.contains(listener)) {
			return;
		}
		
		// A request starts tracking when it forces updates or when the cache it needs is older
		// than five minutes; otherwise it is answered at once from cache and never registered.
		if (listener.isEnabled() || isLocationOutdated(listener.isActive())) {
			// Add listener and start updates
			requests.add(listener);
			if (listener.isActive()) {
				// resolvedRequestCount mirrors the number of active requests in the list and
				// decides whether fixes are reverse-geocoded; every add and remove of an active
				// request must adjust it.
				resolvedRequestCount++;
			}
			startUpdates();
		} else {
			if (listener.isActive()) {
				// Responding instantly would result in empty reverse-geocoding data, so
				// just pass the old geodata
				listener.requestLocation(resolvedLocation, true, LocationStatus.OK);
			} else {
				// Serve cached location to listener
				listener.requestLocation(lastLocation, true, LocationStatus.OK);
			}
		}
	}
	
	/**
	 * Removes a request for geolocation updates. The provider will not be notified of further updates.
	 * It will get a final empty update and then be unregistered.
	 * @param provider LocationProvider that no longer needs to receive geolocation updates.
	 */
	public synchronized void removeRequest(LocationProvider provider) {
		if (requests.contains(provider)) {
			requests.remove(provider);
			// The provider receives a final null location with last set to true before it stops
			// getting updates.
			provider.requestLocation(null, true, LocationStatus.OK);
			if (provider.isActive()) {
				resolvedRequestCount--;
			}
			
			if (requests.size() == 0) {
				// stop location tracking
				stopUpdates(true);
			}
		}
	}
	
	/**
	 * Checks if there is any request registered for receiving location updates.
	 * @param listener Location provider to check.
	 * @return True if provider has an active location update request.
	 */
	public synchronized boolean hasRequest(LocationProvider listener) { 
		return requests.contains(listener);
	}
	
	/**
	 * Checks whether any location service has been enabled to receive location updates.
	 * @return True if any location service is enabled.
	 */
	public boolean isLocationEnabled() {
		return isGpsEnabled() || isNetworkEnabled();
	}
	
	/**
	 * Checks whether GPS updates are enabled.
	 * @return True if GPS location updates can be received.
	 */
	public boolean isGpsEnabled() {
		boolean gpsEnabled = false;
		
		if(locationManager != null){
			try {
				gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			} catch (Exception ignored) {
			}
		}
		
		return gpsEnabled;
	}
	
	/**
	 * Checks whether WiFi network-based updates are enabled.
	 * @return True if network location updates can be received.
	 */
	public boolean isNetworkEnabled() {
		boolean networkEnabled = false;
		
		if (locationManager != null) {
			try {
				networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (Exception ignored) {
			}
		}
		
		return networkEnabled;
	}
	
	/**
	 * Called when a new location is available.
	 * @param location Updated location.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// Ignore useless or too inexact locations
		if (!location.hasAccuracy())
			return;
		
		// accuracy is reset to Float.MAX_VALUE when updates start, so the first fix is always
		// accepted and later fixes only pass if strictly more accurate; an equal or worse fix is
		// dropped.
		if (accuracy > location.getAccuracy()) {
			accuracy = location.getAccuracy();
		} else {
			return;
		}
		AppLog.debug(this, "Accuracy of Localization: " + String.valueOf(accuracy));
		
		boolean last = false;
		// A fix of 40 metres or better ends tracking at once with a final notification; coarser
		// fixes restart a 10 s timeout, for example a 120 m fix followed by nothing finishes with
		// OK after 10 s.
		if (location.hasAccuracy() && location.getAccuracy() <= 40) {
			// If the device is located within a certain range, this MUST be the last location
			stopUpdates(false);
			last = true;
		} else {
			// Start timeout for location providers to request location update
			scheduleTimeout(1000 * 10, LocationStatus.OK);
		}
		
		// Store raw location in GeoPlace and update requests
		setLastLocation(new GeoPlace(location.getLatitude(), location.getLongitude()), false);
		notifyRequests(last, false, LocationStatus.OK);
		
		// Perform reverse-geocoding for high-accuracy location if some requests need it
		if (resolvedRequestCount >= 1) {
			// Reverse-geocoding is issued for each location update; pending fixes are
			// tracked in order so that the most recent one can be forwarded.
			PendingFix fix = new PendingFix(last);
			LatLong location2 = new LatLong(location.getLatitude(), location.getLongitude());
			// The fix is added and the lookup issued under the same lock so finishWithStatus can
			// never see the lookup running without its entry in the list.
			synchronized (pendingFixes) {
				pendingFixes.add(fix);
				Geocoder.reverseGeocode(location2, fix);
			}
		}
	}
	
	/**
	 * Finishes location update without getting a location.
	 * @param code Location status to report.
	 */
	private void finishWithStatus(LocationStatus code) {
		stopUpdates(false);
		
		// Notify location providers that location update was unsuccessful
		notifyRequests(true, false, code);
		
		synchronized (pendingFixes) {
			// If any reverse-geocoding fixes are pending, they have to be forwarded
			if (!pendingFixes.isEmpty() && code == LocationStatus.OK) {
				// Only forward last element in queue, which has most actual data
				pendingFixes.get(pendingFixes.size() - 1).markForwarded();
			} else {
				// No geocoding necessary
				notifyRequests(true, true, code);
			}
		}
	}
	
	/**
	 * Implementation of LocationListener interface.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}
	
	@Override
	public void onProviderDisabled(String provider) {
	}
	
	/**
	 * Stops any running location updates.
	 * @param purge Flag indicating whether updates are completely shut down, so new ones have to be restarted.
	 */
	private void stopUpdates(boolean purge) {
		// Remove timeout
		handler.removeCallbacksAndMessages(null);
		try {
			locationManager.removeUpdates(this);
		} catch (Exception ignored) {

		}
		// The listener is always removed here, so a later startUpdates re-registers it
		// with accuracy reset.
		updatesRunning = false;
	}
	
	/**
	 * Sets the last location.
	 * @param place New location.
	 * @param resolved If true, the resolved location is updated as well as the last location; if false
	 * only the last location is updated.
	 */
	private void setLastLocation(GeoPlace place, boolean resolved) {
		lastLocation = place;
		// Both timestamps start at 0, so before any fix the cache is always treated as outdated.
		lastLocationTime = System.currentTimeMillis();
		if (resolved) {
			resolvedLocation = lastLocation;
			resolvedLocationTime = lastLocationTime;
		}
	}
	
	/**
	 * Checks whether the cached location is older than five minutes.
	 * @param resolved Determines the location to be checked: if true, the resolved location is checked, if false,
	 * the last location is checked.
	 * @return True if the location of the specified type is outdated and cannot be served from cache.
	 */
	private boolean isLocationOutdated(boolean resolved) {
		if (resolved) {
			return System.currentTimeMillis() > resolvedLocationTime + 1000 * 60 * 5;
		} else {
			return System.currentTimeMillis() > lastLocationTime + 1000 * 60 * 5;
		}
	}
	
	/**
	 * Notifies searching receivers of an update.
	 * @param last Indicates that this is the last update.
	 * @param resolved Indicates that this update contains reverse-geocoded data.
	 */
	private synchronized void notifyRequests(boolean last, boolean resolved, LocationStatus code) {
		AppLog.debug(this, "Handle location requests: last=" + last + ", resolve=" + resolved + ", status=" + code);
		// Update/notify requests
		for (int i = 0; i < requests.size(); i++) {
			LocationProvider request = requests.get(i);
			// Inactive requests receive raw fixes and active requests receive only resolved data;
			// a request never receives both kinds.
			if (resolved == request.isActive()) {
				if (last) {
					// Internal statistic
					if (request.isActive()) {
						resolvedRequestCount--;
					}
					
					// Remove request
					requests.remove(request);
					// Stepping back keeps the index aligned after removing the current element.
					i--;
				}
				
				// Update requests
				if (resolved) {
					request.requestLocation(resolvedLocation, last, code);
				} else {
					request.requestLocation(lastLocation, last, code);
				}
			}
		}

		if(requests.size() == 0){
			// stop location tracking
			stopUpdates(true);
		}
	}
	
	/**
	 * Performs a callback action after the specified timeout expires. Only one callback can be scheduled at
	 * one time, so scheduling new callbacks while one is waiting will discard the old one.
	 * @param timeout Time in milliseconds until the callback will be called.
	 * @param status Status code to convert location updates to.
	 */
	private void scheduleTimeout(long timeout, final LocationStatus status) {
		// Clearing all handler callbacks keeps at most one timeout pending.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				finishWithStatus(status);
			}
		}, timeout);
	}
	
	/**
	 * Checks whether the location permission has been granted.
	 * @return True if WiFi and GPS access is allowed.
	 */
	private boolean hasPermission() {
		return android.support.v4.content.ContextCompat.checkSelfPermission(AppUtils.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Requests permission to access GPS and WiFi.
	 * @param callback Callback used for OK and failure cases.
	 */
	public void requestPermission(PermissionCallback callback) {
		AppUtils.getPageManager().requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, callback);
	}
	
	/**
	 * Starts location updates and schedules timeout so updates will be stopped after 30s, if no location
	 * updates occur.
	 */
	private void startUpdates() {
		if (!isLocationEnabled()) {
			// Location tracking not possible
			finishWithStatus(LocationStatus.NOT_ACTIVATED);
		} else if (!hasPermission()) {
			// Location tracking not allowed
			finishWithStatus(LocationStatus.PERMISSION_DENIED);
		} else {
			if (!updatesRunning) {
				// Start location tracking
				int locationFailures = 0;
				accuracy = Float.MAX_VALUE;
				
				try {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 0, this);
				} catch (Exception e) {
					locationFailures++;
				}
				
				try {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
				} catch (Exception e) {
					locationFailures++;
				}
				
				// Neither provider could be started
				if (locationFailures == 2) {
					finishWithStatus(LocationStatus.NOT_ACTIVATED);
					return;
				}
				
				updatesRunning = true;
			}
			
			// Start 30s timeout
			scheduleTimeout(3000 * 10, LocationStatus.FAILED);
		}
	}
	
	/**
	 * Wrapper listener for reverse-geocoding callbacks. If a new location is retrieved while an old one
	 * is geocoded, the results are handled as they arrive.
	 *
	 */
	private class PendingFix implements ReverseGeocodeListener {
		/** Flag indicating whether this is the last location */
		private boolean last;
		
		/**
		 * Creates a new geocoding callback task.
		 * @param last Flag indicating whether this is the last task.
		 */
		public PendingFix(boolean last) {
			this.last = last;
		}
		
		/**
		 * Marks this task as last task. This will not affect geocoding itself.
		 */
		public void markForwarded() {
			last = true;
		}
		
		/**
		 * Called when the geolocation was resolved. The data will be cached and passed to location providers.
		 */
		@Override
		public void onLocation(GeoPlace location) {
			synchronized (pendingFixes) {
				// The fix is removed before notifying so finishWithStatus never marks a fix that
				// has already delivered its result.
				pendingFixes.remove(this);
			}

			setLastLocation(location, true);
			notifyRequests(last, true, LocationStatus.OK);
		}
	}
}
