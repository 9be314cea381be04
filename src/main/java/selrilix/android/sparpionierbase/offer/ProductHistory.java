/*
 * Keeps a list of distinct, non-null strings stored in a FileCache named "ProductHistory" under
 * the key "list". load must run before addItem, containsItem or save, since items is null until
 * then; a missing stored list starts as empty.
 */
package selrilix.android.sparpionierbase.offer;

import selrilix.android.sparpionierbase.cache.FileCache;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ProductHistory {
    private List<String> items;
    private FileCache store;

    public ProductHistory() {
        store = new FileCache("ProductHistory");
    }

    public void load () {
        store.load();
        // The TypeToken carries the generic type so the cache can restore the stored value as a
        // List of String.
        Type type = new TypeToken<List<String>>() {}.getType();
        items = (List<String>) store.get("list", type);
        if (items == null) {
            items = new ArrayList<>();
        }
    }

    public void save() {
        store.put("list", items);
        store.save();
    }

    public void addItem(String item) {
        // Null items and items already present are skipped, so each string appears at most once;
        // each check scans the whole list.
        if (!containsItem(item) && item != null) {
            items.add(item);
        }
    }

    public boolean containsItem(String item) {
        for (String i : items) {
            if (i.equals(item)) {
                return true;
            }
        }
        return false;
    }
}
