/*
 * Shows the markets of a SearchResult, passed in the arguments under key "2", as a list beneath an
 * optional header. onCreateView picks the layout variant from argument "4" and reads the market
 * list. It then sets the header texts and visibilities from arguments "0" and "1" and installs a
 * MarketListAdapter on the RecyclerView. The list and title ids are protected static fields, so
 * assigning them changes them for every instance of every subclass.
 */
package selrilix.android.sparpionierbase.offer;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractMarketListFragment extends BaseFragment {
	protected static int listViewId = R.id.fragment_marketnormalpricelist_listview;
	protected static int listTitleViewId = R.id.fragment_marketnormalpricelist_listtitle;
	protected static int listTitleResId = R.string.fragment_marketnormalpricelist_listtitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		// When "4" is true the layout is built without a title bar; otherwise it gets the
		// offer-not-found title. Both branches use the same layout, so the lookups below find the
		// same ids either way.
		if (args.getBoolean("4")) {
			super.createSimpleView(inflater, container, savedInstanceState,
					R.layout.fragment_marketnormalpricelist);
		} else {
			super.createViewWithTitleRes(inflater, container, savedInstanceState, 0,
					R.layout.fragment_marketnormalpricelist,
					R.string.fragment_offernotfound_title);
		}
		RecyclerView listView = (RecyclerView) rootView.findViewById(listViewId);
		// Argument "2" must hold a SearchResult, because getMarkets dereferences it without a
		// check.
		List<SearchResult.SearchResultMarket> markets = getMarkets(args);
		updateHeader(markets);
		listView.setAdapter(new MarketListAdapter(markets));

		bindAdView(R.id.fragment_marketnormalpricelist_adDisplay);

		return rootView;
	}

	private void updateHeader(List<SearchResult.SearchResultMarket> markets) {
		// Key "0" controls the whole title block and key "1" the list title; a missing key reads
		// as false, which hides that part.
		boolean hasHeader = getArguments().getBoolean("0");
		boolean supressListTitle = getArguments().getBoolean("1");

		TextView titleView = (TextView) rootView.findViewById(R.id.fragment_marketnormalpricelist_title);
		LinearLayout titleLayout = (LinearLayout) rootView.findViewById(R.id.fragment_marketnormalpricelist_title_layout);
		TextView listTitleView = (TextView) rootView.findViewById(listTitleViewId);
		TextView noMarketView = (TextView) rootView.findViewById(R.id.fragment_marketnormalpricelist_nomarketmsg);

		SearchResult searchResult = (SearchResult) getArguments().getSerializable("2");
		if (searchResult != null) {
			titleView.setText(searchResult.getSearchName());
		}

		listTitleView.setText(listTitleResId);

		// The top padding equals the list title's text size in pixels, so a 42px title gives 42px
		// of space above the empty-list message.
		if (markets.isEmpty()) {
			noMarketView.setPadding(0, (int) listTitleView.getTextSize(), 0, 0);
			noMarketView.setVisibility(View.VISIBLE);
		}
		// The list title is visible only when argument "1" is true.
		listTitleView.setVisibility(supressListTitle ? View.VISIBLE: View.GONE);
		titleLayout.setVisibility(hasHeader ? View.VISIBLE : View.GONE);
	}

	private static List<SearchResult.SearchResultMarket> getMarkets(Bundle args) {
		SearchResult searchResult = (SearchResult) args.getSerializable("2");

		List<SearchResult.SearchResultMarket> markets = searchResult.getMarketList();
		// A null market list becomes an empty list, so updateHeader's isEmpty check and the
		// adapter never receive null.
		if (markets == null)
			return new ArrayList<>();
		else
			return markets;
	}
}
