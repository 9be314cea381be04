/*
 * Background thread that takes tiles from a TileRequestQueue one at a time and turns each into a
 * MapReadResult. A tile is served from the TileDiskCache when that holds a readable copy.
 * Otherwise it is downloaded as an XZ-compressed file, decompressed, parsed by
 * MapReadResultReader, written to the cache and reported to the queue. Up to three download
 * attempts are made, two seconds apart, before the queue is told the tile failed. The loop ends
 * when the queue hands back null, or after shutdown() once the current tile is finished.
 */
package selrilix.android.sparpionierbase.map.datastore;

import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.map.MapUtils;
import selrilix.android.sparpionierbase.map.binary.MapReadResultReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.tukaani.xz.XZInputStream;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapReadResult;

public class TileFetcher extends Thread {
    private final String urlTemplate;
    private final TileDiskCache cache;
    private final TileRequestQueue queue;

    private boolean stopped = false;

    public TileFetcher(String urlTemplate, TileDiskCache cache, TileRequestQueue queue) {
        this.urlTemplate = urlTemplate;
        this.cache = cache;
        this.queue = queue;
    }

    @Override
    public void run() {
        Tile tile;

        while (!stopped) {
            try {
                // A null tile from the queue ends the thread. An interrupt while waiting is
                // ignored: the loop checks the stop flag and asks the queue again.
                if ((tile = queue.nextTile()) == null) break;
            } catch (InterruptedException e) {
                continue;
            }

            fetchTile(tile);
        }
    }

    private void fetchTile(Tile tile) {
        long time;

        if (cache.hasTile(tile)) {
            time = System.currentTimeMillis();
            MapReadResult cacheResult = cache.readTile(tile);
            AppLog.info(this, "Cache fetch (" + tile.tileX + ", " + tile.tileY + "): " + (System.currentTimeMillis() - time) + " ms");

            // A null read result falls through to the download path, so an unreadable cache entry
            // is fetched again and written to the cache anew.
            if (cacheResult != null) {
                queue.notifySuccess(tile, cacheResult);
                return;
            }
        }

        time = System.currentTimeMillis();

        // Each failed attempt sleeps 2 s, and on the third failure (i == 2) that sleep still
        // happens before notifyFailure. A successful attempt breaks before the i == 2 check, so
        // one tile never gets both a success and a failure report.
        for (int i = 0; i < 3; i++) {
            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;

            try {
                urlConnection = MapUtils.openConnection(buildUrl(tile));
                // The raw response stream is unpacked with XZInputStream before it is parsed; the
                // file name ends in ".xz".
                inputStream = new XZInputStream(urlConnection.getInputStream());
                // An OutOfMemoryError thrown while parsing is caught below together with
                // IOException, so a tile too large to read is retried just like a network error.
                MapReadResult result = new MapReadResultReader(inputStream).read();

                cache.writeTile(tile, result);
                queue.notifySuccess(tile, result);

                AppLog.info(this, "Download fetch (" + tile.tileX + ", " + tile.tileY + "): " + (System.currentTimeMillis() - time) + " ms");

                break;
            } catch (IOException | OutOfMemoryError e) {
                try {
                    Thread.sleep(2000); // Sleep before retry
                } catch (InterruptedException ignored) {
                }
            } finally {
                try {
                    if (inputStream != null) inputStream.close();
                    if (urlConnection != null) urlConnection.disconnect();
                } catch (IOException ignored) {
                }
            }

            if (i == 2) queue.notifyFailure(tile);
        }
    }

    private URL buildUrl(Tile tile) {
        URL url = null;

        try {
            // Example: zoom 14, x 8800, y 5370 gives urlTemplate + "14/8800-5370.tile2.xz", so the
            // template has to supply its own trailing separator.
            url = new URL(urlTemplate + tile.zoomLevel + "/" + tile.tileX + "-" + tile.tileY + ".tile2.xz");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    public void shutdown() {
        // The flag is only checked between tiles, so a thread blocked in nextTile or in the middle
        // of a download carries on until that call returns.
        stopped = true;
    }

    /**
     * Blocks until the thread has ended. An interrupt of the calling thread is swallowed and the
     * join is simply tried again.
     */
    public void waitForFinish() {
        boolean interrupted = false;

        while (!interrupted) {
            interrupted = true;
            try {
                join();
            } catch (InterruptedException e) {
                interrupted = false;
            }
        }
    }
}
