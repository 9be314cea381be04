/*
 * Map marker for one gas station. Its bubble shows a two-letter brand abbreviation and the
 * upper-case brand. Taps go to the MarkerListener with the station id, icon taps as info clicks
 * and callout taps as detail clicks.
 */
package selrilix.android.sparpionierbase.map.marker.item;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.marker.InfoBubble;
import selrilix.android.sparpionierbase.map.marker.MarkerManager;
import selrilix.android.sparpionierbase.map.marker.listener.MarkerListener;
import selrilix.android.sparpionierbase.ads.GasStation;

import java.util.Locale;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;

/**
 * Dieser InfoMarker bindet ein Tankstellen-Callout ein
 *
 * @see IconLayer
 * @see InfoBubble
 * @see MarkerManager
 */
public class GasolineMarker extends SelectableMarker {
	private final GasStation station;
	private final MarkerListener listener2;

	@Override
	protected void onIconTapped(int index) {
		listener2.onInfoClicked(station.getId());
	}


	/**
	 * Resolved once when the class loads, so the application context must already be available by
	 * then.
	 */
	private static final int primaryColor = ContextCompat.getColor(AppUtils.getAppContext(), R.color.primary_color);

	public GasolineMarker(GasStation station, Bitmap backgroundBitmap, Drawable modeDrawable, MarkerListener listener, MarkerManager markerManager) {
		super(new LatLong(station.getLatitude(), station.getLongitude()),
			  new InfoBubble(shortName(station), station.getBrand().toUpperCase(Locale.GERMANY), null, backgroundBitmap, modeDrawable, primaryColor, 0.5f, 0.5f, 0.97f, 52),
			  markerManager);
		this.station = station;
		this.listener2 = listener;
	}

	
	public GasStation getStation() {
		return station;
	}

	
	private static String shortName(GasStation station) {
		String brand = station.getBrand();
		// Example: brand "Abcd" becomes "AB"; a brand of two letters or fewer is kept whole.
		brand = (brand.length() > 2) ? brand.substring(0, 2) : brand;
		return brand.toUpperCase(Locale.GERMANY);
	}

	
	@Override public String getLabel() {
		// Matches the first bubble text, so a cluster labelled by this station shows the same
		// abbreviation.
		return shortName(station);
	}


	public String getId() {
		return station.getId();
	}

	
	@Override
	protected void onCalloutTapped(int index) {
		listener2.onDetailClicked(station.getId());
	}
}
