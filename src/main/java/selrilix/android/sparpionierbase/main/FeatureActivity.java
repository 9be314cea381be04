/*
 * Generic feature page driven by Intent extras: resource ids of the title and description arrays
 * are required, while icon, app name, subheadline, accent colour, button background, button text
 * and store package are optional. Subclasses build the extras bundle and override createAdapter to
 * swap in an adapter with custom child views. The chosen colour goes to both the header border and
 * the adapter. When the button is shown, tapping it opens the store page for the package given in
 * KEY_PACKAGE.
 */
package selrilix.android.sparpionierbase.main;

import selrilix.android.sparpionierbase.R;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.module.DropdownExpandableAdapter;

public class FeatureActivity extends AppCompatActivity {

	/**
	 * Each key is the app's package name plus a distinct suffix, so suffixes must stay unique; the
	 * keys are computed when the class loads, so the application context must be available by
	 * then.
	 */
	public static final String KEY_TITLE = AppUtils.getAppContext().getPackageName() + ".";
	public static final String KEY_DESCRIPTION = AppUtils.getAppContext().getPackageName() + ". ";
	public static final String KEY_SHOW_BUTTON = AppUtils.getAppContext().getPackageName() + ".-";
	public static final String KEY_ICON = AppUtils.getAppContext().getPackageName() + ".,";
	public static final String KEY_COLOR = AppUtils.getAppContext().getPackageName() + ".\u00A0";
	public static final String KEY_BUTTON_BACKGROUND = AppUtils.getAppContext().getPackageName() + ".\u202F";
	public static final String KEY_BUTTON_TEXT = AppUtils.getAppContext().getPackageName() + ".:";
	public static final String KEY_PACKAGE = AppUtils.getAppContext().getPackageName() + "..";
	public static final String KEY_APP_NAME = AppUtils.getAppContext().getPackageName() + ".\u2009";
	public static final String KEY_HEADLINE_SUB = AppUtils.getAppContext().getPackageName() + ".;";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profeatures);
		ToolbarNavigator.create(this);
		// Extras must be present with KEY_TITLE and KEY_DESCRIPTION set; a missing int key yields
		// 0, which is not a valid array resource.
		final Bundle extras = getIntent().getExtras();
		CharSequence[] questions = getResources().getTextArray(extras.getInt(KEY_TITLE));
		CharSequence[] descriptions = getResources().getTextArray(extras.getInt(KEY_DESCRIPTION));
		if (extras.containsKey(KEY_ICON)) {
			((ImageView) findViewById(R.id.activity_profeatures_image)).setImageResource(extras.getInt(KEY_ICON));
		}
		if (extras.containsKey(KEY_APP_NAME)) {
			((TextView) findViewById(R.id.activity_appfeatures_appname)).setText(extras.getInt(KEY_APP_NAME));
		}
		if (extras.containsKey(KEY_HEADLINE_SUB)) {
			((TextView) findViewById(R.id.activity_appfeatures_headline_sub)).setText(extras.getInt(KEY_HEADLINE_SUB));
		}
		int color;
		// With a colour extra the header's bottom border gradient is recoloured; without one the
		// header keeps its layout colour and the adapter gets the green primary colour.
		if (extras.containsKey(KEY_COLOR)) {
			color = extras.getInt(KEY_COLOR);
			((GradientDrawable) ((LayerDrawable) findViewById(R.id.activity_profeatures_top).getBackground())
					.findDrawableByLayerId(R.id.border_bottom_gradientdrawable)).setColor(color);
		} else {
			color = android.support.v4.content.ContextCompat.getColor(this, R.color.primary_color_green);
		}
		// ExpandableListView initialisieren
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.profeatures_listview);
		// Adapter zuweisen
		adapter = createAdapter(questions, descriptions, listView, color);
		listView.setAdapter(adapter);
		// The button is shown unless KEY_SHOW_BUTTON is explicitly false, because an absent key
		// defaults to true.
		if (extras.getBoolean(KEY_SHOW_BUTTON, true)) {
			//Get-Pro Button initialisieren
			final View button = findViewById(R.id.get_pro_button);
			if (extras.containsKey(KEY_BUTTON_BACKGROUND)) {
				button.setBackgroundResource(extras.getInt(KEY_BUTTON_BACKGROUND));
			}
			if (extras.containsKey(KEY_BUTTON_TEXT)) {
				((TextView) button).setText(extras.getInt(KEY_BUTTON_TEXT));
			}
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// extras is final so the listener can read the package name when the button is
					// tapped.
					AppUtils.openPlayStoreById(FeatureActivity.this, extras.getString(KEY_PACKAGE));
				}
			});
		}
	}

	/**
	 * Adds the checkmark icon and the passed colour to the base expandable adapter; subclasses
	 * override getChildView for special groups.
	 */
	protected class FeatureAdapter extends DropdownExpandableAdapter {

		public FeatureAdapter(CharSequence[] titles, CharSequence[] children, ExpandableListView expandableListView, int color) {
			super(FeatureActivity.this, titles, children, expandableListView,
					Integer.valueOf(R.drawable.haekchen), Integer.valueOf(color));
		}

	}

	/**
	 * Factory hook called once from onCreate; overriding it lets a subclass supply its own
	 * FeatureAdapter subclass.
	 */
	protected FeatureAdapter createAdapter(CharSequence[] questions, CharSequence[] descriptions, ExpandableListView listView, int color) {
		return new FeatureAdapter(questions, descriptions, listView, color);
	}

	DropdownExpandableAdapter adapter;

}
