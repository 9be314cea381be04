/*
 * Map fragment that loads and shows special offers for the markets returned by getMarketIds.
 * showSpecialOffers either shows a no-markets message, or starts a MarketSecIdsRequest together
 * with a cancellable progress dialog. The fragment is itself the request's response listener,
 * registered once the view is inflated; it dismisses the progress dialog and then shows either the
 * offers list or an error. Factory methods create instances, optionally with map centre
 * coordinates and a marked ID stored as arguments.
 */
package selrilix.android.sparpionierpro.offers;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import selrilix.android.sparpionierbase.ads.SpecialOffers;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierbase.map.MapFragmentBase;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.dialogs.DialogHelper;
import selrilix.android.sparpionierpro.loader.MarketSecIdsRequest;

import java.util.List;

public class SpecialOffersFragment extends MapFragmentBase implements ResponseListener<SpecialOffers>{

	private MarketSecIdsRequest offersManager;

	public SpecialOffersFragment(){
		// Created in the constructor so that every instance, including those from the factories,
		// has a requester before onCreateView and showSpecialOffers use it.
		offersManager = new MarketSecIdsRequest();
	}

	public static SpecialOffersFragment createTileCache() {
		return new SpecialOffersFragment();
	}

	public static SpecialOffersFragment createCentered(
			double mapCenterLatitude, double mapCenterLongitude, String markedId) {
		SpecialOffersFragment fragment = new SpecialOffersFragment();
		Bundle bundle = new Bundle();
		// Stored as fragment arguments, so the framework keeps them when it recreates the
		// fragment.
		bundle.putDouble("mapCenterLatitude", mapCenterLatitude);
		bundle.putDouble("mapCenterLongitude", mapCenterLongitude);
		bundle.putString("markedID", markedId);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// When the base class did not inflate the view, this fragment sets no listener on
		// offersManager, so its responses do not reach onSuccess or onFailure.
		if (!isViewInflated()) {
			return rootView;
		}
		
		offersManager.setResponseListener(this);

		return rootView;
	}

	@Override
	protected void showSpecialOffers() {
		List<String> marketSecIdsList = getMarketIds();
		if (marketSecIdsList.isEmpty()) { // No markets, show dialog
			DialogHelper.showMessage(
					getString(R.string.dialog_loadingspecialoffers_nomarkets_title),
					getString(R.string.dialog_loadingspecialoffers_nomarkets));
		} else { // Show loading
			// The request is sent before the progress dialog appears; cancelling the dialog
			// cancels the request and also dismisses the dialog.
			offersManager.loadMarketSecIds(marketSecIdsList);
			DialogHelper.showProgressDialog(R.string.dialog_loadingspecialoffers_title,
					R.string.dialog_loadingspecialoffers, new BaseDialog.CancelCallback() {
						@Override
						public void onCancelled(Activity activity) {
							offersManager.cancel();
							DialogHelper.dismissProgressDialog();
						}
					});
		}
	}

	@Override
	public void onSuccess(SpecialOffers ad, boolean isOffline) {
		// The progress dialog is closed first so that the offers dialog is not shown beneath it.
		DialogHelper.dismissProgressDialog();
		DialogHelper.showMessageDialog(getString(R.string.activity_map_specialoffers_title),
				ad.getSpecialOffersList(), true);
	}

	@Override
	public void onFailure(String result, boolean isOffline) {
		DialogHelper.dismissProgressDialog();
		// A null message falls back to the default error; otherwise the connection-problem title
		// is shown with the server's message.
		if (result == null) {
			DialogHelper.showDefaultError();
		} else {
			DialogHelper.showErrorDialog((CharSequence) getString(R.string.verbindungsproblem),
					(CharSequence) result);
		}
	}

}
