/*
 * Maps groups and their children onto flat RecyclerView positions. Each group takes one row,
 * followed by its children only while it is expanded. expandedStates keeps one flag per group.
 * Every position lookup walks the groups from the start, so the cost grows with the group count.
 * Subclasses provide counts, view types, ids and binding. Position translation is final, and
 * expanding or collapsing sends range insert or remove notifications.
 */
package selrilix.android.sparpionierbase.views;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter that makes it possible to implement a list of children with expandable groups
 *
 * @param <GroupViewHolder> type of group holder
 * @param <ChildViewHolder> type of child holder
 */
public abstract class ExpandableAdapter<GroupViewHolder extends RecyclerView.ViewHolder, ChildViewHolder extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Sized only by the observer in the constructor. The adapter must receive notifyDataSetChanged
     * once its groups exist, before any position is resolved.
     */
    private List<Boolean> expandedStates = new ArrayList<Boolean>();

    /**
     * Reset all groups to collapsed whenever the number of groups changes
     */
    protected ExpandableAdapter(boolean hasStableIds) {
        setHasStableIds(hasStableIds);
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                int numGroups = getGroupCount();
                // Only onChanged is observed, so item-level notifications, including those sent by
                // setGroupExpanded, leave the flags alone. An unchanged group count keeps the
                // existing flags even if the groups themselves changed.
                if (numGroups != expandedStates.size()) {
                    expandedStates = new ArrayList<Boolean>();
                    for (int i = 0; i < numGroups; i++) {
                        expandedStates.add(false);
                    }
                }
            }
        });
    }

    protected long getGroupId(int position) {
        // Every row shares -1 unless overridden, so adapters created with stable ids need to
        // override both id methods.
        return -1;
    }

    protected long getChildId(int groupPosition, int childPosition) {
        return -1;
    }

    @Override
    public final long getItemId(int position) {
        // An array of length one marks a group row; length two marks a child row.
        int[] realPosition = resolveFlatPosition(position);
        if (realPosition.length == 1) {
            return getGroupId(realPosition[0]);
        } else {
            return getChildId(realPosition[0], realPosition[1]);
        }
    }

    protected abstract int getGroupCount();

    protected abstract int getChildCount(int groupPosition);

    protected abstract void bindGroupViewHolder(GroupViewHolder holder, int groupPosition);

    protected abstract void bindChildViewHolder(ChildViewHolder holder, int groupPosition, int childPosition);

    /**
     * Expand group with given index
     */
    public final void expandGroup(int position) {
        setGroupExpanded(position, true);
    }

    /**
     * Expand all groups
     */
    public final void expandAll() {
        for (int i = 0; i < getGroupCount(); i++) {
            expandGroup(i);
        }
    }

    /**
     * Switch expand state of group with given index
     */
    public final void toggleGroup(int position) {
        boolean expanded = expandedStates.get(position);
        setGroupExpanded(position, !expanded);
    }

    /**
     * Return expand state of group with given index
     */
    public final boolean isGroupExpanded(int position) {
        return expandedStates.get(position);
    }

    private final void setGroupExpanded(int position, boolean expanded) {
        // An unchanged state returns early, so no notification is sent. For example, with group 0
        // expanded with 2 children and group 1 collapsed with 3 children, expanding group 1 gives
        // groupPosition 3, inserts rows 4 to 6 and then refreshes row 3.
        final boolean oldValue = expandedStates.get(position);
        if (oldValue != expanded) {
            // Save old position for change target
            final int groupPosition = groupPosition(position);
            expandedStates.set(position, expanded);
            // Children below were added or removed
            if (expanded) {
                notifyItemRangeInserted(groupPosition + 1, getChildCount(position));
            } else {
                notifyItemRangeRemoved(groupPosition + 1, getChildCount(position));
            }
            notifyItemChanged(groupPosition);
        }
    }

    /**
     * Return flat position depending on expanded state
     */
    private int groupPosition(int position) {
        // Each earlier group adds one row, plus its child count if it is expanded.
        int groupPosition = 0;
        for (int i = 0; i < position; i++) {
            groupPosition++;
            if (expandedStates.get(i)) {
                groupPosition += getChildCount(i);
            }
        }
        return groupPosition;
    }

    /**
     * Return coordinates inside array of collapsible arrays by leaving out collapsed children
     *
     * @return group position for groups. [groupPosition, childPosition] for children.
     */
    private int[] resolveFlatPosition(int flatPosition) {
        // Example: group 0 expanded with 2 children, group 1 collapsed. Flat 0 gives [0], 1 gives
        // [0,0], 2 gives [0,1] and 3 gives [1]. Flat 4 matches nothing and throws.
        int checkPosition = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            if (checkPosition == flatPosition) {
                return new int[] {i};
            } else if (expandedStates.get(i)) {
                final int groupMax = getChildCount(i);
                // The children of group i occupy checkPosition+1 through checkPosition+groupMax.
                if (flatPosition <= checkPosition + groupMax) {
                    return new int[] {i, flatPosition - checkPosition - 1};
                }
                checkPosition += groupMax + 1;
            } else {
                checkPosition++;
            }
        }
        throw new IndexOutOfBoundsException("Position " + flatPosition + " has not been found.");
    }

    @Override
    public final int getItemViewType(int position) {
        int[] realIndex = resolveFlatPosition(position);
        if (realIndex.length == 1) {
            return getGroupViewType(realIndex[0]);
        } else {
            return getChildViewType(realIndex[0], realIndex[1]);
        }
    }

    protected abstract int getGroupViewType(int groupPosition);

    protected abstract int getChildViewType(int groupPosition, int childPosition);

    @Override
    @SuppressWarnings("unchecked")
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts are unchecked. onCreateViewHolder must return the group holder type for group
        // view types and the child holder type for child view types, or a ClassCastException
        // follows.
        int[] realIndex = resolveFlatPosition(position);
        if (realIndex.length == 1) {
            bindGroupViewHolder((GroupViewHolder) holder, realIndex[0]);
        } else {
            bindChildViewHolder((ChildViewHolder) holder, realIndex[0], realIndex[1]);
        }
    }

    @Override
    public final int getItemCount() {
        // Uses the same sum as groupPosition, taken over all groups.
        int numItems = 0;
        for (int i = 0; i < getGroupCount(); i++) {
            numItems++;
            if (expandedStates.get(i)) {
                numItems += getChildCount(i);
            }
        }
        return numItems;
    }

}
