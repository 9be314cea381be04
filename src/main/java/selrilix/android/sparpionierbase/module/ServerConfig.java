/*
 * Reads and writes lists of tile and Nominatim server addresses in a FileCache named URLCache.
 * Every call loads the cache afresh, and every setter saves at once. The getters fall back to
 * built-in lists when the stored list is missing or empty. The setters ignore null or empty input,
 * so a stored list is never replaced by an empty one.
 */
package selrilix.android.sparpionierbase.module;

import selrilix.android.sparpionierbase.cache.FileCache;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class ServerConfig {

    public static List<String> getTileServers() {
        FileCache urlCache = new FileCache("URLCache");
        urlCache.load();
        //noinspection unchecked
        List<String> urlList = (List<String>) urlCache.get("tileserver", new TypeToken<List<String>>() {}.getType());
        // A missing or empty stored list gives the two built-in tile hosts, so callers always get
        // at least one entry.
        if (urlList == null || urlList.size() <= 0) {
            urlList = new ArrayList<>();
            urlList.add("a.osm.tiles.example");
            urlList.add("b.osm.tiles.example");
        }
        return urlList;
    }

    public static List<String> getNominatimServers() {
        FileCache urlCache = new FileCache("URLCache");
        urlCache.load();
        //noinspection unchecked
        List<String> urlList = (List<String>) urlCache.get("nominatimserver", new TypeToken<List<String>>() {}.getType());
        // A missing or empty stored list gives a single built-in Nominatim address.
        if (urlList == null || urlList.size() <= 0) {
            urlList = new ArrayList<>();
            urlList.add("maps.example/nominatim/a");
        }
        return urlList;
    }

    public static void setTileServers(List<String> urls) {
        if (urls == null || urls.size() <= 0)
            return;
        FileCache urlCache = new FileCache("URLCache");
        urlCache.load();

        urlCache.put("tileserver", urls);

        urlCache.save();
    }

    public static void setFallbackTileServers(List<String> urls) {
        if (urls == null || urls.size() <= 0)
            return;
        FileCache urlCache = new FileCache("URLCache");
        urlCache.load();

        // Fallback tile servers are kept under their own key, apart from the primary list.
        urlCache.put("tileserver2", urls);

        urlCache.save();
    }

    public static void setNominatimServers(List<String> urls) {
        if (urls == null || urls.size() <= 0)
            return;
        FileCache urlCache = new FileCache("URLCache");
        urlCache.load();

        urlCache.put("nominatimserver", urls);

        urlCache.save();
    }

}
