/*
 * Turns a list of tiles into queued requests and waits until all of them complete. Each tile gets
 * a listener that writes its result into a fixed slot, so the results keep the input order. A
 * counter guarded by a shared lock counts completions, and fetch waits on that lock until the
 * count reaches the list size. Fetcher threads call the listeners.
 */
package selrilix.android.sparpionierbase.map.datastore;

import java.util.List;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapReadResult;

/**
 * Helper class to batch-fetch tiles.
 */
public class TileBatchFetcher {
    private final List<Tile> tiles;
    private final Object lock = new Object();
    private Integer completedCount = 0;
    private final TileRequestQueue requestQueue;

    public TileBatchFetcher(List<Tile> tiles, TileRequestQueue requestQueue) {
        this.tiles = tiles;
        this.requestQueue = requestQueue;
    }

    public MapReadResult[] fetch() {
        // Slots follow the order of tiles; a slot stays null when its tile failed.
        final MapReadResult[] results = new MapReadResult[tiles.size()];

        // add every Tile to Request Queue
        for (int i = 0; i < tiles.size(); i++) {
            final Tile t = tiles.get(i);
            final int slot = i; // index captured by the listener

            TileRequest request = new TileRequest(t, new TileListener() {
                @Override
                public void onSuccess(MapReadResult result) {
                    // Written outside the lock; the synchronized increment that follows and the
                    // waiter's synchronized read make the write visible to fetch.
                    results[slot] = result;

                    synchronized (lock) {
                        completedCount++;
                        lock.notify();
                    }
                }

                // Failure leaves the slot null and is counted, so fetch returns when any tile fails.
                @Override
                public void onFailure() {
                    synchronized (lock) {
                        completedCount++;
                        lock.notify();
                    }
                }
            });

            // Interrupts during enqueue are swallowed and the call is retried until the request is
            // queued.
            boolean failed = true;
            while (failed) {
                try {
                    requestQueue.enqueue(request);
                    failed = false;
                } catch (InterruptedException ignored) {
                }
            }
        }

        // wait until all tileListeners completed
        synchronized (lock) {
            // The loop absorbs spurious wakeups, and ignored interrupts mean fetch returns only
            // once every tile has completed.
            while (completedCount < tiles.size()) {
                try {
                    lock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }

        return results;
    }
}
