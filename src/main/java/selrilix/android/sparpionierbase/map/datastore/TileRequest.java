/*
 * Pairs a tile with the listener to notify; TileRequestQueue groups listeners by tile so one fetch
 * answers every request for the same tile.
 */
package selrilix.android.sparpionierbase.map.datastore;

import org.mapsforge.core.model.Tile;

/**
 * Associates a Tile to a Listener.
 */
public class TileRequest {
    private final Tile tile;
    private final TileListener listener;

    public TileRequest(Tile tile, TileListener listener) {
        this.tile = tile;
        this.listener = listener;
    }

    public Tile getTile() {
        return tile;
    }

    public TileListener getListener() {
        return listener;
    }
}
