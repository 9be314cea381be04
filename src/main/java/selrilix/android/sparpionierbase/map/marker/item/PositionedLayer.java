/*
 * Base map layer holding a mutable position; setPosition does not redraw, so callers such as
 * MarkerManager refresh the overlay afterwards.
 */
package selrilix.android.sparpionierbase.map.marker.item;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.layer.Layer;

/**
 * Layer mit veraenderbarer Position.
 *
 * @see IconLayer
 * @see Layer
 */
public abstract class PositionedLayer extends Layer {
	private LatLong position;

	
	public PositionedLayer(LatLong position) {
		this.position = position;
	}
	

	@Override public LatLong getPosition() {
		return position;
	}
	

	public void setPosition(LatLong position) {
		this.position = position;
	}
}
