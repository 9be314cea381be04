/*
 * Keeps fetched tiles as gzip files in the app cache directory, with an index from tile to file
 * and a small memory cache of decoded results. The file index is an access-ordered LinkedHashMap
 * that totals file bytes and deletes its eldest file on insertion once usage exceeds the capacity
 * in KB. At construction, files from an older files-dir location are deleted, existing tile files
 * are indexed again unless their name carries a timestamp older than the server's, and index
 * entries and files that don't match are pruned. readTile prefers the memory cache and otherwise
 * decodes the file; writeTile encodes and indexes a new file.
 */
package selrilix.android.sparpionierbase.map.datastore;

import android.content.Context;

import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.binary.MapReadResultReader;
import selrilix.android.sparpionierbase.map.binary.MapReadResultWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.datastore.MapReadResult;

/**
 * LRU cache storing the last recently used tiles in filesystem.
 */
public class TileDiskCache {
    /**
     * Names are x-y-zoom-tileSize-timestamp.tile, the form writeTile produces and
     * loadExistingFiles parses; for example 3-5-12-256-42.tile is tile (3,5) at zoom 12, size 256,
     * timestamp 42.
     */
    private static final Pattern TILE_FILE_PATTERN = Pattern.compile("(\\d+)-(\\d+)-(\\d+)-(\\d+)-(\\d+)\\.tile");
    private static Context appContext = AppUtils.getAppContext();

    private final File cacheDir;

    /**
     * Access-ordered, so each get counts as a use and moves the entry to the newest end.
     */
    private volatile Map<Tile, File> fileIndex;
    /**
     * Limit in KB for the file index; 0 disables both reading and writing.
     */
    private int capacity;
    /**
     * Can hold a null result for a tile whose file decoded to null.
     */
    private Map<Tile, MapReadResult> memoryCache;

    /**
     * Server timestamp: files saved with a smaller one are deleted at startup, and new files carry
     * it in their name.
     */
    private final long minTimestamp;

    private Map<Tile,File> createFileMap(final int capacity) {
        float loadFactor = 0.75f;
        // Sized so capacity entries fit without a rehash; for example 100 gives 135.
        int initialCapacity = (int) (capacity / loadFactor) + 2;

        // true selects access order, so the eldest entry is the least recently used one.
        return new LinkedHashMap<Tile, File>(initialCapacity, loadFactor, true) {
            private static final long serialVersionUID = 1L;

            // Running sum of the indexed files' lengths, read from disk at each insertion and
            // removal.
            private AtomicLong totalBytes = new AtomicLong();

            @Override
            public File put(Tile tile, File file) {
                // Routes put through putEntry so every insertion, including those from
                // loadExistingFiles and writeTile, updates totalBytes.
                return putEntry(tile, file);
            }

            @Override
            public File remove(Object tile) {
                return removeEntry(tile);
            }

            public File putEntry(Tile tile, File file) {
                // super.put runs removeEldestEntry before this file's length is added, so eviction
                // is judged on the previous total. Replacing an existing key does not trigger
                // eviction.
                File oldValue = super.put(tile, file);

                long newEntryTotalBytes = file.length();
                if (oldValue != null) {
                    // replaced output file, see what the difference was
                    newEntryTotalBytes -= oldValue.length();
                }

                totalBytes.addAndGet(newEntryTotalBytes);

                return oldValue;
            }

            public File removeEntry(Object tile) {
                File file = super.remove(tile);

                if (file != null) {
                    totalBytes.addAndGet(-file.length());
                }

                return file;
            }

            @Override
            protected boolean removeEldestEntry(Map.Entry<Tile, File> eldest) {
                // Runs once per new insertion, so at most one file is evicted per put even if
                // usage stays above capacity.
                long usedKB = totalBytes.get() / 1024;

                if (size() > 0)
                    AppLog.info(this, "Used Space: " + usedKB + " KB equals " + (usedKB / size()) + " KB per Tile");

                if (usedKB > capacity) {
                    File fileForDeletion = eldest.getValue();
                    long deletedBytes = fileForDeletion.length();
                    boolean delete = fileForDeletion.delete();
                    // If deletion fails, the file is deleted at VM exit. The map removes the
                    // eldest entry internally, bypassing the overridden remove, so its bytes are
                    // subtracted only here.
                    if (!delete) fileForDeletion.deleteOnExit();
                    else AppLog.info(this, "Delete " + fileForDeletion.getName() + "; Mapsize is now: " + size());
                    totalBytes.addAndGet(-deletedBytes);
                    return true;
                }

                return false;
            }
        };
    }

    private Map<Tile, MapReadResult> createMemoryMap(int capacity) {
        float loadFactor = 0.75f;
        int initialCapacity = (int) (capacity / loadFactor) + 2;

        return new LinkedHashMap<Tile, MapReadResult>(initialCapacity, loadFactor, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<Tile, MapReadResult> eldest) {
                // Bounded by entry count, unlike the file index, which is bounded by bytes.
                return size() > capacity;
            }
        };
    }

    public TileDiskCache(int capacity, int memoryCacheCapacity, long minTimestamp) {
        this.minTimestamp = minTimestamp;

        this.capacity = capacity;
        // Delete old Files !
        String oldTilePath = appContext.getFilesDir().getPath() + File.separatorChar + "map" + File.separatorChar + "cache" + File.separatorChar;
        // Tiles live under the app cache directory; the older files-dir location is emptied and
        // removed below.
        cacheDir = new File(appContext.getCacheDir().getPath() + File.separatorChar + "map" + File.separatorChar + "cache");
        if (!cacheDir.exists()) cacheDir.mkdirs();
        File oldDir = new File(oldTilePath);
        if (oldDir.exists()) {
            File[] oldFiles = oldDir.listFiles();
            for (File f :oldFiles) {
                f.delete();
            }
            oldDir.delete();
            // Also removes the parent "map" folder, which File.delete leaves in place if it still
            // holds other files.
            oldDir.getParentFile().delete();
        }


        // Built before loading so that indexing existing files counts bytes and may evict; pruning
        // runs last so it sees the loaded index.
        fileIndex = createFileMap(this.capacity);
        loadExistingFiles();
        memoryCache = createMemoryMap(memoryCacheCapacity);
        AppLog.info(this, "Built map with " + fileIndex.size() + " entries");
        pruneStaleFiles();
    }

    private void loadExistingFiles() {
        // Names that don't match the pattern are deleted; the order of listFiles is unspecified,
        // so after a restart LRU order follows directory order.
        for (File file : cacheDir.listFiles()) {
            Matcher m = TILE_FILE_PATTERN.matcher(file.getName());

            if (!m.matches()) {
                file.delete();
                continue;
            }

            int tileX = Integer.valueOf(m.group(1));
            int tileY = Integer.valueOf(m.group(2));
            byte zoomLevel = Byte.valueOf(m.group(3));
            int tileSize = Integer.valueOf(m.group(4));
            long savedTimestamp = Long.valueOf(m.group(5));
            // Example: with server timestamp 50, a file ending in -42.tile is deleted and one
            // ending in -50 is kept.
            if (minTimestamp > savedTimestamp) {
                file.delete();
                continue;
            }

            Tile tile = new Tile(tileX, tileY, zoomLevel, tileSize);
            fileIndex.put(tile, file); // LastAccessOrder
        }
    }

    private void pruneStaleFiles() {
        if (!cacheDir.isDirectory()) return;

        // File equality compares paths, so a folder entry counts as indexed when its path matches
        // one in this copy.
        Collection<File> values = new ArrayList<>(fileIndex.values());

        // remove files in folder but not in cache
        for (File f : cacheDir.listFiles()) {
            if (f.getName().endsWith(".tile") && !values.contains(f)) {
                f.delete();
            }
        }

        // remove files in cache but not on disk
        List<Tile> keys = new ArrayList<>(fileIndex.keySet());
        // Iterates a copy of the keys: in an access-ordered map both get and remove are structural
        // changes, which would throw ConcurrentModificationException during direct iteration.
        for (Tile k : keys) {
            if (!fileIndex.get(k).exists())
                fileIndex.remove(k);
        }
    }

    public boolean hasTile(Tile tile) {
        // containsKey is not an access, so it leaves the LRU order unchanged.
        return fileIndex.containsKey(tile);
    }

    /**
     * Loads an entry from the memory cache or the disk cache
     */
    public MapReadResult readTile(Tile tile) {
        MapReadResult ret = null;

        // An index miss returns null even if the memory cache still holds the tile, so a tile
        // evicted from disk is fetched again.
        if (capacity == 0 || !hasTile(tile))
            return null;

        if (!memoryCache.containsKey(tile)) {
            // This get makes the tile the most recently used.
            File f = fileIndex.get(tile);

            GZIPInputStream fin = null;
            try {
                long start = System.currentTimeMillis();

                fin = new GZIPInputStream(new FileInputStream(f));

                try {
                    ret = new MapReadResultReader(fin).read();
                } catch (NotSerializableException e) {
                    AppLog.warn(this, "Tile couldn't be deserialized.");
                }

                long end = System.currentTimeMillis();

                final long loadedKB = f.length() / 1024;
                final long durationMillis = end - start;
                // Example: a 200 KB file read in 50 ms gives 1000*204800/50/1024 = 4000 kB/s.
                final long kbPerSecond = durationMillis != 0 ? 1000L * f.length() / durationMillis / 1024 : 0;
                AppLog.info(this, loadedKB + " kBytes read in "
                        + durationMillis + " ms");
                if (durationMillis != 0) AppLog.info(this, "Read speed: " + kbPerSecond + " kB/s");

                // drop the cached file of a tile that could not be read
                if (ret == null) {
                    fileIndex.remove(tile);
                    f.delete();
                    AppLog.warn(this, "Deserialized Tile was null.");
                }

                // Stored even when null.
                memoryCache.put(tile, ret);
            } catch (FileNotFoundException e) {
                // The memory cache gets no entry and null is returned.
                fileIndex.remove(tile);
                AppLog.info(this, "File not found for tile: " + f.getName());
            } catch (IOException e) {
                e.printStackTrace();
                // Other read errors keep the file indexed, so the next read tries it again.
                ret = null;
            } finally {
                if (fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {
                        AppLog.error(this, "Couldn't close FileInputStream");
                    }
                }
            }
        } else {
            // in memory cache
            ret = memoryCache.get(tile);
        }

        return ret;
    }

    /**
     * Stores a map response in the disk cache
     */
    public void writeTile(Tile tile, MapReadResult result) {
        if (capacity == 0)
            return;

        GZIPOutputStream fout = null;
        try {
            // The name encodes the tile and the current server timestamp; writing the same tile
            // again overwrites the same path.
            File file =
                    new File(cacheDir, tile.tileX + "-" + tile.tileY + "-" + tile.zoomLevel + "-" + tile.tileSize + "-" + this.minTimestamp + ".tile");
            fout = new GZIPOutputStream(new FileOutputStream(file));
            new MapReadResultWriter(result, fout).write();
            // Closed before indexing so the gzip trailer is written and the file length is final
            // when putEntry counts it; the second close in finally does nothing.
            fout.close();
            // Only the file index is updated; the memory cache is left unchanged.
            fileIndex.put(tile, file);
        } catch (IOException e) {
            AppLog.error(this, "Couldn't write tile.");
        } finally {
            try {
                if (fout != null) fout.close();
            } catch (IOException e) {
            }
        }
    }

    public void clear() {
        // Tile files remain on disk.
        fileIndex.clear();
        memoryCache.clear();
    }
}
