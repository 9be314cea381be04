/*
 * Base for search screens. Brand queries go to the subclass's performSearch, the last ten started
 * queries are kept in a persistent static cache, and a market cloud view is refreshed when stale
 * or when the location changes. Queries arrive through onBrandSubmitted, typed directly or
 * returned by an activity result, and those shorter than two characters are turned away with a
 * dialog. The history lives under the key "history" in the static "searchHistory" ContextCache,
 * shared by all instances and by the static helpers.
 */
package selrilix.android.sparpionierbase.offer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.LocationMenuFragment;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.views.CloudMarketView;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

public abstract class OfferSearchFragment extends LocationMenuFragment
{

	/**
	 * The listing type passed to performSearch. It is set only from an activity result and may
	 * stay null.
	 */
	protected ListingType whereFrom = null;
	protected CloudMarketView cloudView;

	/**
	 * Returns true when the search started; only then is the keyboard hidden and the query added
	 * to the history.
	 */
	protected abstract boolean performSearch(ListingType whereFrom, String searchString, String location);

	@SuppressWarnings("unchecked")
	public static List<String> loadHistory()
	{
		@SuppressWarnings("serial")
		final Type type = new TypeToken<List<String>>()
		{
		}.getType();

		// The cache is loaded before the read, so a stored history is never taken for a missing one.
		if(!SearchHistory.isLoaded())
			SearchHistory.load(AppUtils.getAppContext());
		// On null, a new empty list is stored and saved, so the key exists for later reads.
		List<String> history = (List<String>) SearchHistory.get("history", type);

		if(history == null)
		{
			history = new ArrayList<String>(10);
			SearchHistory.put("history", history);
			SearchHistory.save();
		}

		return history;
	}

	protected static ContextCache SearchHistory = new ContextCache("searchHistory");

	protected static void addToHistory(String newQuery)
	{
		List<String> history = loadHistory();

		// remove existing query if exists
		history.remove(newQuery);

		// The list is kept most-recent first and capped at ten. A repeat query is removed first so
		// it moves to the front. For example, with ten entries and a new query, the last entry is
		// dropped, leaving nine, and the new query is inserted at index 0, giving ten.
		while(history.size() >= 10)
			history.remove(history.size() - 1);

		history.add(0, newQuery);
		SearchHistory.put("history", history);
		SearchHistory.save();
	}

	/**
	 * Starts a search for the given brand without a location
	 * 
	 * @param brand
	 */
	private void searchBrand(String brand)
	{
		runSearch(brand, null);
	}

	/**
	 * Runs the search and stores the brand in the history when the search was started
	 * 
	 * @param brand
	 * @param location
	 */
	private void runSearch(String brand, String location)
	{
		// If performSearch returns false, the keyboard and the history are left untouched.
		if(performSearch(whereFrom, brand, location))
		{
			hideKeyboard();
			addToHistory(brand);
		}
	};

	/**
	 * Called when a brand search is submitted
	 * 
	 * @param query
	 *            The search query submitted
	 */
	public void onBrandSubmitted(String query)
	{
		// require at least two characters
		if(query.length() < 2)
			DialogManager.showMessage(getText(R.string.dialog_nobrandgiven_title), getText(R.string.dialog_nobrandgiven));

		else
			searchBrand(query);

	}

	@Override
	public View createViewWithTitle(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutId, int titleId, String tag)
	{
		final View view = super.createViewWithTitle(inflater, container, savedInstanceState, layoutId, titleId, tag);

		// A random title is picked from the array on each view creation, before the isViewInflated
		// check, using rootView.
		final CharSequence[] adjectives = getResources().getTextArray(R.array.activity_searchbox_title);
		((TextView) rootView.findViewById(R.id.bigTitleText)).setText(adjectives[new Random().nextInt(adjectives.length)]);

		if(!isViewInflated())
			return view;

		cloudView = (CloudMarketView) rootView.findViewById(R.id.cloud_view);

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// The history cache is reloaded on each resume, even when loadHistory already loaded it.
		SearchHistory.load(AppUtils.getAppContext());

		// Tutorial mode fills the cloud with demo data and skips the refresh logic.
		if(hasTutorialArg())
		{
			cloudView.loadTutorialData();
			return;
		}

		if(activity.getIntent().hasExtra("Startup"))
		{
			// do nothing
		}
		else if(hasLocationRequest())
		{
			// do nothing
		}
		else
		{
			GeoPlace location = AppUtils.getLocation();
			// next refresh point is 6 o'clock of today or, if already past, tomorrow
			Calendar target = Calendar.getInstance();
			if(target.get(Calendar.HOUR_OF_DAY) >= 6)
				target.add(Calendar.DAY_OF_YEAR, 1);
			target.set(Calendar.HOUR_OF_DAY, 6);
			target.set(Calendar.MINUTE, 0);
			target.set(Calendar.SECOND, 0);
			target.set(Calendar.MILLISECOND, 0);

			boolean refresh = false;
			long lastUpdate = cloudView.getLastCloudUpdateTime();

			// The cloud is stale when the last update lies more than a day before the next 6
			// o'clock. For example, at 10:00 the target is tomorrow 6:00: an update at 5:00 today
			// is 25 hours back and triggers a refresh, while one at 7:00 today is 23 hours back
			// and refreshes only if the query differs.
			if(target.getTimeInMillis() - lastUpdate > DateUtils.DAY_IN_MILLIS)
			{
				refresh = true;
			}
			else if(cloudView.isDifferentQuery(location))
			{
				refresh = true;
			}

			// Without a location, no refresh happens regardless of age.
			if(location != null && refresh)
				refresh = true;
			else
				refresh = false;

			AppLog.info(this, "Laufbandakt. zuletzt: " + DateFormat.getInstance().format(lastUpdate));

			if(refresh)
			{
				AppLog.debug(this, "laufband zu lange nicht aktualisiert, aktualisiere");

				cloudView.showMarketUpdating();
				cloudView.requestCloud(location);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		hideKeyboard();
	}

	/**
	 * The cloud requests the chosen place before it is stored as the app location and passed to
	 * the superclass.
	 */
	@Override
	public void onLocationSelected(GeoPlace place)
	{
		cloudView.requestCloud(place);
		AppUtils.setLocation(place);
		super.onLocationSelected(place);
	}

	@Override
	public void onGpsSearchStarted()
	{
		cloudView.showUpdating();
	}

	@Override
	public void onTextSearchStarted()
	{
		cloudView.showUpdating();
	}

	@Override
	public void onGpsSearchStopped()
	{
		cloudView.refresh();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.actionbar_overflowmenu_offersearch, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.menu_intro)
		{
			AppUtils.startInformationActivity(activity, null);
		}
		else
			return super.onOptionsItemSelected(item);
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 7463 with RESULT_OK is handled. The extras supply the listing type and
		// query, which then go through the same two-character check as typed input.
		if(requestCode == 7463 && resultCode == Activity.RESULT_OK)
		{
			whereFrom = (ListingType) data.getExtras().getSerializable("whereFrom");
			onBrandSubmitted(data.getExtras().getString("SearchResult"));
		}
	};
}
