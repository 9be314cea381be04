/*
 * Keeps the widget state as keyed entries in a ContextCache: the selected tab, a current index per
 * tab, each tab's offer list as Gson JSON, the loading, manual and error flags, and the time, last
 * position and address strings. Setters return this so callers can chain them and end with save().
 */
package selrilix.android.sparpionierbase.main.widget;

import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.cache.ContextCache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

/**
 * This class extends {@code ContextCache} and provides the basic settings and storage facilities for
 * saving the widget state on every interaction with the model and the user.
 */
public class WidgetStorage extends ContextCache {

    /**
     * Tab modes, also used as index into the key arrays
     */
    static final int MODE_FAVORITES = 0;
    /**
     * A mode is used directly as an array index, so 0 selects the favorites keys and 1 the Top10
     * keys; any other value throws ArrayIndexOutOfBoundsException.
     */
    static final int MODE_TOP10 = 1;

    private static final String[] currentKeys = new String[]{"currentFavorit", "currentTop"};
    private static final String[] listKeys = new String[]{"listFavorit", "listTop10"};

    public WidgetStorage(String file) {
        super(file);
    }

    public int getMode() {
        // With no stored mode, the widget opens on the Top10 tab.
        return get("mode", Integer.class, 1);
    }

    public WidgetStorage setMode(int mode) {
        put("mode", mode);
        return this;
    }

    public int getIndex(int mode) {
        // WidgetUpdateService stores -1 while an update runs, and openOffer treats -1 as no
        // current offer.
        return get(currentKeys[mode], Integer.class, 0);
    }

    public WidgetStorage setIndex(int mode, int newIndex) {
        put(currentKeys[mode], newIndex);
        return this;
    }

    public List<SearchResult.SearchResultOffer> getList(int mode) {
        String json = get(listKeys[mode], String.class, null);
        // Null means no cached list, which is different from an empty list stored as "[]"; callers
        // such as hasBothLists rely on this difference.
        if (json == null) return null;

        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
        // SearchResultOffer objects.
        Type listType = new TypeToken<List<SearchResult.SearchResultOffer>>() {
        }.getType();
        return gson.fromJson(json, listType);
    }

    public WidgetStorage setList(int mode, List<SearchResult.SearchResultOffer> list) {
        if (list == null) {
            put(listKeys[mode], (String) null);
        } else {
            Gson gson = new Gson();
            put(listKeys[mode], gson.toJson(list));
        }
        return this;
    }

    public boolean isLoading() {
        return get("loading", Boolean.class, false);
    }

    /**
     * Despite its name, this only writes the "loading" flag that isLoading reads.
     */
    public WidgetStorage readFile(boolean newValue) {
        put("loading", newValue);
        return this;
    }

    public boolean isManual() {
        return get("manual", Boolean.class, false);
    }

    public WidgetStorage setManual(boolean newValue) {
        put("manual", newValue);
        return this;
    }

    public boolean isError() {
        return get("error", Boolean.class, false);
    }

    public WidgetStorage setError(boolean newValue) {
        put("error", newValue);
        return this;
    }

    public String getTime() {
        return get("time", String.class, "");
    }

    public WidgetStorage setTime(String newTime) {
        put("time", newTime);
        return this;
    }

    public String getLastPos() {
        // The null default lets the provider fall back to showing only the update time.
        return get("lastPos", String.class, null);
    }

    public WidgetStorage setLastPos(String newPos) {
        put("lastPos", newPos);
        return this;
    }

    public String getAddress() {
        return get("address", String.class, null);
    }

    public WidgetStorage setAddress(String newAddress) {
        put("address", newAddress);
        return this;
    }
}
