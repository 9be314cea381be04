package selrilix.android.sparpionierbase.main.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.main.PermissionCallback;
import selrilix.android.sparpionierbase.main.ScreenFactory;
import selrilix.android.sparpionierbase.main.ToolbarNavigator;
import selrilix.android.sparpionierbase.module.SpeechRecognizerHelper;

/**
 * Activity, die die Seiten (BaseFragment) der App in einem Behaelter zeigt, mit Werkzeugleiste
 * und Reitern. Sie ist zugleich die Seitenverwaltung (Navigator) der Seiten.
 */
public abstract class ActivityHelper extends AppCompatActivity {

	/**
	 * This is the activity last created or resumed. It is cleared in onDestroy only if it is still
	 * the same instance.
	 */
	private static ActivityHelper current;

	protected ToolbarNavigator toolbarNavigator;
	protected ContextCache contextCache;
	private final SparseArray<PermissionCallback> permissionCallbacks = new SparseArray<PermissionCallback>();
	private int nextPermissionRequest = 1000;
	private boolean pageShown;

	/**
	 * Die Seitenverwaltung gilt fuer die jeweils aktuelle Activity, auch wenn sie neu erzeugt wurde.
	 */
	private static final Navigator navigator = new Navigator() {
		@Override
		public void showFragment(BaseFragment fragment, boolean clearHistory, boolean addToHistory) {
			// Needs a current activity. current is null after the last activity is destroyed.
			current.showFragment(fragment, clearHistory, addToHistory);
		}

		@Override
		public ScreenFactory getPages() {
			return AppUtils.getPageGroup();
		}

		@Override
		public void startForResult(Intent intent, int requestCode) {
			current.startActivityForResult(intent, requestCode);
		}

		@Override
		public void requestPermissions(String[] permissions, PermissionCallback callback) {
			// Request codes start at 1000 and count up per activity. The callback is kept until
			// its result arrives.
			int requestCode = current.nextPermissionRequest++;
			current.permissionCallbacks.put(requestCode, callback);
			ActivityCompat.requestPermissions(current, permissions, requestCode);
		}
	};

	static ActivityHelper getCurrent() {
		return current;
	}

	/**
	 * Id des Behaelters, in dem die Seiten stehen.
	 */
	protected abstract int getPageContainerId();

	/**
	 * Ein Reiter wurde angetippt; true, wenn er ausgewaehlt werden soll.
	 */
	public abstract boolean handleTabSelected(int position);

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		// Set before super.onCreate, so that pages restored inside super.onCreate already reach
		// this activity through the navigator.
		current = this;
		super.onCreate(savedInstanceState);
	}

	public static Navigator getNavigator() {
		return navigator;
	}

	public ToolbarNavigator getToolbarNavigator() {
		return toolbarNavigator;
	}

	public void setContextCache(ContextCache contextCache) {
		this.contextCache = contextCache;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on resume because another activity may have become current in between.
		current = this;
		selrilix.android.sparpionierbase.dialog.DialogManager.attach(this);
	}

	@Override
	protected void onPause() {
		// Detaches before super.onPause, mirroring the attach after super.onResume.
		selrilix.android.sparpionierbase.dialog.DialogManager.detach();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A newer activity that is already current is left in place.
		if (current == this) {
			current = null;
		}
		super.onDestroy();
	}

	public Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(getPageContainerId());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is also forwarded to SpeechRecognizerHelper.
		SpeechRecognizerHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (toolbarNavigator != null) {
			toolbarNavigator.setTitle(title);
		}
	}

	/**
	 * Titel der Seite setzen und ihren Reiter auswaehlen (tab < 0: keiner).
	 */
	public void showPageTitle(int tab, String title) {
		if (toolbarNavigator == null) {
			setTitle(title);
			return;
		}
		toolbarNavigator.setTitle(title);
		if (tab >= 0) {
			toolbarNavigator.selectTab(tab);
		}
	}

	/**
	 * Die Argumente des Aufrufs sind verbraucht und gelten beim naechsten Aufbau nicht mehr.
	 */
	public void onArgumentsConsumed() {
		// Removing these extras stops a recreated activity from opening the same tab again.
		getIntent().removeExtra("elTab");
		getIntent().removeExtra("tab");
	}

	/**
	 * Baut die Activity neu auf (z.B. nach dem Einschalten der Einfuehrung).
	 */
	public void restart() {
		// The new intent carries none of the current intent's extras.
		Intent intent = new Intent(this, getClass());
		finish();
		startActivity(intent);
	}

	/**
	 * Zeigt die Seite; clearHistory leert den Verlauf, addToHistory legt die bisherige Seite auf
	 * den Verlauf (Zurueck-Taste).
	 */
	public void showFragment(BaseFragment fragment, boolean clearHistory, boolean addToHistory) {
		FragmentManager manager = getSupportFragmentManager();
		Fragment page = getCurrentFragment();
		// The leaving page is told it is no longer visible before it is replaced.
		if (page instanceof BaseFragment) {
			((BaseFragment) page).onAdStateChanged(false);
		}
		if (clearHistory) {
			// The pop is synchronous, so the new page does not land on top of the old history.
			manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		android.support.v4.app.FragmentTransaction transaction = manager.beginTransaction().replace(getPageContainerId(), fragment);
		// the page before may still be waiting in a transaction of its own
		if (addToHistory && (page != null || pageShown)) {
			transaction.addToBackStack(null);
		}
		// Allows state loss, so navigation after onSaveInstanceState does not throw. The change
		// may then be lost when the activity is recreated.
		transaction.commitAllowingStateLoss();
		pageShown = true;
	}

	/**
	 * Schliesst die Seite, wenn sie die aktuelle ist und eine Seite davor liegt.
	 */
	public void closePage(BaseFragment page) {
		FragmentManager manager = getSupportFragmentManager();
		// No pop once the state is saved, because popBackStack would throw then.
		if (getCurrentFragment() == page && manager.getBackStackEntryCount() > 0 && !manager.isStateSaved()) {
			manager.popBackStack();
		}
	}

	@Override
	public void onBackPressed() {
		Fragment page = getCurrentFragment();
		// A page that handled back itself ends the handling here.
		if (page instanceof BaseFragment && ((BaseFragment) page).isBackEnabled()) {
			return;
		}
		// The page is notified only when back will pop a page rather than leave the activity.
		if (page instanceof BaseFragment && getSupportFragmentManager().getBackStackEntryCount() > 0) {
			((BaseFragment) page).onAdStateChanged(false);
		}
		super.onBackPressed();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionCallback callback = permissionCallbacks.get(requestCode);
		if (callback != null) {
			// Removed before the call, so each callback runs at most once.
			permissionCallbacks.remove(requestCode);
			callback.onPermissionsResult(permissions, grantResults);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) {
			// With no focused view, the decor view supplies the window token.
			view = activity.getWindow().getDecorView();
		}
		InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Nach der Eingabe eines Ortes (Eingabefeld zugeklappt): zurueck zur Seite, die Tastatur geht zu.
	 */
	public static void navigateTo(Activity activity) {
		hideKeyboard(activity);
	}

	/**
	 * Seitenverwaltung: zeigt Seiten, startet Activities fuer ein Ergebnis und fragt Rechte an.
	 */
	public interface Navigator {

		/**
		 * Zeigt die Seite; clearHistory leert den Verlauf, addToHistory legt die bisherige Seite
		 * auf den Verlauf (Zurueck-Taste).
		 */
		void showFragment(BaseFragment fragment, boolean clearHistory, boolean addToHistory);

		/**
		 * All of these aliases add to history. Only the three-argument showPage can skip it.
		 */
		default void showFragment(BaseFragment fragment, boolean clearHistory) {
			showFragment(fragment, clearHistory, true);
		}

		default void showPage(BaseFragment fragment, boolean clearHistory) {
			showFragment(fragment, clearHistory, true);
		}

		default void showPage(BaseFragment fragment, boolean clearHistory, boolean addToHistory) {
			showFragment(fragment, clearHistory, addToHistory);
		}

		default void openPage(BaseFragment fragment, boolean clearHistory) {
			showFragment(fragment, clearHistory, true);
		}

		default void show(BaseFragment fragment, boolean clearHistory) {
			showFragment(fragment, clearHistory, true);
		}

		default void showOffer(BaseFragment fragment, boolean clearHistory) {
			showFragment(fragment, clearHistory, true);
		}

		ScreenFactory getPages();

		/**
		 * Both aliases return the same factory as getPages.
		 */
		default ScreenFactory getFragmentFactory() {
			return getPages();
		}

		default ScreenFactory getMapFactory() {
			return getPages();
		}

		void startForResult(Intent intent, int requestCode);

		void requestPermissions(String[] permissions, PermissionCallback callback);
	}
}
