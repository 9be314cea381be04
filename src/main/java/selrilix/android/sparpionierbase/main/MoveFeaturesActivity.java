/*
 * Configures the generic feature page for the Move edition. createIntent fills the extras with
 * orange styling, the Move arrays and the store package. The overridden adapter replaces the child
 * of group 1 with an inflated smiley info layout, while other groups use the standard child rows.
 */
package selrilix.android.sparpionierbase.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class MoveFeaturesActivity extends FeatureActivity {

	/**
	 * Sets every optional key except KEY_SHOW_BUTTON, so the get button is always shown.
	 */
	public static Intent createIntent(Context context) {
		Bundle extras = new Bundle();
		extras.putInt(KEY_TITLE, R.array.movefeatures_title);
		extras.putInt(KEY_DESCRIPTION, R.array.movefeatures_description);
		extras.putInt(KEY_ICON, R.drawable.icon_zwischenseite_orange);
		// Resolved here to an ARGB int, since FeatureActivity reads KEY_COLOR as a colour value,
		// not a resource id.
		extras.putInt(KEY_COLOR, android.support.v4.content.ContextCompat.getColor(context, R.color.primary_color_orange));
		extras.putInt(KEY_BUTTON_BACKGROUND, R.drawable.list_pressed_selector_orange);
		extras.putInt(KEY_BUTTON_TEXT, R.string.activity_movefeatures_getmove);
		extras.putString(KEY_PACKAGE, "de.selrilix.sparpioniermove");
		extras.putInt(KEY_APP_NAME, R.string.sparpionier_move);
		extras.putInt(KEY_HEADLINE_SUB, R.string.activity_movefeatures_headline_sub);
		return new Intent(context, MoveFeaturesActivity.class).putExtras(extras);
	}

	@Override
	protected FeatureAdapter createAdapter(CharSequence[] questions, CharSequence[] descriptions, ExpandableListView listView, int color) {
		return new MoveFeaturesAdapter(questions, descriptions, listView, color);
	}

	private class MoveFeaturesAdapter extends FeatureAdapter {

		public MoveFeaturesAdapter(CharSequence[] questions, CharSequence[] description, ExpandableListView listView, int color) {
			super(questions, description, listView, color);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (groupPosition == 1) {
				// A recycled view is reused only when it is a custom view built for this group:
				// standard rows are treated as having one child, and the tag records which group
				// built the view.
				if (convertView == null || ((ViewGroup) convertView).getChildCount() == 1 || (Integer) convertView.getTag() != groupPosition) {
					if (groupPosition == 1) {
						convertView = LayoutInflater.from(activity).inflate(R.layout.pro_feature_smileys, parent, false);
						// Fills the smiley container of the fresh layout; this runs only when a
						// new view is inflated, not on reuse.
						AppUtils.showSmileyInfo(activity, false, true, (ViewGroup) convertView.findViewById(R.id.smileyInfoEmoticons), -1);
					}
					convertView.setTag(groupPosition);
				}
				return convertView;
			} else {
				// A recycled custom view, having more than one child, cannot serve as a standard
				// row, so it is dropped and the base adapter builds a new one.
				if (convertView != null && ((ViewGroup) convertView).getChildCount() > 1) {
					convertView = null;
				}
				return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			}
		}

	}

}
