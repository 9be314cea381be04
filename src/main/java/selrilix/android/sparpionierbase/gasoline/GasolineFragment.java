/*
 * Screen listing nearby gas station prices for one fuel type within a chosen radius. onCreateView
 * builds two action-bar spinners and restores the last fuel type and radius from a preference
 * cache. The spinners' listeners store each new choice and call reloadData, and onPause writes the
 * cache back. reloadData either shows bundled tutorial JSON or cancels pending requests and asks
 * GasolineListRequest for the list, whose result arrives in onSuccess or onFailure to swap in a
 * new adapter or show an error. A location change, by search or noticed on resume, triggers
 * another reload, and a row click opens the station's detail fragment.
 */
package selrilix.android.sparpionierbase.gasoline;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.remote.gasoline.GasolineListRequest;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.GpsDialog;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.LocationMenuFragment;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.ads.GasStationSummary;
import selrilix.android.sparpionierbase.module.LoadingStateView;
import selrilix.android.sparpionierbase.module.LoadingStateView.LoadingState;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class GasolineFragment extends LocationMenuFragment implements OnItemClickListener, ResponseListener<List<GasStationSummary>> {
	/**
	 * Radius choices in kilometres; spinner positions index this array, and reloadData converts to
	 * metres, e.g. 10 becomes 10000.
	 */
	private static final int[] RADIUS_OPTIONS = {2, 5, 10, 15, 25};
	private ViewGroup actionBarView;

	private RecyclerView recyclerView;
	private GasolineAdapter adapter;
	private View noDataView;

	private GasolineListRequest priceLoader = new GasolineListRequest();
	/**
	 * Saves the chosen fuel type and radius under this name so they persist. The values are saved
	 * in onPause().
	 */
	private ContextCache preferences = new ContextCache("Gasoline");

	private FuelType fuelType;
	private Integer selectedRadius;
	private GeoPlace location;

	/**
	 * Overlay bound to the loading, reload and error views; its retry action reruns reloadData.
	 */
	private LoadingStateView statusOverlay = new LoadingStateView(R.id.loading_overlay, R.id.reload_overlay, R.id.error_status, new LoadingStateView.RetryCallback() {
		@Override
		public void onRetry() {
			reloadData();
		}
	});
	
	/**
	 * This method returns a new instance of GasolineFragment
	 * @return A new instance of GasolineFragment
	 */
	public static GasolineFragment newInstance() {
		GasolineFragment fragment = new GasolineFragment();
		return fragment;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.createViewWithTitleRes(inflater, container, savedInstanceState, 2, R.layout.fragment_gasoline, R.string.label_gasoline);
		// Stored choices must be loaded before the restore steps further down read them.
		preferences.load(getContext());

		if (isViewInflated()) {
			noDataView = rootView.findViewById(R.id.gasoline_no_data);
			
			// Initialize RecyclerView
			recyclerView = (RecyclerView) rootView.findViewById(R.id.gasoline_list);
			recyclerView.setHasFixedSize(true);
			LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
            recyclerView.setLayoutManager(layoutManager);
            
			// Initialize the filter UI
			selectedRadius = null;
			// reloadData reports an error instead of requesting while either filter is null.
			fuelType = null;
			// Labels are built in FuelType order, so a spinner position equals a FuelType ordinal.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.gasoline_spinner, buildPriceLabels());
			adapter.setDropDownViewResource(R.layout.gasoline_spinner_item);
			// Inflated without a parent; onResume installs it as the action bar's custom view.
			actionBarView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.actionbar_gasoline, null);
			Spinner typeSpinner = (Spinner) actionBarView.findViewById(R.id.gasoline_navigation);
			typeSpinner.setAdapter(adapter);
			typeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					if (pos >= 0 && pos < FuelType.values().length) {
						fuelType = FuelType.values()[pos];
						// Only put into the cache here; it is written out in onPause.
						preferences.put("mSelectedType", fuelType);
						reloadData();
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					// nothing to do
				}
			});

			statusOverlay.bindViews(rootView);
			
			// Checked after the listeners are attached; any other host activity aborts view
			// creation.
			if (!(getActivity() instanceof ActivityHelper)) {
				throw new IllegalArgumentException("Parent must be MainActivity");
			}

			Spinner radius = (Spinner) actionBarView.findViewById(R.id.gasoline_radius);

			ArrayList<String> labels = new ArrayList<String>();
			for (int option : RADIUS_OPTIONS) {
				labels.add(option + " km");
			}

			adapter = new ArrayAdapter<String>(getActivity(), R.layout.gasoline_spinner, labels);
			adapter.setDropDownViewResource(R.layout.gasoline_spinner_item);
			radius.setAdapter(adapter);
			// Preselects 10 km; the stored radius applied below overrides this.
			radius.setSelection(2);

			radius.setOnItemSelectedListener(new OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					selectedRadius = RADIUS_OPTIONS[pos];
					preferences.put("mSelectedRadius", selectedRadius);
					reloadData();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) { }
			});

			// Registered before any request is sent, so results of reloadData requests reach
			// onSuccess or onFailure.
			priceLoader.setListener(this);

			// Defaults to DIESEL when nothing is stored; selecting its ordinal lets the spinner
			// listener reload with it.
			fuelType = (FuelType) preferences.get("mSelectedType", FuelType.class);
			if (fuelType == null) fuelType = FuelType.DIESEL;
			typeSpinner.setSelection(fuelType.ordinal());

			selectedRadius = (Integer) preferences.get("mSelectedRadius", Integer.class);
			if (selectedRadius == null) selectedRadius = RADIUS_OPTIONS[0];

			boolean foundRadius = false;
			for (int i = 0; i < RADIUS_OPTIONS.length; i++) {
				// The Integer unboxes, so values are compared, e.g. a stored 15 selects position
				// 3; a value not in the list falls back to the first position.
				if (selectedRadius == RADIUS_OPTIONS[i]) {
					radius.setSelection(i);
					foundRadius = true;
					break;
				}
			}
			if (!foundRadius) radius.setSelection(0);
			
			// Snapshot of the shared location, compared in onResume to detect a change made
			// elsewhere.
			location = AppUtils.getLocation();
		}
		return rootView;
	}

	/**
	 * Tutorial path: shows the bundled sample list with the list view visible, regardless of its
	 * size.
	 */
	private void showData() {
		adapter = new GasolineAdapter(parseTutorialData(), this);

		recyclerView.setVisibility(View.VISIBLE);
		noDataView.setVisibility(View.GONE);

		recyclerView.setAdapter(adapter);

		statusOverlay.showState(LoadingState.FINISHED);
	}

	private List<GasStationSummary> parseTutorialData() {
		// The anonymous TypeToken keeps the generic element type so Gson builds GasStationSummary
		// objects from the JSON array.
		return new Gson().fromJson(getString(R.string.tutorial_data_gasoline), new com.google.gson.reflect.TypeToken<List<GasStationSummary>>() {}.getType());
	}

	/**
	 * Shared refresh path for both spinners, retry, resume and location selection.
	 */
	private void reloadData() {
		if (hasTutorialArg()) {
			showData();
		} else {
			statusOverlay.showState(LoadingState.LOADING);
			if (fuelType == null || selectedRadius == null) {
				statusOverlay.showError((String) null);
			} else {
				// Pending requests are cancelled so an older response cannot replace the newer
				// list.
				priceLoader.cancelAll();
				// Without coordinates no request is sent; a GPS dialog asks for a place, closing
				// it ends page tracking, and the overlay stays in the loading state.
				if (GeoPlace.isMissingCoordinates(location)) {
					DialogManager.showGpsDialogWithCallback(getActivity().getText(R.string.dialog_noplacegiven_title), getActivity().getText(R.string.dialog_noplacegiven), false, new GpsDialog.Callback() {
						@Override
						public void onClosed() {
							trackPageEnd();
						}
					});
				} else {
					// Kilometres to metres, e.g. 5 gives 5000.
					priceLoader.loadList(location, fuelType, selectedRadius*1000);
				}
			}
		}
	}

	private String[] buildPriceLabels() {
		FuelType[] types = FuelType.values();
		String[] labels = new String[types.length];

		for (int i = 0; i < types.length; i++) {
			// Each label fills the price_for resource with the fuel type's display name.
			labels[i] = getString(R.string.price_for, types[i]);
		}

		return labels;
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int pos, final long id) {
		// pos comes from the clicked row's adapter position; that station's id selects the detail
		// shown.
		GasolineDetailFragment frag = AppUtils.getModuleManager().getGasolineModule().createDetailFragment(adapter.getItem(pos).getId());
		tracker.showFragment(frag, false);
	}

	@Override
	public void onResume() {
		super.onResume();
		AppUtils.getActionBarHelper().setCustomView(actionBarView);

		// Reloads only if a location was already known and the shared one has since changed.
		if (location != null) {
			if (!location.equals(AppUtils.getLocation())) {
				location = AppUtils.getLocation();
				reloadData();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		preferences.save();
	}

	@Override
	public void onAdStateChanged(boolean collapsed) {
		// Any request still running is dropped when the ad state changes.
		priceLoader.cancelAll();
	}

	@Override
	public void onFailure(String error, boolean fromCache) {
		statusOverlay.showError(error);
	}

	@Override
	public void onSuccess(List<GasStationSummary> prices, boolean fromCache) {
		adapter = new GasolineAdapter(prices, this);

		// An empty result hides the list and shows the no-data view instead.
		if (prices.size() > 0) {
			recyclerView.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.GONE);
		} else {
			recyclerView.setVisibility(View.GONE);
			noDataView.setVisibility(View.VISIBLE);
		}

		recyclerView.setAdapter(adapter);

		statusOverlay.showState(LoadingState.FINISHED);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.actionbar_overflowmenu_gasoline, menu);
		super.onCreateOptionsMenu(menu, menuInflater);
	}
	
	@Override
	public void onLocationSelected(GeoPlace place) {
		// A null place only clears the location input; the current location and list stay.
		if(place == null) {
			this.locationEdit.clear();
		} else {
			this.location = place;
			// Stored globally too, so the next onResume sees no difference and does not reload
			// again.
			AppUtils.setLocation(place);
			reloadData();
			super.onLocationSelected(place);
		}
	}
}
