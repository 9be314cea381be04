/*
 * Base RecyclerView adapter that keeps its items in its own ArrayList and pairs each change with
 * the matching fine-grained notification. Most mutators take a notifyChange flag so several edits
 * can be batched before one manual refresh. Subclasses supply view holders and binding.
 * getItemCount is final, so the row count always equals the list size.
 */
package selrilix.android.sparpionierbase.views.supportive;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Base adapter holding a list of items
 */

public abstract class SelectableListAdapter<VH extends RecyclerView.ViewHolder, Item> extends RecyclerView.Adapter<VH> {
    private List<Item> items;

    public SelectableListAdapter(Collection<Item> items) {
        // The collection is copied, so the caller's later changes to it do not affect the adapter.
        this.items = new ArrayList<>(items);
    }

    public SelectableListAdapter() {
        this.items = new ArrayList<>();
    }

    public void clear() {
        clearItems(true);
    }

    public void clearItems(boolean notifyChange) {
        if (!items.isEmpty()) {
            // The size is captured before clearing because afterwards it is 0. An empty list sends
            // no zero-length removal notice.
            int size = items.size();
            items.clear();
            if (notifyChange) notifyItemRangeRemoved(0, size);
        }
    }

    public void addItem(Item item) {
        addItem(item, true);
    }

    public void addItem(Item item, boolean notifyChange) {
        items.add(item);
        // After the add, the new item sits at size minus one: three items become four, and
        // position 3 is announced.
        if (notifyChange) notifyItemInserted(items.size() - 1);
    }

    public void addAll(Collection<Item> items, boolean notifyChange) {
        // The old size is the start of the inserted range. Adding 3 items to 5 announces positions
        // 5 to 7. Inside this method, items.size() on the next line refers to the parameter.
        int off = this.items.size();
        this.items.addAll(items);
        if (notifyChange) notifyItemRangeInserted(off, items.size());
    }

    public void removeItem(Item item) {
        removeItem(item, true);
    }

    public void removeItem(Item item, boolean notifyChange) {
        // Only the first item that is equal to the given one is removed. An absent item changes
        // nothing and sends no notice.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            if (notifyChange) notifyItemRemoved(index);
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public int indexOf(Item item) {
        return items.indexOf(item);
    }

    public void sort(Comparator<Item> comparator) {
        // The whole set is refreshed because sorting can move any row. Collections.sort is stable,
        // so equal items keep their order.
        Collections.sort(items, comparator);
        notifyDataSetChanged();
    }

    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }
}
