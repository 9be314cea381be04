/*
 * Backs an ExpandableListView in which every group is a header row (optional icon, title,
 * expand/collapse arrow) with exactly one child row that shows the description at the same index.
 * The constructor installs a group-expand listener on the list, so expanding one group collapses
 * every other open group. Groups and children carry no data objects or ids. Rows are inflated or
 * recycled and then filled straight from the arrays by position.
 */
package selrilix.android.sparpionierbase.module;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;


public class DropdownExpandableAdapter extends BaseExpandableListAdapter {
    protected Activity activity;
    protected CharSequence[] titles;
    protected CharSequence[] descriptions;
    protected ExpandableListView listView;
    protected boolean[] expandedStates;
    Integer iconRes;
    Integer iconColor;

    /**
     * descriptions must have at least titles.length entries, because getChildView indexes it with
     * every group position from 0 to titles.length - 1.
     */
    public DropdownExpandableAdapter(Activity activity, CharSequence[] titles, CharSequence[] descriptions, ExpandableListView listView, Integer iconRes) {
        this.activity = activity;
        this.titles = titles;
        this.descriptions = descriptions;
        this.listView = listView;
        expandedStates = new boolean[titles.length];
        this.iconRes = iconRes;

        // keep only one group expanded at a time
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Walks every group index. With groups 0..3 and group 2 just expanded, any of 0, 1
                // or 3 that is still open gets collapsed, leaving only 2 open.
                for (int i = 0; i < DropdownExpandableAdapter.this.titles.length; i++) {
                    if (i != groupPosition && DropdownExpandableAdapter.this.listView.isGroupExpanded(i)) {
                        DropdownExpandableAdapter.this.listView.collapseGroup(i);
                    }
                }

                DropdownExpandableAdapter.this.listView.setSelectedGroup(groupPosition);
            }
        });
    }

    /**
     * Same as the five-argument constructor, plus a colour used as a filter on the header icon.
     */
    public DropdownExpandableAdapter(Activity activity, CharSequence[] titles, CharSequence[] descriptions, ExpandableListView listView, Integer iconRes, Integer iconColor) {
        this(activity, titles, descriptions, listView, iconRes);
        this.iconColor = iconColor;
    }

    @Override
    public int getGroupCount() {
        return titles.length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // convertView is null only when the list has no row to recycle. Otherwise the old row
            // is reused and every view below is overwritten.
            convertView = LayoutInflater.from(activity).inflate(R.layout.dropdownadapter_list_row, parent, false);
        }

        ImageView image = (ImageView) convertView.findViewById(R.id.dropdown_headline_haekchen);

        if (iconRes != null) {
            image.setImageResource(iconRes);
        } else {
            // With no icon resource the image view is left empty, which also makes the tint step
            // below skip.
            image.setImageDrawable(null);
        }

        // The tint is applied only when a colour was given and an image is present, so rows
        // without an icon get no filter.
        if (this.iconColor != null && image.getDrawable() != null) {
            image.setColorFilter(this.iconColor);
        }

        TextView headline = (TextView) convertView.findViewById(R.id.dropdown_headline_title);
        headline.setText(titles[groupPosition]);

        ImageView arrow = (ImageView) convertView.findViewById(R.id.dropdown_headline_arrow);
        // The arrow shows the current state: the collapse icon while the group is open, the expand
        // icon while it is closed.
        if (isExpanded) {

            arrow.setImageResource(R.drawable.ic_action_collapse);
        } else {
            arrow.setImageResource(R.drawable.ic_action_expand);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.dropdownadapter_description, parent, false);
        }

        // each group has a single child showing the group's description
        TextView textView = (TextView) convertView.findViewById(R.id.dropdown_description);
        // Only groupPosition picks the text. childPosition is not needed because getChildrenCount
        // always reports one child.
        textView.setText(descriptions[groupPosition]);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        // The list treats description rows as not selectable.
        return false;
    }
}
