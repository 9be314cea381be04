/*
 * Invisible map layer that draws nothing and hands every tap it receives to its TapCallback.
 */
package selrilix.android.sparpionierbase.map.marker;

import selrilix.android.sparpionierbase.map.marker.listener.TapCallback;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.layer.Layer;

/**
 * Simple layer for tap events
 *
 * @see Layer
 */
public class TapLayer extends Layer {
	private final TapCallback callback;
	
	
	public TapLayer(TapCallback callback) {
		this.callback = callback;
	}
	

	@Override public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		// no drawing
	}
	
	
	@Override public boolean onTap(LatLong tapLatLong, Point layerXY, Point tapXY) {
		callback.onTapped();
		// Returning true marks the tap as handled, so layers below do not receive it.
		return true;
	}
}
