/*
 * Main screen. onCreate leaves at once when the intent marks an expired access. Otherwise it loads
 * the stored options, reads and clears the one-time tutorial flag, and builds the toolbar
 * navigator and the drawer on those options. On first creation it shows the page for the intent's
 * "tab" extra and opens an offer passed in by the widget. onNewIntent does the same for a running
 * instance. createTabPage maps a tab index to its page and adds the tutorial and shopping-list
 * arguments.
 */
package selrilix.android.sparpionierpro.main;

import selrilix.android.sparpionierpro.R;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.view.MenuItem;

import com.google.gson.Gson;

import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.gasoline.GasolineFragment;
import selrilix.android.sparpionierbase.main.ToolbarNavigator;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.module.OfferOpener;
import selrilix.android.sparpionierbase.offer.OfferSource;
import selrilix.android.sparpionierpro.offer.OfferFactory;
import selrilix.android.sparpionierpro.offer.OfferSearchFragment;
import selrilix.android.sparpionierpro.offers.SpecialOffersFragment;
import selrilix.android.sparpionierpro.shoppinglist.ShoppingListFragment;

/**
 * Hauptbildschirm: Werkzeugleiste mit den fuenf Reitern (Suche, Top 10, Sprit, Karte,
 * Einkaufsliste), Seitenleiste und die Seiten darunter.
 */
public class MainActivity extends ActivityHelper {

	/**
	 * Loaded in onCreate before the toolbar navigator and the drawer are built on it.
	 */
	private ContextCache options = new ContextCache("Options");
	private ProNavigationDrawerController drawer;
	/**
	 * Set once per activity instance. Every page that instance creates gets the "Tutorial"
	 * argument.
	 */
	private boolean tutorial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returns before setContentView, so a closing activity builds no layout, options or pages.
		if (closeIfExpired(getIntent())) {
			return;
		}
		setContentView(R.layout.activity_main);
		options.load(this);
		// Die Einfuehrung (Beispieldaten auf den Seiten) gilt fuer diesen Aufbau der Seiten.
		tutorial = options.get("showTutorial", Boolean.class, false);
		if (tutorial) {
			// Cleared and saved at once, so only this start shows the tutorial; this instance
			// keeps it in the field.
			options.put("showTutorial", false);
			options.save();
		}
		toolbarNavigator = new ToolbarNavigator(this, options);
		drawer = new ProNavigationDrawerController(this, options);

		// When restoring saved state, no new page is shown and the widget extras are not opened
		// again.
		if (savedInstanceState == null) {
			// A missing extra gives 0, which createTabPage maps to the search page.
			int tab = getIntent().getIntExtra("tab", 0);
			showFragment(createTabPage(tab), true, false);
			openOfferFromIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (closeIfExpired(intent)) {
			return;
		}
		// Replaces the stored intent so createTabPage reads "elTab" from this new intent and not
		// from the old one.
		setIntent(intent);
		// Without a "tab" extra, the current page stays.
		if (intent.hasExtra("tab")) {
			handleTabSelected(intent.getIntExtra("tab", 0));
		}
		openOfferFromIntent(intent);
	}

	/**
	 * Der Kaufbildschirm meldet einen abgelaufenen Pro-Zugang: die App schliesst sich.
	 */
	private boolean closeIfExpired(Intent intent) {
		if (intent.getBooleanExtra("pro_expired_close_app", false)) {
			finish();
			return true;
		}
		return false;
	}

	/**
	 * Vom Widget: das dort gezeigte Angebot oeffnen.
	 */
	private void openOfferFromIntent(Intent intent) {
		String from = intent.getStringExtra("from");
		String offerJson = intent.getStringExtra("offerDetail");
		// Both extras are needed. An intent with only one of them opens nothing.
		if (from != null && offerJson != null) {
			SearchResult.SearchResultOffer offer = new Gson().fromJson(offerJson, SearchResult.SearchResultOffer.class);
			OfferOpener opener = new OfferOpener();
			opener.openOfferOrDialog(true);
			opener.startLoad(offer.getMarketSecId(), offer.getOfferSecId(), from, false, offer.getResultType());
			// Removed so the same intent does not open the offer again if it is handled a second
			// time.
			intent.removeExtra("offerDetail");
		}
	}

	@Override
	protected int getPageContainerId() {
		return R.id.page_container;
	}

	@Override
	public boolean handleTabSelected(int position) {
		showFragment(createTabPage(position), true, false);
		return true;
	}

	private BaseFragment createTabPage(int position) {
		BaseFragment page;
		// 1 to 4 select their pages. Any other index, including negatives, gives the search page.
		switch (position) {
			case 1:
				page = OfferFactory.create(OfferSource.TopTen, null, null);
				break;
			case 2:
				page = GasolineFragment.newInstance();
				break;
			case 3:
				page = SpecialOffersFragment.createTileCache();
				break;
			case 4:
				page = ShoppingListFragment.newInstance();
				break;
			default:
				page = new OfferSearchFragment();
				break;
		}
		// Makes sure an argument bundle exists before the puts below, since some factories may
		// return a page with no arguments.
		if (page.getArguments() == null) {
			page.setArguments(new Bundle());
		}
		// "elTab" is passed only to the shopping list page at index 4.
		if (position == 4 && getIntent().hasExtra("elTab")) {
			page.getArguments().putString("elTab", getIntent().getStringExtra("elTab"));
		}
		if (tutorial) {
			page.getArguments().putBoolean("Tutorial", true);
		}
		return page;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// The home button opens the drawer instead of the default up navigation.
			toolbarNavigator.getDrawerLayout().openDrawer(GravityCompat.START);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first; only a second press reaches the default handling.
		if (toolbarNavigator.getDrawerLayout().isDrawerOpen(GravityCompat.START)) {
			toolbarNavigator.getDrawerLayout().closeDrawers();
			return;
		}
		super.onBackPressed();
	}
}
