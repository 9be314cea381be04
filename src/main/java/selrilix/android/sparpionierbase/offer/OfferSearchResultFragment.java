/*
 * Lists the offers of a SearchResult in a RecyclerView, with a banner below. The static helpers
 * store the result and mode flags in the arguments. onCreateView picks the layout by "nested",
 * loads the product history and creates an adapter that shares the history and the OfferOpener. It
 * then reads the result from the arguments, or from tutorial JSON when "Tutorial" is present.
 * onResume fills the adapter and chooses the banner content, and onPause saves the history.
 */
package selrilix.android.sparpionierbase.offer;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.imagedownload.AdImage;
import selrilix.android.sparpionierbase.imagedownload.BannerView;
import selrilix.android.sparpionierbase.imagedownload.PictureCache;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.module.OfferOpener;

import com.google.gson.Gson;

import java.util.List;
import java.util.Random;

public class OfferSearchResultFragment extends BaseFragment {
	protected SearchResult searchResult;
	protected OfferSearchResultAdapter adapter;
	private RecyclerView resultList;
	protected OfferOpener searchModule = new OfferOpener();
	protected ProductHistory productHistory = new ProductHistory();
	private BannerView bannerView;

	/**
	 * Marks the fragment as nested, so it is built without a title bar and bindResult leaves the
	 * activity title unchanged.
	 */
	protected static void showResult(OfferSearchResultFragment fragment, SearchResult result) {
		putResultArguments(fragment, result, false, true);
	}

	/**
	 * Not nested, so this fragment sets the activity title; offersOnly is false, so the regular
	 * offer label is used.
	 */
	protected static void showOtherResult(OfferSearchResultFragment fragment, SearchResult result) {
		putResultArguments(fragment, result, false, false);
	}

	protected static void putResultArguments(OfferSearchResultFragment fragment, SearchResult searchResult,
													 boolean offersOnly, boolean nested) {
		Bundle args = new Bundle();
		args.putSerializable("offerSearchResult", searchResult);
		// Flags are stored only when true, and readers test them with containsKey, so a missing
		// key means false.
		if (offersOnly) {
			args.putBoolean("otherOffers", true);
		}
		if (nested) {
			args.putBoolean("nested", true);
		}
		fragment.setArguments(args);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args.getBoolean("nested", false)) {
			super.createSimpleView(inflater, container, savedInstanceState, R.layout.fragment_offersearchresult);
		} else {
			super.createViewWithTitleRes(inflater, container, savedInstanceState, 0,
					R.layout.fragment_offersearchresult,
					R.string.label_offersearchresult);
		}
		bannerView = (BannerView) rootView.findViewById(R.id.bannerView);

		// The history is loaded before the early return so that onPause() always has a list to save,
		// even when no view was inflated.
		productHistory.load();

		if (!isViewInflated()) {
			return rootView;
		}
		searchModule.openOfferOrDialog(true);

		resultList = (RecyclerView) rootView.findViewById(R.id.searchResultList);
		// A fixed size lets the RecyclerView skip a relayout of itself when the adapter contents
		// change.
		resultList.setHasFixedSize(true);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
		resultList.setLayoutManager(mLayoutManager);
		adapter = new OfferSearchResultAdapter(productHistory, searchModule);
		resultList.setAdapter(adapter);

		// When the "Tutorial" key is present, the result comes from JSON in a string resource
		// parsed by Gson, and the "offerSearchResult" argument is ignored.
		if(getArguments().containsKey("Tutorial")) {
			Gson gson = new Gson();
			searchResult = gson.fromJson(getString(R.string.tutorial_data_offersearchresult), SearchResult.class);
		}
		else {
			searchResult = (SearchResult) args.getSerializable("offerSearchResult");
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter is refilled on every resume from the stored searchResult, which onCreateView
		// must have set.
		bindResult(this.searchResult);

		if(isTutorialShown()) {
			bannerView.setVisibility(View.GONE);
		}
		else {
			Random random = new Random();
			// About half the time the bottom hint is shown; otherwise a random banner is picked,
			// e.g. with 3 cached banners nextInt(3) picks index 0, 1 or 2, and with none the hint
			// is shown.
			if (random.nextInt(2) == 1) {
				bannerView.showBottomHint();
			}
			else {
				List<AdImage> bannerImages = PictureCache.getInstance().getByType(AdImage.AdCategory.BANNER);
				if(bannerImages.size() > 0) {
					bannerView.setBannerImage(bannerImages.get(random.nextInt(bannerImages.size())));
				}
				else {
					bannerView.showBottomHint();
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Saved before super.onPause() so the history is written while the fragment is still being
		// paused.
		productHistory.save();
		super.onPause();
	}

	private void bindResult(SearchResult result) {
		// Clearing first keeps repeated resumes from adding the same offers twice.
		adapter.clear();
		for (SearchResult.SearchResultOffer offer : result.getItemList()) {
			adapter.addItem(offer);
		}
		// Only a fragment that is not nested sets the activity title, using the "other" label when
		// "otherOffers" is present.
		if (!getArguments().containsKey("nested")) {
			String title;
			if (getArguments().containsKey("otherOffers")) {
				title = getString(R.string.label_offersearchresult_other);
			}
			else {
				title = getString(R.string.label_offersearchresult);
			}
			// plural form of the title for more than one result
			title += (result.getItemList().size() > 1) ? "n" : "";
			activity.setTitle(title);
		}
	}
}
