package selrilix.android.sparpionierbase.map.datastore;

import org.mapsforge.map.datastore.MapReadResult;

/**
 * Called on success or failure of a tile fetch
 */
public interface TileListener {
    /**
     * Called once with the fetched result, which may be null.
     */
    void onSuccess(MapReadResult result);
    void onFailure();
}
