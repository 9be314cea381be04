/*
 * Groups two or more markers into one bubble placed at the mean of their positions, with one title
 * and price line per member. MarkerManager sorts the group by byPriority before construction, so
 * the first member supplies the label and the row order. A tap on a row index is forwarded to the
 * member at the same index as that member's own tap with index 0.
 */
package selrilix.android.sparpionierbase.map.marker.item;

import android.graphics.drawable.Drawable;

import selrilix.android.sparpionierbase.map.marker.InfoBubble;
import selrilix.android.sparpionierbase.map.marker.MarkerManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.mapsforge.core.graphics.Bitmap;
import org.mapsforge.core.model.LatLong;

/**
 * Dieser Cluster-Marker bindet eine Reihe von InfoMarkern ein
 *
 * Die Position wird durch den Mittelpunkt der Eintraege hergestellt.
 * Die Markerzahl ist 2 und mehr.
 *
 * @see IconLayer
 * @see InfoBubble
 * @see MarkerManager
 */
public class ClusterMarker extends SelectableMarker {
	private List<SelectableMarker> markers;

	public ClusterMarker(List<SelectableMarker> markers, Bitmap bitmap, Drawable mode, int titleColor, MarkerManager manager) {
		super(computeCentroid(markers),
			  new InfoBubble(collectTitles(markers), collectPrices(markers), markers.get(0).getLabel(), bitmap, mode, titleColor, 0.5f, 0.5f, 0.97f, 51),
			  manager);
		this.markers = markers;
	}

	@Override
	public void onIconTapped(int index) {
		// Titles and prices are collected in the order of markers, so row index i belongs to
		// markers.get(i).
		markers.get(index).onIconTapped(0); // direkte Weiterleitung
	}

	@Override
	public void onCalloutTapped(int index) {
		markers.get(index).onCalloutTapped(0);
	}

	/**
	 * Mittelpunkt der Positionen, (0,0) bei leerer Liste
	 **/
	public static LatLong computeCentroid(List<SelectableMarker> coordinates) {
		if (coordinates.size() == 0)
			return new LatLong(0, 0);

		double lon = 0;
		double lat = 0;

		for (SelectableMarker element : coordinates) {
			lat += element.getPosition().latitude;
			lon += element.getPosition().longitude;
		}

		// Example: (50.0, 8.0) and (50.0002, 8.0004) average to (50.0001, 8.0002).
		lat /= coordinates.size();
		lon /= coordinates.size();

		return new LatLong(lat, lon);
	}

	@Override public String getLabel() {
		return markers.get(0).getLabel();
	}


	public String getId() {
		// Every cluster shares this fixed id.
		return "0";
	}

	
	private static List<String> collectTitles(List<SelectableMarker> markers) {
		List<String> titles = new ArrayList<String>();
		for (SelectableMarker marker : markers) {
			if (marker instanceof MarketMarker)
				titles.add(((MarketMarker) marker).getMarket().getName());
			else if (marker instanceof GasolineMarker)
				titles.add(((GasolineMarker) marker).getStation().getBrand());
		}
		return titles;
	}

	
	private static List<String> collectPrices(List<SelectableMarker> markers) {
		List<String> prices = new ArrayList<String>();
		for (SelectableMarker marker : markers) {
			if (marker instanceof MarketMarker) {
				prices.add(markerSubtitle(((MarketMarker) marker).getMarket().getOffers()));
			}
			else if (marker instanceof GasolineMarker) {
				// Stations add null so that prices stay aligned with titles index by index.
				prices.add(null);
			}
		}
		return prices;
	}
	
	
	public static Comparator<SelectableMarker> byPriority() {
		return new Comparator<SelectableMarker>() {
			@Override
			public int compare(SelectableMarker lhs, SelectableMarker rhs) {
				// Markets sort before stations, markets by offers descending and stations by brand
				// ascending, e.g. offers 7, then offers 3, then brand A before brand B.
				if (lhs instanceof MarketMarker) {
					if (rhs instanceof GasolineMarker)
						return -1;
					else
						return ((MarketMarker) rhs).getMarket().getOffers().compareTo(((MarketMarker) lhs).getMarket().getOffers());  // desc
				}
				else {
					if (rhs instanceof MarketMarker)
						return 1;
					else
						return ((GasolineMarker) lhs).getStation().getBrand().compareTo(((GasolineMarker) rhs).getStation().getBrand());
				}
			}
		};
	}
}
