/*
 * Configures the feature page for the Pro edition with green styling and the Pro arrays, and hides
 * the get button when the running app already is the Pro edition. Its adapter swaps in custom
 * child layouts for two groups, smiley info for group 1 and market rating info for group 2, and
 * uses standard rows elsewhere.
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

public class ProFeaturesActivity extends FeatureActivity {

	/**
	 * Package-private, unlike the Move counterpart, so only classes in this package can build the
	 * intent.
	 */
	static Intent createIntent(Context context) {
		Bundle extras = new Bundle();
		extras.putInt(KEY_TITLE, R.array.profeatures_title);
		extras.putInt(KEY_DESCRIPTION, R.array.profeatures_description);
		extras.putInt(KEY_ICON, R.drawable.icon_zwischenseite_gruen);
		extras.putInt(KEY_COLOR, android.support.v4.content.ContextCompat.getColor(context, R.color.primary_color_green));
		extras.putInt(KEY_BUTTON_BACKGROUND, R.drawable.list_pressed_selector_green);
		extras.putInt(KEY_BUTTON_TEXT, R.string.activity_profeatures_getpro);
		extras.putString(KEY_PACKAGE, "selrilix.android.sparpionierpro");
		// KEY_SHOW_BUTTON is written only in the Pro edition; other editions leave it absent,
		// which FeatureActivity treats as true.
		if (AppUtils.getNavigator().getEdition().equals(ProductInfo.Edition.PRO)) {
			extras.putBoolean(KEY_SHOW_BUTTON, false);
		}
		extras.putInt(KEY_APP_NAME, R.string.sparpionier_pro);
		extras.putInt(KEY_HEADLINE_SUB, R.string.activity_profeatures_headline_sub);
		return new Intent(context, ProFeaturesActivity.class).putExtras(extras);
	}

	@Override
	protected FeatureAdapter createAdapter(CharSequence[] questions, CharSequence[] descriptions, ExpandableListView listView, int color) {
		return new ProFeaturesAdapter(questions, descriptions, listView, color);
	}

	private class ProFeaturesAdapter extends FeatureAdapter {

		public ProFeaturesAdapter(CharSequence[] questions, CharSequence[] description, ExpandableListView listView, int color) {
			super(questions, description, listView, color);
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (groupPosition == 1 || groupPosition == 2) {
				// Reuse needs a multi-child view tagged with this same group, so the smiley layout
				// is never reused for group 2 or the other way round.
				if (convertView == null || ((ViewGroup) convertView).getChildCount() == 1 || (Integer) convertView.getTag() != groupPosition) {
					if (groupPosition == 1) {
						convertView = LayoutInflater.from(activity).inflate(R.layout.pro_feature_smileys, parent, false);
						AppUtils.showSmileyInfo(activity, false, true, (ViewGroup) convertView.findViewById(R.id.smileyInfoEmoticons), -1);
					} else if (groupPosition == 2) {
						convertView = LayoutInflater.from(activity).inflate(R.layout.pro_feature_marketratinginfo, parent, false);
					}
					// The tag records which group built this layout for the reuse check above.
					convertView.setTag(groupPosition);
				}
				return convertView;
			} else {
				// A custom multi-child layout cannot serve as a standard row, so it is discarded
				// and the base adapter inflates a fresh one.
				if (convertView != null && ((ViewGroup) convertView).getChildCount() > 1) {
					convertView = null;
				}
				return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			}
		}

	}


}
