/*
 * Removes duplicate tile fetches between callers and fetcher threads. enqueue puts a tile into the
 * blocking FIFO only when no listener list exists for it, then adds the listener to that tile's
 * list. A fetcher takes tiles with nextTile and reports through notifySuccess or notifyFailure,
 * which call every waiting listener and reset the list so a later request queues the tile again.
 */
package selrilix.android.sparpionierbase.map.datastore;

import selrilix.android.sparpionierbase.main.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapReadResult;

/**
 * Synchronized FIFO Queue of requested tiles and their listeners
 */
public class TileRequestQueue {
    private LinkedBlockingQueue<Tile> pendingTiles = new LinkedBlockingQueue<>();
    private final Map<Tile, List<TileListener>> tileListeners = new HashMap<>();

    public void enqueue(TileRequest req) throws InterruptedException {
        synchronized (tileListeners) {
            if (tileListeners.get(req.getTile()) == null) {
                // The queue is unbounded, so put runs inside the lock without waiting for space.
                pendingTiles.put(req.getTile());
            } else {
                AppLog.info(this, "Double Tile Fetch");
            }

            if (tileListeners.get(req.getTile()) == null) {
                tileListeners.put(req.getTile(), new ArrayList<TileListener>());
            }

            tileListeners.get(req.getTile()).add(req.getListener());
        }
    }

    public Tile nextTile() throws InterruptedException {
        // blocks until item is available in queue
        return pendingTiles.take();
    }

    public void notifySuccess(Tile tile, MapReadResult result) {
        synchronized (tileListeners) {
            for (TileListener l : tileListeners.get(tile))
                l.onSuccess(result);

            // Stored as null rather than removed; enqueue treats null the same as absent.
            tileListeners.put(tile, null);
        }
    }

    public void notifyFailure(Tile tile) {
        synchronized (tileListeners) {
            for (TileListener l : tileListeners.get(tile))
                l.onFailure();

            tileListeners.put(tile, null);
        }
    }
}
