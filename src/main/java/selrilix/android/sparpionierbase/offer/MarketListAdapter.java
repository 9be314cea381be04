/*
 * Turns a list of SearchResultMarket items into RecyclerView rows inflated from market_list_row.
 * Each row gets the market name, the address and town on two lines, and the distance. Tapping the
 * row image or the row itself builds a map fragment from the market's latitude, longitude and
 * getMarketSecId value and shows it through the page manager. Items are stored by
 * SelectableListAdapter and read back through getItem.
 */
package selrilix.android.sparpionierbase.offer;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.map.MapFragmentBase;
import selrilix.android.sparpionierbase.views.supportive.SelectableListAdapter;

import java.io.Serializable;
import java.util.List;

public class MarketListAdapter extends SelectableListAdapter implements Serializable {
    private static final long serialVersionUID = 6097745019896589040L;

    public MarketListAdapter(List<SearchResult.SearchResultMarket> list) {
        super(list);
    }

    /**
     * The row is inflated with attachToRoot false because RecyclerView attaches the row view
     * itself.
     */
    public MarketRowHolder createRowHolder(ViewGroup parent, int viewType) {
  	    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new MarketRowHolder(inflater.inflate(R.layout.market_list_row, parent, false));
    }

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createRowHolder(parent, viewType);
	}

	public void bindRow(MarketRowHolder holder, int position) {
        // The cast requires that the list passed to the constructor holds only SearchResultMarket
        // items. The variable is final so the two click listeners can capture it.
        final SearchResult.SearchResultMarket market = (SearchResult.SearchResultMarket) getItem(position);
	    // Hiding the separator on position 0 puts dividers only between rows: row 0 has none, and
	    // rows 1 and later show one above them.
	    holder.separatorView.setVisibility((position == 0) ? View.GONE : View.VISIBLE);
		holder.nameView.setText(market.getName());
		holder.addressView.setText(market.getAddress() + "\n" + market.getTown());
		holder.distanceView.setText(market.getDistance());
        // Holders are recycled, so both listeners are set again on every bind; each new listener
        // replaces the old one and captures the market at the current position.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image tap gets its map fragment from the page manager's map factory, while
                // the row tap below uses getPageGroup; both pass false to showPage.
                MapFragmentBase fragment = AppUtils.getPageManager().getMapFactory().createMapFragment(market.getLatitude(), market.getLongitude(), market.getMarketSecId());
                AppUtils.getPageManager().showPage(fragment, false);
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapFragmentBase fragment = AppUtils.getPageGroup().createMapFragment(market.getLatitude(), market.getLongitude(),
                                                                    market.getMarketSecId());
                AppUtils.getPageManager().showPage(fragment, false);
            }
        });
	}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((MarketRowHolder) holder, position);
    }

	/**
	 * Looks up the row's child views once per inflated row, so binding does no findViewById calls.
	 */
	public static class MarketRowHolder extends RecyclerView.ViewHolder {
		public final TextView nameView;
		public final TextView addressView;
		public final ImageView imageView;
		public final TextView distanceView;
        public final View separatorView;

		public MarketRowHolder(View view) {
			super (view);
			nameView = (TextView) view.findViewById(R.id.market_list_row_textView_name);
			addressView = (TextView) view.findViewById(R.id.market_list_row_textView_address);
			imageView = (ImageView) view.findViewById(R.id.market_list_row_imageView);
			distanceView = (TextView) view.findViewById(R.id.marketDistance);
            separatorView = view.findViewById(R.id.separator);
		}
	}
}
