/*
 * Map layer that draws an InfoBubble at its geographic position, turning latitude and longitude
 * into canvas pixels on each draw.
 */
package selrilix.android.sparpionierbase.map.marker.item;

import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.map.marker.InfoBubble;

import org.mapsforge.core.graphics.Canvas;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;

/**
 * Layer, der eine InfoBubble an seiner Position zeichnet.
 *
 * @see SelectableMarker
 * @see InfoBubble
 */
public class IconLayer extends PositionedLayer {
	protected final InfoBubble style;
	
	
	public IconLayer(LatLong position, InfoBubble style) {
		super(position);
		this.style = style;
	}
	

	@Override
	public void draw(BoundingBox boundingBox, byte zoomLevel, Canvas canvas, Point topLeftPoint) {
		// to pixel coordinates
        long mapSize = MercatorProjection.getMapSize(zoomLevel, this.displayModel.getTileSize());

        // The position is projected to absolute pixels on a Mercator map whose size depends on
        // zoom level and tile size; subtracting topLeftPoint then gives canvas coordinates,
        // truncated to int.
        double pixelX = MercatorProjection.longitudeToPixelX(getPosition().longitude, mapSize);
        double pixelY = MercatorProjection.latitudeToPixelY(getPosition().latitude, mapSize);
        
        // to screen coordinates
        pixelX -= topLeftPoint.x;
        pixelY -= topLeftPoint.y;
        
        // draw
        try {
            style.draw(canvas, (int) pixelX, (int) pixelY);
        }
        catch (NullPointerException e) {
        	// A NullPointerException while drawing is logged rather than thrown, and this marker
        	// is skipped for the frame.
        	AppLog.errorWithThrowable(this, "Absturz beim Zeichnen der Marker", e);
        }
	}
}
