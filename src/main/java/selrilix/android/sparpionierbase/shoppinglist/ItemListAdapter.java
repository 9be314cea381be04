/*
 * Generic list adapter that records shopping-list changes before handing storage and notifications
 * to SelectableListAdapter. Additions and removals reach ShoppingListStore.recordChange only while
 * AppGlobals.AppUtils.isSlSyncChecked() is true, while clearAll records a removal for each item
 * without that check.
 */
package selrilix.android.sparpionierbase.shoppinglist;

import android.support.v7.widget.RecyclerView;

import selrilix.android.sparpionierbase.main.AppGlobals;
import selrilix.android.sparpionierbase.views.supportive.SelectableListAdapter;

import java.util.ArrayList;
import java.util.List;

// Change codes recorded for sync: 7 = added, 17 = removed, 18 = removed as bought.
public abstract class ItemListAdapter<VH extends RecyclerView.ViewHolder, T> extends SelectableListAdapter<VH, T> {
    public void remove(T object) {
        this.removeItem(object, false);
    }

    public void removeItem(T object, boolean bought) {
        // The index is taken before removal. If another item then slides into the freed slot, that
        // item is rebound, so a row drawn from its neighbour above (such as a shop header) is
        // refreshed.
        int oldIndex = indexOf(object);
        if (AppGlobals.AppUtils.isSlSyncChecked()) {
            ShoppingListStore.getInstance().recordChange(object, bought ? 18 : 17);
        }
        super.removeItem(object, true);
        if (getItemCount() > oldIndex) notifyItemChanged(oldIndex);
    }

    public void add(T object) {
        if (AppGlobals.AppUtils.isSlSyncChecked()) {
            ShoppingListStore.getInstance().recordChange(object, 7);
        }
        addItem(object);
    }

    public void addItem(T object) {
        super.addItem(object);
    }

    @Override
    public void clear() {
        clearAll();
    }

    public void clearAll() {
        // Records code 17 for every item, whatever the sync setting, before the items are cleared.
        for (int i = 0; i < getItemCount(); i++) {
            ShoppingListStore.getInstance().recordChange(getItem(i), 17);
        }
        this.clearItems();
    }

    public void clearItems() {
        super.clear();
    }

    public int size() {
        return getItemCount();
    }

    public int getPosition(T object) {
        return indexOf(object);
    }

    public void resetItems() {
        clearItems();
    }

    public void refreshItems() {
        notifyDataSetChanged();
    }

    /**
     * Puts the item in front of the others without recording a sync change.
     */
    public void addItemOnTop(T object) {
        // Snapshot of the current items, re-added after the new one so their order is kept.
        List<T> others = new ArrayList<>();
        for (int i = 0; i < getItemCount(); i++) {
            others.add(getItem(i));
        }
        clearItems(false);
        addItem(object, false);
        addAll(others, false);
        notifyItemInserted(0);
    }
}
