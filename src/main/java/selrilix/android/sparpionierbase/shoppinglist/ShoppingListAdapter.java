/*
 * Shows shopping list entries in a RecyclerView, grouped into titled sections, and lets the user
 * remove entries or open the matching listing. The inherited item list is ordered by sortOrder
 * through sortItems or refresh. bindItem relies on that order, drawing a section header only where
 * an entry's title differs from the one before it. Stable ids come from each entry's instance id,
 * and every full data change tells the owning fragment to update its favourites hint. Removal goes
 * through a confirmation dialog and then asks the fragment to persist favourites.
 */
package selrilix.android.sparpionierbase.shoppinglist;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.QuestionDialog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry.EntryType;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry.SearchState;

import java.util.Comparator;

public class ShoppingListAdapter extends ItemListAdapter<RecyclerView.ViewHolder, ShoppingListEntry> {

	private final ShoppingListFragment fragment;

	public ShoppingListAdapter(ShoppingListFragment fragment) {
		// Stable ids let RecyclerView keep views tied to entries across re-sorts; getItemId
		// supplies them.
		setHasStableIds(true);
		this.fragment = fragment;
		// Every full data change notifies the fragment so its favourites hint follows the list contents.
		registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
			
			@Override
			public void onChanged() {
				super.onChanged();
				ShoppingListAdapter.this.fragment.updateFavouritesHint();
			}
		});
	}

	@Override
	public long getItemId(int position) {
		ShoppingListEntry entry = (ShoppingListEntry) getItem(position);
		// Instance ids come from a per-process counter, so each constructed entry has its own id
		// even when two entries are equal.
		return entry.getInstanceId();
	}

	public ShoppingListViewHolder inflateViewHolder(ViewGroup parent, int position) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		View itemView = inflater.inflate(R.layout.favorits_list_item, parent, false);
		return new ShoppingListViewHolder(itemView);
	};

	public void bindItem(ShoppingListViewHolder viewHolder, final int position) {
		// Holders are recycled, so empty space, header and icon visibility are reset before being
		// set for this entry.
		viewHolder.emptySpace.setVisibility(View.GONE);
		final ShoppingListEntry entry = (ShoppingListEntry) getItem(position);

		viewHolder.sectionHeader.setVisibility(View.GONE);
		viewHolder.favouriteIcon.setVisibility(View.GONE); 
		// Sorting keeps entries with equal titles together, so this check yields one header per
		// section; UNKNOWN and OWN_NOTE entries share both sort key 3 and the own-note title, so
		// they land in one section.
		if (position == 0
				|| !entry.getTitle().equals(((ShoppingListEntry) getItem(position - 1)).getTitle())) {
			viewHolder.sectionHeader.setText(entry.getTitle());
			viewHolder.sectionHeader.setVisibility(View.VISIBLE);
			viewHolder.sectionSeparator.setVisibility(View.VISIBLE);
			if (entry.getType() == EntryType.FAVOURITE) {
				viewHolder.favouriteIcon.setVisibility(View.VISIBLE);
			}
		}

		// A spinner shows while the entry's search is still running.
		if (entry.getSearchState() == SearchState.PROCESSING) {
			viewHolder.progressBar.setVisibility(View.VISIBLE);
		} else {
			viewHolder.progressBar.setVisibility(View.GONE);
		}

		viewHolder.text.setText(entry.getName());

		viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The entry is captured at bind time, so accepting removes that entry even if its
				// position has shifted since.
				QuestionDialog.QuestionDialogListener listener = new QuestionDialog.QuestionDialogListener() {

					@Override
					public void onDeny() {
						DialogManager.dismissCurrent();
					}

					@Override
					public void onAccept() {

						remove(entry);
						// Saving right after the removal keeps the stored favourites in step with
						// the list.
						fragment.persistFavourites();
						DialogManager.dismissCurrent();
					}
				};

				DialogManager.showProductDialog(
						R.string.dialog_shoppinglist_remove_favourite_title,
						R.string.dialog_shoppinglist_remove_favourite_question,
						R.string.dialog_yes,
						R.string.dialog_shoppinglist_remove_favourite_cancel,
						listener);
			}
		});

		// Hidden entries are red. Visible searchable entries whose search found nothing (FALSE)
		// are grey, and all others are black.
		if (entry.isVisible()) {
			if (entry.getType() != EntryType.OWN_NOTE && entry.getSearchState() == SearchState.FALSE) {
				viewHolder.text.setTextColor(Color.GRAY);
			} else {
				viewHolder.text.setTextColor(Color.BLACK);
			}
		} else {
			viewHolder.text.setTextColor(AppUtils.getColor(R.color.red));
		}

		if (entry.getType() == EntryType.OWN_NOTE) {
			// Clears any listener left by a recycled holder, because own notes have nothing to
			// open.
			viewHolder.itemView.setOnClickListener(null);
		} else {
			// Favourites open as a favourite listing; every other searchable type opens as a
			// search query, both passing the entry's name and code.
			final ListingType listingType = entry.getType() == EntryType.FAVOURITE ? ListingType.FavouriteListFavourite
					: ListingType.FavouriteListSearchQuery;
			
			viewHolder.itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					AppUtils.getNavigator().getListingNavigator().openListing(listingType, entry.getName(),
							null, entry.getCode(), null, null, true);
				}
			});
		}
	}

	public static class ShoppingListViewHolder extends RecyclerView.ViewHolder {

		public final TextView sectionHeader;
		public final TextView text;
		public final LinearLayout removeButton;
		public final ImageView favouriteIcon;
		public final ProgressBar progressBar;
		public final View sectionSeparator;
		public final View emptySpace;

		public ShoppingListViewHolder(View itemView) {
			super(itemView);
			emptySpace = itemView.findViewById(R.id.favoritListEmptySpace);
			sectionHeader = (TextView) itemView.findViewById(R.id.favoritListSection);
			sectionSeparator = itemView.findViewById(R.id.favoritListSectionSeparator);
			text = (TextView) itemView.findViewById(R.id.favoritListText);
			removeButton = (LinearLayout) itemView.findViewById(R.id.favoritListRemove);
			progressBar = (ProgressBar) itemView.findViewById(R.id.progressBarHasOffers);
			favouriteIcon = (ImageView) itemView.findViewById(R.id.favoritHerz);
		}
	}

	/**
	 * Orders by sort key (favourites 1, search words and incomplete favourites 2, unknown entries
	 * and own notes 3), then favourites by search state in enum order TRUE, PROCESSING, FALSE,
	 * NOT_SEARCHING, then by name. For example, a favourite with TRUE sorts before one with FALSE
	 * whatever their names.
	 */
	private static final Comparator<ShoppingListEntry> sortOrder = new Comparator<ShoppingListEntry>() {

		@Override
		public int compare(ShoppingListEntry lhs, ShoppingListEntry rhs) {
			return compareEntries(lhs, rhs);
		}

		public int compareEntries(ShoppingListEntry lhs, ShoppingListEntry rhs) {
			if (lhs.getSortKey().equals(rhs.getSortKey())) {
				// Equal sort keys mean both sides are in the same type group, and key 1 holds only
				// FAVOURITE, so checking lhs alone is enough.
				if (lhs.getType() == EntryType.FAVOURITE
						&& !lhs.getSearchState().equals(rhs.getSearchState())) {
					return lhs.getSearchState().compareTo(rhs.getSearchState());
				} else {
					return lhs.getName().compareTo(rhs.getName());
				}
			} else {
				return lhs.getSortKey().compareTo(rhs.getSortKey());
			}
		}
	};

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		// Every holder comes from onCreateViewHolder, so the cast always holds.
		bindItem((ShoppingListViewHolder) viewHolder, position);
		
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
		return inflateViewHolder(parent, position);
	}

	public void sortItems() {
		sort(sortOrder);		
	}

	public void removeEntry(ShoppingListEntry entry) {
		remove(entry);
	}

	public void addEntry(ShoppingListEntry entry) {
		add(entry);
	}

	public void refresh() {
		// refresh only re-sorts; it does not reload entries.
		sortItems();
	}

	public void notifyChanged() {
		notifyDataSetChanged();
	}
}
