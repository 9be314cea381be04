package selrilix.android.sparpionierbase.gasoline;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.GasStationDetail;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.remote.gasoline.GasolineComplaintRequest;
import selrilix.android.sparpionierbase.remote.gasoline.GasolineDetailRequest;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.GasolineComplaintDialog.ComplaintListener;
import selrilix.android.sparpionierbase.dialog.BaseDialog.CancelCallback;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.map.MapFragmentBase;
import selrilix.android.sparpionierbase.module.LoadingStateView;
import selrilix.android.sparpionierbase.module.LoadingStateView.LoadingState;
import selrilix.android.sparpionierbase.module.LoadingStateView.RetryCallback;
import selrilix.android.sparpionierbase.module.NavigationHelper;

import com.google.gson.Gson;

import java.util.List;

public abstract class GasolineDetailFragment extends BaseFragment implements ComplaintListener, ResponseListener<GasStationDetail> {
	
	/** Station model that was displayed */
	protected GasStationDetail station;
	
	/** Status overlay container */
	private LoadingStateView statusOverlay;
	
	/** Loader for gasoline station data */
	private GasolineDetailRequest loader = new GasolineDetailRequest();

	/** Complaint system for gas station errors */
	private GasolineComplaintRequest reporter = new GasolineComplaintRequest();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
		super.createViewWithTitleRes(inflater, group, savedInstanceState, 
				2, R.layout.fragment_gasoline_detail, R.string.label_gasoline_detail);
		if (!isViewInflated()) {
			return rootView;
		}
		
		// Initialize ads
		bindAdView(R.id.adDisplay);

		// The station ID is captured so the retry callback can reload the same station.
		final String stationId = getArguments().getString("GasStationID");

		// Init complaint reporter
		reporter.setListener(new ResponseListener<Integer>() {
			@Override
			public void onSuccess(Integer result, boolean updated) {
				DialogManager.dismissCurrent();
				DialogManager.showMessage(getString(R.string.dialog_complaint_title),
						getString(R.string.dialog_complaint_success));
			}

			@Override
			public void onFailure(String errorMessage, boolean offlineData) {
				DialogManager.dismissCurrent();
				DialogManager.showMessage(getString(R.string.dialog_complaint_fail_title),
						getString(R.string.dialog_complaint_fail));
			}
		});
		
		// Setup status handler
		statusOverlay = new LoadingStateView(R.id.loading_overlay, R.id.reload_overlay, R.id.error_status, new RetryCallback() {
			
			@Override
			public void onRetry() {
				loader.loadDetail(stationId);
			}
		});
		statusOverlay.bindViews(rootView);
		statusOverlay.showState(LoadingState.LOADING);
		
		// There are no stations for the tutorial, so insert backup data
		if (hasTutorialArg()) {
			showTutorialStation();
		} else {
			// Setup listener and load detail of gas station
			loader.setListener(this);
			loader.loadDetail(stationId);
			bindPriceInfoButton();
		}
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.actionbar_overflowmenu_gasoline_detail, menu);
		
		// Cannot interact with page if data hasn't been loaded
		if (station == null) {
			setMenuItemsVisible(false);
		}
		if (hasTutorialArg()) {
			showMenuItemsAsAction();	
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_reportGasolineError) {
			// report gas station error
			DialogManager.showShoppingItemDialog(station, this);
		} else if (item.getItemId() == R.id.menu_navigate_to_station) {
			// Navigate to gas station
			NavigationHelper.openNavigation(this, station.getLatitude(), station.getLongitude(), 
					station.getAddress1() + ", " + station.getAddress2());
		} else if (item.getItemId() == R.id.menu_set_as_address) {
			setStationAsAddress();
		} else { 
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void onSuccess(final GasStationDetail detail, boolean updated) {
		statusOverlay.showState(LoadingState.FINISHED);
		// Assign station information to views
		station = detail;
		
		TextView tvStationName = (TextView)rootView.findViewById(R.id.GD_station_name);
		tvStationName.setText(detail.getBrand());
		
		TextView tvStationAddress = (TextView)rootView.findViewById(R.id.GD_station_address);
		tvStationAddress.setText(detail.getAddress1() + "\n" + detail.getAddress2());
		
		// Update pricing for different types of fuel
		Float dies = detail.getPrice(FuelType.DIESEL);
		if (dies == null) {
			// A missing price hides the whole fuel row instead of showing an empty value; rows are
			// set visible again on each success.
			rootView.findViewById(R.id.GD_Diesel).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.GD_Diesel).setVisibility(View.VISIBLE);
			((GasolinePriceView) rootView.findViewById(R.id.GD_priceView_diesel)).setValue(dies);
		}

		// Update pricing for different types of fuel
		Float e10 = detail.getPrice(FuelType.E10);
		if (e10 == null) {
			rootView.findViewById(R.id.GD_Super_E10).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.GD_Super_E10).setVisibility(View.VISIBLE);
			((GasolinePriceView) rootView.findViewById(R.id.GD_priceView_e10)).setValue(e10);
		}

		Float e5 = detail.getPrice(FuelType.E5);
		if (e5 == null) {
			rootView.findViewById(R.id.GD_Super).setVisibility(View.GONE);
		} else {
			rootView.findViewById(R.id.GD_Super).setVisibility(View.VISIBLE);
			((GasolinePriceView) rootView.findViewById(R.id.GD_priceView_super)).setValue(e5);
		}
		
		// Create view for all opening times
		LinearLayout openingContainer = (LinearLayout)rootView.findViewById(R.id.GD_openingtimes_container);
		List<String> openingTimes = detail.getOpeningTimes();
		// The opening times list holds alternating day and time entries; an odd length would read
		// past the end at i + 1.
		for (int i = 0; i < openingTimes.size(); i += 2) {
			String day = openingTimes.get(i);
			String times = openingTimes.get(i + 1);
			openingContainer.addView(createOpeningTimeRow(day, times));
		}
		
		// Create click listener for address/map click so map view will open
		OnClickListener mapListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MapFragmentBase map = AppUtils.getPageManager().getFragmentFactory()
						.createMapFragment(detail.getLatitude(), detail.getLongitude(), detail.getId());
				tracker.openPage(map, false);
			}
		};
		
		// Set click listeners for all potential clickpoints
		rootView.findViewById(R.id.GD_map_imageView).setOnClickListener(mapListener);
		tvStationName.setOnClickListener(mapListener);
		tvStationAddress.setOnClickListener(mapListener);
		
		// Display information source and date
		((TextView)rootView.findViewById(R.id.GD_info_src)).setText(detail.getTimeStamp2() + " | " + 
				getString(R.string.activity_gasolinedetail_mtsk_info));
		// If navigation was requested in the arguments, start it
		if (getArguments().containsKey("navigate")) {
			if (getArguments().getBoolean("navigate")) {
				NavigationHelper.openNavigation(this, detail.getLatitude(), detail.getLongitude(), 
						detail.getAddress1() + ", " + detail.getAddress2());
			}
			
			// Remove argument to prevent reinvocation on app resume
			getArguments().remove("navigate");
		}
		
		// Make action bar menu interactable in any case
		if (menu != null) {
			setMenuItemsVisible(true);
		}
	}

	@Override
	public void onFailure(String errorMessage, boolean offlineData) {
		statusOverlay.showError(errorMessage);
	}
	
	/**
	 * Creates a horizontal view for a gas station opening times line.
	 * @param day Day of week of the opening time.
	 * @param time Time at the specified day.
	 * @return A view for one line.
	 */
	private LinearLayout createOpeningTimeRow(String day, String time) {
		// Container view
		LinearLayout line = new LinearLayout(getActivity());
		line.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		line.setOrientation(LinearLayout.HORIZONTAL);
		
		// Day of week
		TextView tvDay = new TextView(getActivity());
		tvDay.setLayoutParams(new LayoutParams(AppUtils.dpToPx(80), LayoutParams.WRAP_CONTENT));
		tvDay.setTextColor(Color.BLACK);
		tvDay.setTextSize(12);
		tvDay.setText(day);
		line.addView(tvDay);
		
		// Time information
		TextView tvTime = new TextView(getActivity());
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(AppUtils.dpToPx(10), 0, 0, 0);
		tvTime.setLayoutParams(params);
		tvTime.setTextColor(Color.BLACK);
		tvTime.setTextSize(12);
		tvTime.setText(time);
		line.addView(tvTime);
		
		return line;
	}

	@Override
	public void onAdStateChanged(boolean adDisplayed) {
		// Pending detail loads are cancelled whenever the ad state changes.
		loader.cancelAll();
	}

	@Override
	public void onComplaintReady(Complaint complaint) {
		DialogManager.showCustomDialog((CharSequence) getString(R.string.dialog_complaint_title),
				(CharSequence) getString(R.string.dialog_complaint_process), (CancelCallback) null);
		reporter.sendComplaint(complaint);
	}

	/**
	 * Handles the menu action for setting the station as address.
	 */
	protected abstract void setStationAsAddress();
	
	/**
	 * Binds the price info button to an info dialog.
	 */
	private void bindPriceInfoButton(){
		ImageView info = (ImageView)rootView.findViewById(R.id.GD_price_info_imageView);
		info.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The app name fills the title template and a separate string fills the message
				// template.
				String title = String.format(getString(R.string.GD_info_title), getString(R.string.app_name));
				String message = String.format(getString(R.string.GD_info_text), getString(R.string.GD_info_text_D));
				DialogManager.showMessageCancelable(title, message, true);
			}
		});
	}
	
	/**
	 * Displays the gas station data used for the tutorial.
	 */
	private void showTutorialStation() {
		onSuccess(loadTutorialStation(), false);
	}
	
	/**
	 * Loads the gas station used for displaying details for the tutorial.
	 * @return Parsed gas station.
	 */
	private GasStationDetail loadTutorialStation() {
		// The tutorial station is parsed with Gson from a string resource, so its fields must
		// match GasStationDetail.
		String json = getString(R.string.tutorial_data_gasolinedetail);
		return new Gson().fromJson(json, GasStationDetail.class);
	}
}
