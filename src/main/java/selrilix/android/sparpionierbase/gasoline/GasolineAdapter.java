package selrilix.android.sparpionierbase.gasoline;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.ads.GasStationSummary;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds station summaries to list rows. A row's position also picks its rank image.
 */
public class GasolineAdapter extends RecyclerView.Adapter {
	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		/**
		 * Reference to the separator view
		 */
		public final View separator;

		/**
		 * Reference to the station image view
		 */
		public final ImageView placeImage;

		/**
		 * Reference to the station name view
		 */
		public final TextView nameView;

		/**
		 * Reference to the first address view
		 */
		public final TextView address1View;

		/**
		 * Reference to the second address view
		 */
		public final TextView address2View;
		
		/**
		 * Reference to the station distance view
		 */
		public final TextView distanceView;

		/**
		 * Reference to the station price view
		 */
		public final GasolinePriceView priceView;

		/**
		 * Reference to the time stamp view
		 */
		public final TextView timeView;

		/**
		 * Initializes a new instance of this class with references to the given view.
		 *
		 * @param view View of the list item
		 */
		public ItemViewHolder(View view) {
			super(view);
			separator = view.findViewById(R.id.productSeparator);
			placeImage = (ImageView) view.findViewById(R.id.place);
			nameView = (TextView) view.findViewById(R.id.name);
			address1View = (TextView) view.findViewById(R.id.address_1);
			address2View = (TextView) view.findViewById(R.id.address_2);
			distanceView = (TextView) view.findViewById(R.id.stationDistance);
			priceView = (GasolinePriceView) view.findViewById(R.id.price_view);
			timeView = (TextView) view.findViewById(R.id.timeStamp);
		}
	}
	
	private List<GasStationSummary> items;
	private OnItemClickListener clickListener;

	/**
	 * Array containing the resources IDs of all images to be loaded
	 * See constructor
	 */
	private int imageIds[];
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
		return createHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
		final ItemViewHolder itemHolder = (ItemViewHolder) viewHolder;
		bindHolder(itemHolder, position);
	}
	
	/**
	 * Stable IDs are derived from the station ID hash. Two IDs with the same hash would share an
	 * item ID.
	 */
	public GasolineAdapter(final List<GasStationSummary> items, final OnItemClickListener clickListener) {
		setHasStableIds(true);

		// Initialize the array of resource IDs
		imageIds = new int[AppUtils.getNavigator().getPlaceCount()];

		// Set all resource IDs with resources of current application context
		for(int i=0; i< imageIds.length; i++){
			// getIdentifier returns 0 when no such drawable exists.
			imageIds[i] = AppUtils.getAppContext().getResources().getIdentifier("drawable/platz"+(i+1), null, AppUtils.getAppContext().getPackageName());
		}

		// The list is copied, so later changes to the caller's list do not affect the adapter.
		this.items = new ArrayList<GasStationSummary>(items);
		this.clickListener = clickListener;
	}
	
	/**
	 * Get the station data for the referenced item in {@link GasolineAdapter}
	 * @param location item index
	 * @return Item as {@link GasStationSummary}, or null if the index is out of range
	 */
	public GasStationSummary getItem(int location) {
		// Returns null instead of throwing when the index is out of range.
		if(location >= 0 && location < items.size()) 
			return items.get(location);
		return null;
	}

	@Override
	public long getItemId(final int position) {
		return items.get(position).getId().hashCode();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemViewType(final int position) {
		return 0;
	}
	
	public ItemViewHolder createHolder(final ViewGroup viewGroup, final int viewType) {
		// Inflate list item layout
		final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.gasoline_list_item, viewGroup, false);
		
		// Create new list item view holder
		final ItemViewHolder holder = new ItemViewHolder(view);
		return holder;
	}

	public void bindHolder(final ItemViewHolder holder, final int position) {
		// Hide the separator for the first item
		if(position == 0){
			holder.separator.setVisibility(View.GONE); 
		}else{
			holder.separator.setVisibility(View.VISIBLE);
		}
		
		// Set the corresponding image to the image view
		holder.placeImage.setImageResource(position < imageIds.length ? imageIds[position] : 0);
		
		// Get the station summary by index
		final GasStationSummary station = items.get(position);

		// Fill the holder with summary data
		holder.nameView.setText(station.getBrand());
		
		holder.address1View.setText(station.getAddress1());
		
		holder.address2View.setText(station.getAddress2());
		
		holder.distanceView.setText(String.valueOf(station.getDistance()));
		
		holder.priceView.setVisibility(station.getPrice() == null ? View.INVISIBLE : View.VISIBLE);
		if (station.getPrice() != null) holder.priceView.setValue(station.getPrice());

		holder.timeView.setText(station.getTimeStamp());

		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Forward clicks to the item click listener
				clickListener.onItemClick(null, view, holder.getAdapterPosition(), holder.getAdapterPosition());
			}
		});
	}

}
