/*
 * Holds the server's description of its map data, filled from JSON by Gson: zoom range, served
 * level per zoom, covered area and a timestamp that expires cached tiles.
 */
package selrilix.android.sparpionierbase.map.datastore;

import com.google.gson.annotations.SerializedName;

import org.mapsforge.core.model.BoundingBox;

public class ServerInfo {
    @SerializedName("minZoomLevel")
    public final byte minZoomLevel;

    @SerializedName("maxZoomLevel")
    public final byte maxZoomLevel;

    @SerializedName("zoomLevelMappings")
    public final byte[] zoomLevelMappings;

    @SerializedName("boundingBox")
    public final BoundingBox boundingBox;

    @SerializedName("timeStamp")
    public final long timeStamp;

    /**
     * Gson sets the final fields after this runs, so these defaults remain only for keys missing
     * from the JSON.
     */
    public ServerInfo() {
        minZoomLevel = 0;
        maxZoomLevel = 0;
        zoomLevelMappings = null;
        boundingBox = null;
        timeStamp = 0L;
    }
}
