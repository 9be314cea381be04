package selrilix.android.sparpionierbase.main.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import selrilix.android.sparpionierbase.imagedownload.AdDisplay;

/**
 * Basis aller Seiten der App. Die Ansicht wird einmal aufgebaut und bei der Rueckkehr auf die
 * Seite wieder verwendet; isViewInflated() sagt, ob sie gerade neu aufgebaut wurde.
 */
public class BaseFragment extends Fragment {

	/**
	 * Namen (refIds) der bisher gezeigten Seiten, fuer die Auswahl der Werbung.
	 */
	private static final ArrayList<String> pageNames = new ArrayList<String>();

	protected View rootView;
	protected Activity activity;
	protected Menu menu;
	protected ActivityHelper.Navigator tracker;

	private boolean viewInflated;
	private boolean pageEnded;
	private AdDisplay adDisplay;

	/**
	 * Returns the list itself. A caller's changes affect all pages.
	 */
	public static ArrayList<String> getPageNames() {
		return pageNames;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (Activity) context;
		tracker = ActivityHelper.getNavigator();
		// Reset on each attach, so a page added again can be ended again.
		pageEnded = false;
	}

	/**
	 * Baut die Ansicht ohne Titel (eingebettete Seite).
	 */
	public View createSimpleView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layout) {
		// The view outlives onDestroyView and is reused on return. It must first leave its old
		// parent, or adding it again would throw.
		viewInflated = rootView == null;
		if (viewInflated) {
			rootView = inflater.inflate(layout, container, false);
		} else if (rootView.getParent() instanceof ViewGroup) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}
		return rootView;
	}

	/**
	 * Baut die Ansicht einer Hauptseite: Titel in der Werkzeugleiste und der Reiter tab
	 * (0 Suche ... 4 Einkaufsliste) ausgewaehlt.
	 */
	public View createViewWithTitle(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int tab, int layout, String title) {
		createSimpleView(inflater, container, savedInstanceState, layout);
		// Pages with a title take part in the options menu.
		setHasOptionsMenu(true);
		if (activity instanceof ActivityHelper) {
			((ActivityHelper) activity).showPageTitle(tab, title);
		} else if (activity != null) {
			// Hosts other than ActivityHelper get only the title. The tab is ignored.
			activity.setTitle(title);
		}
		return rootView;
	}

	public View createViewWithTitleRes(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int tab, int layout, int title) {
		return createViewWithTitle(inflater, container, savedInstanceState, tab, layout, getString(title));
	}

	/**
	 * Ob die Ansicht beim letzten create...View neu aufgebaut wurde.
	 */
	public boolean isViewInflated() {
		return viewInflated;
	}

	public View getContentView() {
		return rootView;
	}

	public String getStringRes(int res) {
		return getString(res);
	}

	public boolean hasTutorialArg() {
		return getArguments() != null && getArguments().containsKey("Tutorial");
	}

	/**
	 * Ob die Seite gerade als Teil der Einfuehrung mit Beispieldaten gezeigt wird.
	 */
	public boolean isTutorialShown() {
		// The key must be present. If its value is not a boolean, getBoolean returns the default
		// true.
		return hasTutorialArg() && getArguments().getBoolean("Tutorial", true);
	}

	/**
	 * Die Werbeanzeige mit dieser Id laeuft mit der Seite: Start bei onResume, Pause bei onPause.
	 */
	public void bindAdView(int viewId) {
		// Needs the view to exist. If the id is not found, adDisplay stays null and no ads run.
		adDisplay = (AdDisplay) rootView.findViewById(viewId);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adDisplay != null) {
			adDisplay.startAds();
		}
	}

	@Override
	public void onPause() {
		if (adDisplay != null) {
			adDisplay.pauseAds();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (adDisplay != null) {
			adDisplay.stopAds();
		}
		super.onDestroy();
	}

	/**
	 * Ersetzt den Inhalt des Behaelters holder durch child; wirft IllegalStateException, wenn der
	 * Zustand schon gesichert ist.
	 */
	public void showChildFragment(int holder, BaseFragment child) {
		getChildFragmentManager().beginTransaction().replace(holder, child).commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so the helpers below can change items later. It is null until the menu has been
		// created.
		this.menu = menu;
		super.onCreateOptionsMenu(menu, inflater);
	}

	public void showMenuItemsAsAction() {
		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
		}
	}

	public void setMenuItemsVisible(boolean visible) {
		if (menu != null) {
			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setVisible(visible);
			}
		}
	}

	public void hideKeyboard() {
		if (activity != null) {
			ActivityHelper.hideKeyboard(activity);
		}
	}

	/**
	 * Zurueck-Taste: true, wenn die Seite sie selbst verarbeitet hat.
	 */
	public boolean isBackEnabled() {
		return false;
	}

	/**
	 * Die Seite verlaesst den Vordergrund (false) oder kommt wieder (true).
	 */
	public void onAdStateChanged(boolean visible) {
	}

	/**
	 * Beendet die Seite: sie wird geschlossen, wenn sie noch gezeigt wird.
	 */
	public void trackPageEnd() {
		// Runs at most once per attachment.
		if (pageEnded) {
			return;
		}
		pageEnded = true;
		// Skipped while the page is already being removed or is no longer added.
		if (isAdded() && !isRemoving() && activity instanceof ActivityHelper) {
			((ActivityHelper) activity).closePage(this);
		}
	}

	@Override
	public void onDetach() {
		// Detaching ends the page, unless trackPageEnd already ran.
		trackPageEnd();
		super.onDetach();
	}
}
