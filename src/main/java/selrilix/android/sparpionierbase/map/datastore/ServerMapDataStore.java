/*
 * Serves mapsforge map data from an HTTP server. The constructor normalizes the base URL,
 * downloads the ServerInfo JSON, then builds a disk and memory tile cache keyed to the server
 * timestamp and starts one fetcher thread that drains a shared request queue. readMapData maps a
 * requested tile to the served zoom level, batch-fetches the covering tiles through that queue,
 * merges them and clips the result when the requested zoom is deeper than the served one. After
 * close, reads return null.
 */
package selrilix.android.sparpionierbase.map.datastore;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.MapUtils;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MapReadResult;
import org.mapsforge.map.datastore.PointOfInterest;
import org.mapsforge.map.datastore.Way;

/**
 * Provides map data from a server, implements caching, threaded fetching and batched tile fetching.
 */
public class ServerMapDataStore extends MapDataStore {
    /**
     * Always ends with "/" and starts with "http", so resource names are appended directly.
     */
    private final String baseUrl;

    private final LatLong startPos;
    private final byte startZoom;
    private final ServerInfo serverInfo;

    private final TileDiskCache diskCache;

    private final TileRequestQueue requestQueue;
    private final List<TileFetcher> fetchThreads;

    /**
     * getDataTimestamp returns this for every tile, one value per store instance.
     */
    private final long creationTime;

    /**
     * Checked at the start and at the end of readMapData, so a read that overlaps close returns
     * null.
     */
    private boolean closed = false;

    public ServerMapDataStore(String baseUrl, LatLong initialPos, byte initialZoom, int memoryCacheCapacity) throws IOException {
        // ensure url format
        if (!baseUrl.endsWith("/"))
            baseUrl = baseUrl + "/";
        if (!baseUrl.startsWith("http"))
            baseUrl = "http://" + baseUrl;

        this.baseUrl = baseUrl;
        this.startPos = initialPos;
        this.startZoom = initialZoom;
        this.creationTime = System.currentTimeMillis();

        ContextCache context = new ContextCache("Options");
        context.load(AppUtils.getAppContext());
        // Saved option in megabytes, default 30; multiplied by 1024 below because TileDiskCache
        // measures capacity in KB, so 30 becomes 30720.
        Integer fileCacheCapacity = context.get("mapSaveCapacity", Integer.class, 30);

        // Must precede building the cache, since the server timestamp decides which cached files
        // are discarded as stale.
        String timeStampJson = MapUtils.readUrl(serverInfoUrl(), false);
        serverInfo = new Gson().fromJson(timeStampJson, ServerInfo.class);

        AppLog.info(this, "TimeStamp: " + serverInfo.timeStamp);

        this.diskCache = new TileDiskCache(fileCacheCapacity * 1024, memoryCacheCapacity, serverInfo.timeStamp);
        this.requestQueue = new TileRequestQueue();

        // init and run fetch threads
        int numFetchThreads = 1;
        // Every fetcher shares the same cache and queue; the list lets close stop each of them.
        fetchThreads = new ArrayList<>(numFetchThreads);
        for (int i = 0; i < numFetchThreads; i++) {
            TileFetcher t = new TileFetcher(baseUrl, diskCache, requestQueue);
            fetchThreads.add(t);
            t.start();
        }
    }

    @Override
    public BoundingBox boundingBox() {
        return serverInfo.boundingBox;
    }

    @Override
    public void close() {
        // Set before stopping anything so reads in progress return null instead of a result.
        closed = true;
        // Empties only the in-memory indices; tile files stay on disk for the next store.
        diskCache.clear();
        for (TileFetcher t : fetchThreads) {
            t.shutdown();

            // Interrupt the thread if it is waiting on requestQueue
            t.interrupt();
            t.waitForFinish();
        }

        AppLog.info(this, "Terminated all fetch threads.");
    }

    @Override
    public long getDataTimestamp(Tile tile) {
        return creationTime;
    }

    @Override
    public MapReadResult readMapData(Tile tile) {
        if (closed)
            return null;

        // True when the requested zoom is deeper than the served level it maps to, so the merged
        // data covers more than the tile. Example: if zoom 16 maps to 14, one zoom 14 tile is read
        // and then clipped.
        boolean shouldClipData = tile.zoomLevel > clampZoom(tile.zoomLevel);

        // fetches multiple tiles if the requested zoom level is lower than the server zoom level it maps to
        List<Tile> tilesCovering = tilesCovering(tile);
        // Blocks until every covering tile has either succeeded or failed.
        MapReadResult[] coveringTiles = new TileBatchFetcher(tilesCovering, requestQueue).fetch();

        MapReadResult result = new MapReadResult();
        // Starts true so the AND below marks water only if all covering tiles are water.
        result.isWater = true;

        for (MapReadResult r : coveringTiles) {
            // One failed covering tile fails the whole read instead of returning partial data.
            if (r == null)
                return null;

            result.isWater &= r.isWater;
            result.pointOfInterests.addAll(r.pointOfInterests);
            result.ways.addAll(r.ways);
        }

        if (shouldClipData) {
            for (Iterator<PointOfInterest> iter = result.pointOfInterests.iterator(); iter.hasNext(); ) {
                PointOfInterest p = iter.next();
                // Points are kept only if inside the requested tile's box.
                if (!tile.getBoundingBox().contains(p.position))
                    iter.remove();
            }

            for (Iterator<Way> iter = result.ways.iterator(); iter.hasNext(); ) {
                Way w = iter.next();
                // keep ways that intersect the tile area extended by 20 meters
                BoundingBox b = tile.getBoundingBox().extendMeters(20);
                // Ways are kept or dropped whole; their coordinates are not cut at the tile edge.
                if (!b.intersectsArea(w.latLongs)) {
                    iter.remove();
                }
            }
        }

        // Checked again because the fetch may have blocked while close ran.
        if (!closed)
            return result;
        else
            return null;
    }

    @Override
    public MapReadResult readPoiData(Tile tile) {
        // Reuses the full read and then drops the ways, so a POI read costs the same fetch.
        MapReadResult result = readMapData(tile);
        if (result != null)
            result.ways.clear();
        return result;
    }

    @Override
    public LatLong startPosition() {
        return startPos;
    }

    @Override
    public Byte startZoomLevel() {
        return startZoom;
    }

    @Override
    public boolean supportsTile(Tile tile) {
        // Tiles outside the server's bounding box are reported unsupported.
        return tile.getBoundingBox().intersects(boundingBox());
    }

    /**
     * Takes a tile and returns a List of tiles at the server zoom level mapped to its zoom level that cover the same
     * area.
     */
    private List<Tile> tilesCovering(Tile tile) {
        byte mapZoom = clampZoom(tile.zoomLevel);
        int startX, startY, endX, endY;

        // map requested tile to tiles at mapZoom
        if (tile.zoomLevel < mapZoom) {        // requested smaller zoom than available, upscale
            // Example: zoom 10 tile (3,5) mapped to zoom 12 gives zoomDiff 2, X 12..15 and Y
            // 20..23, so 16 tiles are fetched.
            int zoomDiff = mapZoom - tile.zoomLevel;
            startX = tile.tileX << zoomDiff;
            startY = tile.tileY << zoomDiff;
            endX = startX + (1 << zoomDiff) - 1;
            endY = startY + (1 << zoomDiff) - 1;
        } else if (tile.zoomLevel > mapZoom) { // downscale
            int zoomDiff = tile.zoomLevel - mapZoom;
            // The unsigned shift finds the ancestor tile containing this one. Example: zoom 16
            // tile (100,37) mapped to zoom 14 becomes (25,9).
            startX = tile.tileX >>> zoomDiff;
            startY = tile.tileY >>> zoomDiff;
            endX = startX;
            endY = startY;
        } else {
            // requested zoom matches mapZoom
            startX = tile.tileX;
            startY = tile.tileY;
            endX = startX;
            endY = startY;
        }

        List<Tile> coveringTiles = new ArrayList<>();

        for (int tileMapX = startX; tileMapX <= endX; tileMapX++) {
            for (int tileMapY = startY; tileMapY <= endY; tileMapY++) {
                coveringTiles.add(new Tile(tileMapX, tileMapY, mapZoom, tile.tileSize));
            }
        }

        return coveringTiles;
    }

    /**
     * Clamps into the server's zoom range, then looks up the served level, which may differ from
     * the clamped value. Index 0 belongs to minZoomLevel, so the mapping array needs maxZoomLevel
     * - minZoomLevel + 1 entries; with min 5, zoom 3 clamps to 5 and reads index 0.
     */
    private byte clampZoom(byte zoom) {
        if (zoom < serverInfo.minZoomLevel)
            zoom = serverInfo.minZoomLevel;
        else if (zoom > serverInfo.maxZoomLevel)
            zoom = serverInfo.maxZoomLevel;

        return serverInfo.zoomLevelMappings[zoom - serverInfo.minZoomLevel];
    }

    private URL serverInfoUrl() {
        try {
            // A malformed URL prints its stack trace and yields null.
            return new URL(baseUrl + "ServerInfo");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
