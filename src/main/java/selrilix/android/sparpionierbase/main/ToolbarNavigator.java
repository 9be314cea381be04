package selrilix.android.sparpionierbase.main;

import selrilix.android.sparpionierbase.R;

import android.graphics.drawable.StateListDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.a.a;
import android.support.v7.a.f;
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

public class ToolbarNavigator implements TabLayout.b {

	private Toolbar toolbar;
	private a actionBar;
	private f activity;
	private TabLayout tabLayout;
	private DrawerLayout drawerLayout;
	/**
	 * The two arrays are paired by index, so the tab order and icon order must match.
	 */
	private static final int[] TAB_IDS = new int[] { R.id.tab_search, R.id.tab_top10, R.id.tab_gasoline, R.id.tab_map, R.id.tab_shoppinglist };
	private static final int[] TAB_ICON_IDS = new int[] { R.drawable.navi_lupe_weiss, R.drawable.navi_top10_weiss,
			R.drawable.navi_tanke_weiss, R.drawable.navi_karte_weiss, R.drawable.navi_wagen_weiss };

	/**
	 * With a null cache, activities that are not ActivityHelper get a back-navigation toolbar.
	 */
	public static ToolbarNavigator create(f activity) {
		return new ToolbarNavigator(activity, null);
	}

	public ToolbarNavigator(f activity, ContextCache contextCache) {
		this.activity = activity;
		// Looks for the included toolbar first and falls back to the plain toolbar id. With
		// neither present, the constructor returns early, leaving actionBar, tabLayout and
		// drawerLayout null.
		View toolbarCandidate = activity.findViewById(R.id.include_toolbar);
		if (!(toolbarCandidate instanceof Toolbar)) {
			toolbarCandidate = activity.findViewById(R.id.toolbar);
			if (!(toolbarCandidate instanceof Toolbar)) {
				AppLog.error(this, "ToolBar not found!");
				return;
			}
		}
		toolbar = (Toolbar) toolbarCandidate;
		activity.a(toolbar);
		actionBar = activity.g();
		if (actionBar != null) {
			actionBar.b(true);
			// Only ActivityHelper activities get the menu icon, logo and tab bar. Every other
			// activity gets back navigation instead.
			if (activity instanceof ActivityHelper) {
				((ActivityHelper) activity).setContextCache(contextCache);
				actionBar.a(AppUtils.getTintedDrawable(R.drawable.ic_menu_black, -1));
				actionBar.b(R.drawable.header_logo);
				actionBar.a(true);
				actionBar.c(false);
				tabLayout = (TabLayout) activity.findViewById(R.id.tablayout);
				tabLayout.setSelectedTabIndicatorColor(-1);
				int icon;
				for (int i = 0; i < TAB_IDS.length; i++) {
					icon = TAB_ICON_IDS[i];
					View tabLayoutItem = LayoutInflater.from(activity).inflate(R.layout.tab_layout, tabLayout, false);
					tabLayoutItem.setId(TAB_IDS[i]);
					// The selected and pressed states show the untinted icon, and the default
					// state shows the accent-tinted icon. The empty state set is added last so
					// that it only matches when no earlier state does.
					StateListDrawable drawable = new StateListDrawable();
					drawable.addState(new int[] { android.R.attr.state_selected, }, android.support.v4.b.b.a(activity, icon));
					drawable.addState(new int[] { android.R.attr.state_pressed, }, android.support.v4.b.b.a(activity, icon));
					drawable.addState(new int[] {}, AppUtils.getTintedDrawable(icon, AppUtils.getColor(R.color.primary_color_accent)));
					((ImageView) tabLayoutItem.findViewById(R.id.tab_icon)).setImageDrawable(drawable);
					TabLayout.e tab = tabLayout.a();
					tab.a(tabLayoutItem);
					tabLayout.a(tab);
				}
				tabLayout.a(this);
			} else {
				toolbar.setNavigationOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ToolbarNavigator.this.activity.onBackPressed();
					}
				});
			}
		}
		disablePermanentMenuKey();
		drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
	}

	/**
	 * The listener is detached while selecting, so a programmatic selection does not re-enter
	 * selectTabIfAllowed. It needs the tab bar, which exists only for ActivityHelper activities.
	 */
	public void selectTab(int position) {
		tabLayout.b(this);
		tabLayout.a(position).e();
		tabLayout.a(this);
	}

	/** Fuege Menu Button zum sof Actionbar hinzu */
	private void disablePermanentMenuKey() {
		try {
			ViewConfiguration config = ViewConfiguration.get(activity);
			// Clearing this private framework flag makes the overflow menu button appear even on
			// devices with a hardware menu key. Any failure is logged and ignored.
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
		actionBar.d(false);
		actionBar.a((View) null);
	}

	public void showHomeButton() {
		actionBar.a(true);
		actionBar.d(false);
		actionBar.c(false);
	}

	public void setTitle(CharSequence title) {
		actionBar.a(title);
		AppLog.info(this, "Set Title: " + title);
		// Only this exact title string shows the home button; any other title shows the plain
		// title without it.
		if ("lkgajeghfkljbjkjkd789378939378937893guiasdasddfjkdjdjdj".equals(title)) {
			showHomeButton();
		} else {
			actionBar.a(false);
			actionBar.d(false);
			actionBar.c(true);
		}
	}

	public View inflateCustomView(int resId) {
		actionBar.a(false);
		actionBar.c(false);
		actionBar.a(resId);
		actionBar.d(true);
		return actionBar.a();
	}

	public void setCustomView(ViewGroup view) {
		actionBar.a(false);
		actionBar.c(false);
		actionBar.a(view);
		actionBar.d(true);
	}

	/**
	 * The tab switches only when the ActivityHelper accepts it.
	 */
	public void selectTabIfAllowed(int position) {
		if (activity instanceof ActivityHelper) {
			if (((ActivityHelper) activity).handleTabSelected(position)) {
				selectTab(position);
			}
		}
	}

	public DrawerLayout getDrawerLayout() {
		return drawerLayout;
	}

	@Override
	public void b(TabLayout.e tab) {
	}

	/**
	 * Reselecting the current tab is treated the same way as a new selection.
	 */
	@Override
	public void c(TabLayout.e tab) {
		selectTabIfAllowed(tab.c());
	}

	@Override
	public void a(TabLayout.e tab) {
		selectTabIfAllowed(tab.c());
	}

}
