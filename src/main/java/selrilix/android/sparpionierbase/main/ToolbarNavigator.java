/*
 * Sets up an activity's support action bar from its toolbar and, for activities implementing
 * ActivityHelper, a row of five icon tabs whose selection goes through the activity's
 * handleTabSelected. Other activities get a back arrow that triggers onBackPressed. The remaining
 * methods switch the action bar between logo, title and custom-view modes; they need the
 * constructor to have found a toolbar, since actionBar stays null otherwise. selectTab detaches
 * the listener around programmatic selection so only user taps reach the activity.
 */
package selrilix.android.sparpionierbase.main;

import selrilix.android.sparpionierbase.R;

import android.graphics.drawable.StateListDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class ToolbarNavigator implements TabLayout.OnTabSelectedListener {

	private Toolbar toolbar;
	private ActionBar actionBar;
	private AppCompatActivity activity;
	private TabLayout tabLayout;
	private DrawerLayout drawerLayout;
	/**
	 * TAB_IDS and TAB_ICON_IDS are parallel arrays: index i gives tab i its view id and icon, so
	 * both must keep the same length and order.
	 */
	private static final int[] TAB_IDS = new int[] { R.id.tab_search, R.id.tab_top10, R.id.tab_gasoline, R.id.tab_map, R.id.tab_shoppinglist };
	private static final int[] TAB_ICON_IDS = new int[] { R.drawable.navi_lupe_weiss, R.drawable.navi_top10_weiss,
			R.drawable.navi_tanke_weiss, R.drawable.navi_karte_weiss, R.drawable.navi_wagen_weiss };

	/**
	 * Shortcut for activities that have no context cache to pass on.
	 */
	public static ToolbarNavigator create(AppCompatActivity activity) {
		return new ToolbarNavigator(activity, null);
	}

	public ToolbarNavigator(AppCompatActivity activity, ContextCache contextCache) {
		this.activity = activity;
		// Looks first for the included toolbar id, then the plain toolbar id; if neither is a
		// Toolbar the error is logged and construction stops, leaving every field but activity
		// null.
		View toolbarCandidate = activity.findViewById(R.id.include_toolbar);
		if (!(toolbarCandidate instanceof Toolbar)) {
			toolbarCandidate = activity.findViewById(R.id.toolbar);
			if (!(toolbarCandidate instanceof Toolbar)) {
				AppLog.error(this, "ToolBar not found!");
				return;
			}
		}
		toolbar = (Toolbar) toolbarCandidate;
		activity.setSupportActionBar(toolbar);
		actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			// ActivityHelper activities get the main-screen look: tinted menu icon as up
			// indicator, header logo, no title and the tab row, so their layout must contain a
			// TabLayout with the tablayout id.
			if (activity instanceof ActivityHelper) {
				((ActivityHelper) activity).setContextCache(contextCache);
				actionBar.setHomeAsUpIndicator(AppUtils.getTintedDrawable(R.drawable.ic_menu_black, -1));
				actionBar.setLogo(R.drawable.header_logo);
				actionBar.setDisplayShowHomeEnabled(true);
				actionBar.setDisplayShowTitleEnabled(false);
				tabLayout = (TabLayout) activity.findViewById(R.id.tablayout);
				tabLayout.setSelectedTabIndicatorColor(-1);
				int icon;
				for (int i = 0; i < TAB_IDS.length; i++) {
					icon = TAB_ICON_IDS[i];
					View tabLayoutItem = LayoutInflater.from(activity).inflate(R.layout.tab_layout, tabLayout, false);
					tabLayoutItem.setId(TAB_IDS[i]);
					// Selected and pressed states show the icon as drawn, every other state the
					// accent-tinted copy; the first matching state wins, so the empty catch-all
					// must be added last.
					StateListDrawable drawable = new StateListDrawable();
					drawable.addState(new int[] { android.R.attr.state_selected, }, android.support.v4.content.ContextCompat.getDrawable(activity, icon));
					drawable.addState(new int[] { android.R.attr.state_pressed, }, android.support.v4.content.ContextCompat.getDrawable(activity, icon));
					drawable.addState(new int[] {}, AppUtils.getTintedDrawable(icon, AppUtils.getColor(R.color.primary_color_accent)));
					((ImageView) tabLayoutItem.findViewById(R.id.tab_icon)).setImageDrawable(drawable);
					TabLayout.Tab tab = tabLayout.newTab();
					tab.setCustomView(tabLayoutItem);
					tabLayout.addTab(tab);
				}
				// Registered only after all tabs exist, so the automatic selection of the first
				// added tab does not reach handleTabSelected.
				tabLayout.addOnTabSelectedListener(this);
			} else {
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ToolbarNavigator.this.activity.onBackPressed();
					}
				});
			}
		}
		// Runs even when no action bar was obtained.
		disablePermanentMenuKey();
		// Null when the layout has no drawer.
		drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
	}

	public void selectTab(int position) {
		// Removing the listener keeps the programmatic select from calling back into
		// selectTabIfAllowed and the activity.
		tabLayout.removeOnTabSelectedListener(this);
		tabLayout.getTabAt(position).select();
		tabLayout.addOnTabSelectedListener(this);
	}

	/** Fuege Menu Button zum sof Actionbar hinzu */
	private void disablePermanentMenuKey() {
		try {
			ViewConfiguration config = ViewConfiguration.get(activity);
			// Clears the framework's private static flag by reflection so the overflow button
			// shows even on devices with a hardware menu key; any failure, such as a missing
			// field, is only logged.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			AppLog.warn(this, "showAlwaysOverflowButton fehlgeschlagen");
			// Ignorieren
		}
	}

	/** Setze Standard Status */
	public void resetActionBar() {
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setCustomView((View) null);
	}

	public void showHomeButton() {
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowCustomEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
	}

	public void setTitle(CharSequence title) {
		actionBar.setTitle(title);
		AppLog.info(this, "Set Title: " + title);
		// Only this fixed literal switches to logo mode; any other title is shown as text with
		// logo and custom view hidden.
		if ("lkgajeghfkljbjkjkd789378939378937893guiasdasddfjkdjdjdj".equals(title)) {
			showHomeButton();
		} else {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}

	/**
	 * Custom-view mode hides logo and title; resetActionBar, showHomeButton or setTitle turn the
	 * custom view off again.
	 */
	public View inflateCustomView(int resId) {
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(resId);
		actionBar.setDisplayShowCustomEnabled(true);
		return actionBar.getCustomView();
	}

	public void setCustomView(ViewGroup view) {
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setCustomView(view);
		actionBar.setDisplayShowCustomEnabled(true);
	}

	public void selectTabIfAllowed(int position) {
		if (activity instanceof ActivityHelper) {
			// The tab is marked selected only when the activity accepts the switch; for non-helper
			// activities the request is ignored.
			if (((ActivityHelper) activity).handleTabSelected(position)) {
				selectTab(position);
			}
		}
	}

	public View inflate(int resId) {
		return inflateCustomView(resId);
	}

	public void attach(ViewGroup view) {
		setCustomView(view);
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
		// Reselection is routed the same way as selection, so tapping the current tab also reaches
		// handleTabSelected.
		selectTabIfAllowed(tab.getPosition());
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		selectTabIfAllowed(tab.getPosition());
	}

}
