/*
 * Supplies the side drawer's two-level menu to an ExpandableListView, building every row as one
 * TextView with a tinted icon on its left. Headers come from a list of string resource ids. Each
 * header's entries and entry icons are looked up in sparse arrays keyed by that header's string
 * id, while header icons are read from a list by group position. The string ids double as row ids,
 * so a click can be handled on the resource id alone.
 */
package selrilix.android.sparpionierbase.main;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

/**
 * Eintraege des Menues in der Seitenleiste. Die Id jedes Eintrags ist seine String-Ressource
 * (Text und Schluessel in NavigationDrawerController.handleMenuItem).
 */
public class NavigationDrawerAdapter extends BaseExpandableListAdapter {

	private Activity activity;
	private List<Integer> headerTexts;
	/**
	 * Entries per header, keyed by the header's string resource id; a header with no key has no
	 * children.
	 */
	private SparseArray<List<Integer>> items;
	private List<Integer> headerIcons;
	/**
	 * Keyed like items, with each list parallel to that header's entry list: the icon for child
	 * position 2 is read from index 2.
	 */
	private SparseArray<List<Integer>> subitemIcons;

	public NavigationDrawerAdapter(Activity activity, ExpandableListView listView, List<Integer> headerTexts,
			SparseArray<List<Integer>> items, List<Integer> headerIcons, SparseArray<List<Integer>> subitemIcons) {
		this.activity = activity;
		this.headerTexts = headerTexts;
		this.items = items;
		this.headerIcons = headerIcons;
		this.subitemIcons = subitemIcons;
	}

	@Override
	public int getGroupCount() {
		return headerTexts.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<Integer> children = items.get(headerTexts.get(groupPosition));
		// A header without a key counts as having 0 entries instead of failing.
		return children == null ? 0 : children.size();
	}

	@Override
	public Integer getGroup(int groupPosition) {
		return headerTexts.get(groupPosition);
	}

	@Override
	public Integer getChild(int groupPosition, int childPosition) {
		return items.get(headerTexts.get(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Ids are the string resource ids themselves, so an entry keeps its id whatever its
		// position; this is what lets hasStableIds return true.
		return getGroup(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return getChild(groupPosition, childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// Headers start 16 dp from the left and children 48 dp, so entries sit indented under
		// their header.
		TextView view = createRow(convertView, 16);
		view.setText(getGroup(groupPosition));
		setIcon(view, headerIcons.get(groupPosition));
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		TextView view = createRow(convertView, 48);
		view.setText(getChild(groupPosition, childPosition));
		setIcon(view, subitemIcons.get(getGroup(groupPosition)).get(childPosition));
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	private TextView createRow(View convertView, int paddingLeftDp) {
		// A recycled TextView is restyled in full every time, so a row made for a header can be
		// reused for a child and back.
		TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
		view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(48)));
		view.setGravity(Gravity.CENTER_VERTICAL);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		view.setTextColor(ContextCompat.getColor(activity, R.color.text_grey));
		view.setPadding(AppUtils.dpToPx(paddingLeftDp), 0, AppUtils.dpToPx(16), 0);
		view.setCompoundDrawablePadding(AppUtils.dpToPx(24));
		return view;
	}

	private void setIcon(TextView view, int icon) {
		// Passing null for the other three sides clears any drawable a recycled row still carried
		// there.
		view.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getTintedDrawable(icon,
				ContextCompat.getColor(activity, R.color.primary_color)), null, null, null);
	}
}
