/*
 * Adds a selected flag and tap handling to icon layers: selection shows or hides the bubble, and
 * taps are routed to the subclass or back to MarkerManager.
 */
package selrilix.android.sparpionierbase.map.marker.item;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.marker.InfoBubble;
import selrilix.android.sparpionierbase.map.marker.MarkerManager;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;

/**
 * Superclass fuer gemeinsames Verhalten von Selection.
 *
 * @see IconLayer
 * @see InfoBubble
 * @see MarkerManager
 */
public abstract class SelectableMarker extends IconLayer {
	private final MarkerManager listener;
	private boolean selected;
	

	protected SelectableMarker(LatLong position, InfoBubble style, MarkerManager listener) {
		super(position, style);
		this.listener = listener;
	}
	

	@Override public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
		int tx = ((int) tapXY.x);
		int ty = ((int) tapXY.y);
		int lx = ((int) layerXY.x);
		int ly = ((int) layerXY.y);
		// The callout is tested first, so a hit there wins even when the icon also lies under the
		// tap.
		int index = style.indexAt(tx, ty, lx, ly);
		
		if (index > -1) {
			onCalloutTapped(index);
			return true;
		}

		index = style.hitTest(tx, ty, lx, ly);
		
		if (index > -1) {
			// The first icon tap on an unselected marker only asks MarkerManager to select and
			// centre it; only a tap on a selected marker reaches onIconTapped.
			if (isSelected())
				onIconTapped(index);
			else
				listener.selectMarker(this);
			
			return true;
		}
		
		// False leaves the tap for other layers.
		return false;
	}
	
	
	public void setSelected(boolean selected) {
		this.selected = selected;
		style.setVisible(selected);
	}
	
	
	public boolean isSelected() {
		return selected;
	}
	

	/**
	 * Callback ueber Tap auf Pin, d.h. Icon.
	 */
	abstract protected void onIconTapped(int index);	
	
	/**
	 * Callback ueber Tap auf Callout.
	 */
	abstract protected void onCalloutTapped(int index);
	

	abstract public String getLabel();
	abstract public String getId();
	
	
	protected static String markerSubtitle(int offers) {
		// Example: 4 offers gives the formatted string with 4; 0 or fewer gives the no-offers
		// text.
		return (offers > 0) ?
				AppUtils.getAppContext().getString(R.string.fragment_map_market_marker_sub, offers) :
					AppUtils.getAppContext().getString(R.string.fragment_map_market_marker_sub_nooffers);
	}
}
