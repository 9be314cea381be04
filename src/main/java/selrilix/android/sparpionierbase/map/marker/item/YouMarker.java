/*
 * Fixed "DU" bubble for the user's own position, drawn with MarkerManager's youBitmap; it has no
 * selection or tap handling of its own.
 */
package selrilix.android.sparpionierbase.map.marker.item;

import android.graphics.Color;

import selrilix.android.sparpionierbase.map.marker.InfoBubble;
import selrilix.android.sparpionierbase.map.marker.MarkerManager;

import org.mapsforge.core.model.LatLong;

/**
 * Der "Du"-Marker
 *
 * @see IconLayer
 * @see InfoBubble
 * @see MarkerManager
 */
public class YouMarker extends IconLayer {
	public YouMarker(LatLong position, MarkerManager listener) {
		super(position, new InfoBubble("DU", null, null, listener.youBitmap, null, Color.WHITE, 0.5f, 0.5f, 0.97f, 52));
	}
}
