/*
 * Shows each item as one TextView row holding its toString text and reports row clicks through an
 * AdapterView.OnItemClickListener. Ids are built from the item text, and a click looks up the
 * item's current position instead of the position it had when bound.
 */
package selrilix.android.sparpionierbase.views.supportive;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Adapter for showing plain text items.
 * Item text is displayed using {@link Object#toString()}.
 *
 * @param <T> type of an item
 */
public class TextItemAdapter<T> extends SelectableListAdapter<RecyclerView.ViewHolder, T> {

    private final int layoutRes;
    private AdapterView.OnItemClickListener itemClickListener;

    public TextItemAdapter(int layoutRes) {
        // The id depends only on the item's text, so it stays with the item when the list is
        // sorted or shifted.
        setHasStableIds(true);
        this.layoutRes = layoutRes;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).toString().hashCode();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // The root of layoutRes must be a TextView, or this cast fails. attachToRoot is false
        // because RecyclerView attaches the row itself.
        return new TextViewHolder((TextView) inflater.inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final T item = getItem(position);
        ((TextView) holder.itemView).setText(item.toString());
        // The click listener is replaced on every bind and captures the item, not the bound
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    // Rows can move after binding. If the item was at 2 and the item at 0 was
                    // removed, this yields 1. A removed item gives -1, and the click is ignored.
                    int position = indexOf(item);
                    if (position < 0) {
                        return;
                    }
                    // There is no AdapterView here, so the parent argument is null. The id is
                    // recomputed for the current position.
                    itemClickListener.onItemClick(null, holder.itemView, position, getItemId(position));
                }
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        // Passing null turns row clicks into no-ops.
        this.itemClickListener = itemClickListener;
    }

    public static class TextViewHolder extends RecyclerView.ViewHolder {
        public TextViewHolder(TextView textView) {
            super(textView);
        }
    }
}
