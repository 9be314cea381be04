package selrilix.android.sparpionierbase.shoppinglist;

import android.support.v7.widget.RecyclerView;

import selrilix.android.sparpionierbase.main.AppGlobals;
import selrilix.android.sparpionierbase.views.supportive.SelectableListAdapter;

// Change codes recorded for sync: 7 = added, 17 = removed, 18 = removed as bought.
public abstract class ItemListAdapter<VH extends RecyclerView.v, T> extends SelectableListAdapter<VH, T> {
    @Override
    public void remove(T object) {
        this.removeItem(object, false);
    }

    /**
     * The change is recorded before the object leaves the list: code 18 when bought, 17 otherwise,
     * and only while sync is enabled. The index is also taken before removal, so line 307 works
     * with the old position.
     */
    public void removeItem(T object, boolean bought) {
        int oldIndex = indexOf(object);
        if (AppGlobals.AppUtils.isSlSyncChecked()) {
            ShoppingListStore.getInstance().recordChange(object, bought ? 18 : 17);
        }
        super.remove(object);
        if (a() > oldIndex) c(oldIndex);
    }

    @Override
    public void add(T object) {
        if (AppGlobals.AppUtils.isSlSyncChecked()) {
            ShoppingListStore.getInstance().recordChange(object, 7);
        }
        addItem(object);
    }

    /**
     * Adds the item without recording a sync change.
     */
    public void addItem(T object) {
        super.add(object);
    }

    @Override
    public void clear() {
        clearAll();
    }

    /**
     * A removal (code 17) is recorded for every current item first, because the items are gone
     * once clearItems runs.
     */
    public void clearAll() {
        for (int i = 0; i < a(); i++) {
            ShoppingListStore.getInstance().recordChange(getItem(i), 17);
        }
        this.clearItems();
    }

    /**
     * Empties the list without recording any sync change.
     */
    public void clearItems() {
        super.clear();
    }
}
