/*
 * Extends the base shopping list fragment with several features: importing a list from another
 * app, picking a favourite for a typed search word, adding favourites through search input,
 * sharing the list as text, and opening the savings screen. Launched screens report back through
 * onActivityResult by request code: 32891 for import, 65535 for the favourite picker and 23401 for
 * search input. When availability data arrives in onSuccess, newly recognised search words go to
 * favouriteLoader, whose listener launches FavouritePickerActivity. The chosen item then passes
 * through updateFavouriteEntry, which reconciles it with the adapter and the store. The import
 * question is asked only while no answer is stored in shoppingListOptions.
 */
package selrilix.android.sparpionierpro.shoppinglist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.QuestionDialog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.ads.FavouriteList;
import selrilix.android.sparpionierbase.ads.OfferAvailability;
import selrilix.android.sparpionierbase.shoppinglist.OfferEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListAdapter2;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.dialogs.DialogHelper;
import selrilix.android.sparpionierpro.loader.FavouritesRequest;
import selrilix.android.sparpionierbase.main.SavingsActivity2;
import selrilix.android.sparpionierpro.offer.SearchInputActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class ShoppingListFragment extends selrilix.android.sparpionierbase.shoppinglist.ShoppingListFragment {
    /**
     * Shared loader for the search-word lookups started in onSuccess. Its listener, set in
     * onCreateView, opens the picker.
     */
    private FavouritesRequest favouriteLoader = new FavouritesRequest();
    /**
     * Persistent option cache. Its "transfer" flag records that the import question was already
     * answered.
     */
    private ContextCache shoppingListOptions = new ContextCache("shoppinglist_options");

    public static ShoppingListFragment newInstance() {
	    return new ShoppingListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // When the base class inflated no view, the listener is not installed, so lookups through
        // favouriteLoader open no picker.
        if (!isViewInflated())
            return rootView;

        favouriteLoader.setListener(new ResponseListener<FavouriteList>() {

			@Override
			public void onSuccess(FavouriteList data, boolean fromCache) {
				// The picker opens only for a non-empty list that is not marked too many, and only
				// while the fragment is still attached to an activity.
				if (!data.getTooMany() && !data.getFavouriteList().isEmpty() 
						&& getActivity() != null) {
					final Intent i = new Intent(getActivity(), FavouritePickerActivity.class);
					i.putExtra("START_PARAMETER", data);
					// The query travels as "FAVLISTITEM" and comes back in the result, where it is
					// used to find the originating entry.
					i.putExtra("FAVLISTITEM", data.getQuery());
					startActivityForResult(i, 65535);
				}
			}

			@Override
			public void onFailure(String errorMsg, boolean wasRequestCancelled) {
			}
        });
        return rootView;
    }

	/**
	 * Both answers store transfer=TRUE, so onResume never asks again; only accepting starts the
	 * import.
	 */
	private void showTransferDialog() {
        DialogHelper.showQuestionDialog(R.string.dialog_transfer_shoppinglist_title,R.string.dialog_transfer_shoppinglist, R.string.dialog_yes,R.string.dialog_no, new QuestionDialog.QuestionDialogListener() {
			@Override
			public void onDeny() {
				shoppingListOptions.put("transfer", Boolean.TRUE);
                shoppingListOptions.save();
                DialogHelper.dismissDialog();
			}
			
			@Override
			public void onAccept() {
				shoppingListOptions.put("transfer", Boolean.TRUE);
                shoppingListOptions.save();
				DialogHelper.dismissDialog();
				startTransfer();
            }
        });
	}

    @Override
    public void onResume() {
		super.onResume();
		// Hack für Tutorial
		if (hasTutorialArg())
			return;
		
		// Options are reloaded on each resume so the transfer flag reflects the last saved answer.
		shoppingListOptions.load(activity);
		if(!skipSync){
			boolean transferMarked = shoppingListOptions.get("transfer", Boolean.class, Boolean.FALSE).booleanValue();
			// The question appears on its own only when an import target is installed, sync is not
			// skipped and no answer is stored yet.
			if(isTransferAvailable() && !transferMarked){
				showTransferDialog();
			}
		}
		
    }
	
	private static boolean isTransferAvailable(){
		final Intent intent = new Intent("selrilix.android.sparpionier.ShoppingListTransfer");
		final PackageManager manager = AppUtils.getAppContext().getPackageManager();
		// MATCH_DEFAULT_ONLY limits the query to activities that accept an implicit start, which
		// matches how startTransfer launches the intent.
		final List<ResolveInfo> infos = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return infos.size() > 0;
	}
	
	private void startTransfer(){
		final Intent intent = new Intent("selrilix.android.sparpionier.ShoppingListTransfer");
		try {
			// The target can vanish between the availability check and this call, hence the catch
			// and the toast.
			startActivityForResult(intent, 32891);
		} catch (ActivityNotFoundException e){
			Toast.makeText(activity, R.string.transfer_shoppinglist_failed, Toast.LENGTH_LONG).show();
		}
	}

    @SuppressLint("NewApi")
	private void updateFavouriteEntry(final FavouriteList.FavouriteItem fav, ShoppingListEntry entry, boolean offersearch){
		if (ShoppingListStore.getInstance().containsFavourite(fav.getRid())) {
			Toast.makeText(activity,
					getString(R.string.fragment_shoppinglist_deletebecauseisalreadyfavourite),
					Toast.LENGTH_SHORT).show();
			// A null entry returns here, before any persisting or redrawing.
			if (entry == null)
				return;
			favouritesAdapter.removeEntry(entry);
		} else if (entry != null && favouritesAdapter.indexOf(entry) >= 0) {
			entry.updateNameFrom(fav);
		} else {
			entry = new ShoppingListEntry(fav.getText(), fav.getRid());
			favouritesAdapter.addEntry(entry);
		}
		// Persisting comes before the redraw so the stored favourites match the adapter.
		persistFavourites();
        entry.markProcessing();
        favouritesAdapter.refresh();
		// From API 11 the scroll is hooked to the layout change that notifyChanged triggers, so it
		// targets the entry's new position. The listener is removed right after. Older versions
		// scroll at once.
		if (Build.VERSION.SDK_INT >= 11) {
			final ShoppingListEntry copy = entry;
			View.OnLayoutChangeListener l = new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top,
						int right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom) {
					scrollToFavouriteItem(copy);
				}
			};
			getFavouritesRecycler().addOnLayoutChangeListener(l);
			favouritesAdapter.notifyChanged();
			getFavouritesRecycler().removeOnLayoutChangeListener(l);
		} else {
			favouritesAdapter.notifyChanged();
			scrollToFavouriteItem(entry);
		}
		
		if (offersearch)
			offerSearchHelper.requestOne(AppUtils.getLocation(), entry);
	}

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent extras){
        super.onActivityResult(requestCode, resultCode, extras);

        // For an import result, both extras hold JSON arrays, which Gson turns into OfferEntry and
        // ShoppingListEntry lists.
        if (requestCode == 32891 && resultCode == Activity.RESULT_OK){
            final Gson gsonDeserializer = new Gson();
            final List<OfferEntry> shoppingList =
                    gsonDeserializer.fromJson(extras.getExtras().getString("ShoppingList"),
                            new TypeToken<List<OfferEntry>>() {
                    }.getType());
            final List<ShoppingListEntry> favouritesList =
                    gsonDeserializer.fromJson(extras.getExtras().getString("FavouritesList"),
                            new TypeToken<List<ShoppingListEntry>>() {
                    }.getType());

            boolean offersAdded = true;
            for (final OfferEntry entry : shoppingList)
                offersAdded = ShoppingListStore.getInstance().addItem(entry) & offersAdded;
            if (!offersAdded)
                Toast.makeText(activity, getString(R.string.fragment_shoppinglist_maxoffers,
                        String.valueOf(ShoppingListStore.offerLimit)), Toast.LENGTH_SHORT).show();

            boolean favouritesAdded = true;
            for (final ShoppingListEntry favourite : favouritesList) {
                // Imported favourites are flagged, and onSuccess skips the favourite lookup for
                // flagged entries.
                favourite.markFlagged();
                favouritesAdded = ShoppingListStore.getInstance().addFavourite(favourite) & favouritesAdded;
            }
            if (!favouritesAdded)
                Toast.makeText(activity, getString(R.string.activity_shoppinglist_maxentries, String.valueOf(ShoppingListStore.favouriteLimit)), Toast.LENGTH_LONG).show();
        }
		
		if (requestCode == 65535 && resultCode == Activity.RESULT_OK) {
			// FAVLISTITEM comes back because the picker returns its own launch intent.
			final String fav = extras.getStringExtra("FAVLISTITEM");
            ShoppingListEntry previousEntry = null;

            // Jenes Element ermitteln, was wir mit der Autocomplete-Treffer-Liste im Hintergrund
            // unter dem Suchwort abgelegt hatten, welches zu einem Favoriten geführt hatte.
            for (int i = 0; i < favouritesAdapter.getItemCount(); i++) {
				previousEntry = (ShoppingListEntry) favouritesAdapter.getItem(i);
				if (!previousEntry.isFavourite() && previousEntry.getName().equals(fav))
					break;
				previousEntry = null;
			}

			updateFavouriteEntry((FavouriteList.FavouriteItem) extras.getSerializableExtra("RESULT"), previousEntry, false);
		}
		
		if (requestCode == 23401 && resultCode == Activity.RESULT_OK) {
            // For a search-input result, the favourite limit is checked first. Below the limit,
            // the search text becomes a new entry created with true as the second argument.
            if (ShoppingListStore.getInstance().isFavouriteLimitReached()) {
                Toast.makeText(activity, String.format(getString(R.string.activity_shoppinglist_maxentries), getString(R.string.activity_shoppinglist_number_favourites)), Toast.LENGTH_LONG).show();
            } else {
                final String fav = extras.getStringExtra("SearchResult");
                ShoppingListEntry entry = new ShoppingListEntry(fav, true);
                ShoppingListStore.getInstance().addFavourite(entry);
            }
		}
	}

    @Override
    protected void refreshIncompleteEntries() {
        super.refreshIncompleteEntries();

        boolean updated = false;
        for (int i = 0; i < favouritesAdapter.getItemCount(); i++) {
            ShoppingListEntry entry = (ShoppingListEntry) favouritesAdapter.getItem(i);
            if (entry.getType() != ShoppingListEntry.EntryType.FAVOURITE_INCOMPLETE)
                continue;

            entry.markProcessing();
            refreshFavourite(entry);
            updated = true;
        }

        if (updated) {
            favouritesAdapter.refresh();
            favouritesAdapter.notifyChanged();
        }
    }

    private void refreshFavourite(final ShoppingListEntry entry) {
        entry.markProcessing();
        // A fresh request is made per entry, so its answer never reaches favouriteLoader's
        // listener and opens no picker.
        final FavouritesRequest req = new FavouritesRequest();
        req.setListener(new ResponseListener<FavouriteList>() {
            @Override
            public void onSuccess(FavouriteList list, boolean fromCache) {
                for (final FavouriteList.FavouriteItem fav : list.getFavouriteList()) {
                    // The first item whose text exactly equals the entry's name completes the
                    // entry and starts an offer search. No match and a failed request give the
                    // same error toast.
                    if (fav.getText().equals(entry.getName())) {
                        updateFavouriteEntry(fav, entry, true);
                        return;
                    }
                }
                Toast.makeText(getActivity(), R.string.shoppinglist_add_favourite_error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(String errorMsg, boolean wasRequestCancelled) {
                Toast.makeText(getActivity(), R.string.shoppinglist_add_favourite_error, Toast.LENGTH_SHORT).show();
            }
        });
        req.requestByQuery(entry.getName());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.actionbar_overflowmenu_shoppinglist_pro, menu);
        // The import entry is shown only when a target app is installed.
        menu.findItem(R.id.menu_shopping_import).setVisible(isTransferAvailable());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.menu_shopping_import) {
            showTransferDialog();
        } else if (item.getItemId() == R.id.menu_shopping_add_favourite) {
            Intent intent = new Intent(getActivity(), SearchInputActivity.class);
            intent.putExtra("favourite", true);
            intent.putExtra("Title", getString(R.string.activity_favouritepicker_title));
            startActivityForResult(intent, 23401);
        } else if (item.getItemId() == R.id.menu_shopping_share) {
            shareShoppingList();
        } else if (item.getItemId() == R.id.menu_sparbilanz) {
            // This branch returns at once with true, the same value handled would hold.
            getActivity().startActivity(new Intent(getActivity(), SavingsActivity2.class));
            return true;
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void shareShoppingList() {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.fragment_shoppinglist_sendsl_subject));
        shareIntent.putExtra(Intent.EXTRA_TEXT, buildShareText());

        try {
            startActivity(Intent.createChooser(shareIntent, getString(R.string.fragment_shoppinglist_sendsl_chooseintent)));

        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(activity, getString(R.string.fragment_shoppinglist_sendsl_keinnachrichtenclientinstalliert), Toast.LENGTH_SHORT).show();
        }
    }

    private String buildShareText() {
        // Entries get a shop header whenever their shop differs from the previous entry's, so a
        // shop appearing in two separate runs gets two headers. For shops A, A, B the text is
        // header A, two lines, a blank line, header B, one line.
        final ShoppingListAdapter2 adapter = shoppingAdapter;
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            OfferEntry entry = (OfferEntry) adapter.getItem(i);
            if (i == 0 || !((OfferEntry) adapter.getItem(i - 1)).getShop().equals(entry.getShop())) {
                // A blank line separates groups and never comes before the first group.
                if (i > 0) {
                    msg.append("\n");
                }
                msg.append("\n").append("----------------").append("\n").append(entry.getShop()).append("\n").append("----------------").append("\n");
            }

            msg.append("\t").append(entry.getText());
            if (entry.getKind() == OfferEntry.EntryKind.OFFER) {
                msg.append(" \t");
                // For rank 3 an offer line reads "3 × " + getUrl() + " = " + formatPrice(entry).
                // Rank 1 or less shows getUrl() alone. The period follows in parentheses, and
                // non-offer entries show only their text.
                if (entry.getRank() > 1) {
                    msg.append(entry.getRank()).append(" \u00D7 ").append(entry.getUrl()).append(" = ").append(formatPrice(entry));
                } else {
                    msg.append(entry.getUrl());
                }

                msg.append(" (").append(entry.getPeriod()).append(")");
                msg.append("\n");
            } else {
                msg.append("\n");
            }
        }
        return msg.toString();
    }

    @Override
    public void onSuccess(OfferAvailability data, boolean fromCache) {
        final List<ShoppingListEntry> list = data.getShoppingListItems();
        // Results map to items by index, so they are applied only when both lists have the same
        // size; otherwise the whole response is ignored.
        if (list.size() == data.getHaveOffers().size()) {
            for (int i = 0; i < list.size(); i++) {
                // The type is read before applySearchResult so that entries going from UNKNOWN to
                // SEARCH_WORD can be detected.
                boolean isUnknown = list.get(i).getType() == ShoppingListEntry.EntryType.UNKNOWN;
                list.get(i).applySearchResult(data.getHaveOffer(i));

                if (isUnknown && list.get(i).getType() == ShoppingListEntry.EntryType.SEARCH_WORD) {
                    // Favoriten-Extraktion nur für neu eingegebene Suchwörter.
                    if (ShoppingListStore.getInstance().isFavouriteLimitReached()) {
                        Toast.makeText(activity, String.format(getString(R.string.activity_shoppinglist_maxentries), getString(R.string.activity_shoppinglist_number_favourites)), Toast.LENGTH_LONG).show();
                    } else if (!list.get(i).isFlagged()) {
                        list.get(i).markProcessing();
                        favouriteLoader.deliver(list.get(i));
                    }
                }
            }
            favouritesAdapter.refresh();
            favouritesAdapter.notifyChanged();
        }
    }

    @Override
    public void onFailure(String errorMsg, boolean wasRequestCancelled) {
        // Clears the searching state of the entries returned by the base network
        // FavouritesRequest, then redraws.
        List<ShoppingListEntry> entries = selrilix.android.sparpionierbase.network.shoppinglist.FavouritesRequest.getFavourites();
        for (int i = 0; i < entries.size(); i++) {
            entries.get(i).markNotSearching();
        }
        favouritesAdapter.notifyChanged();
    }

    @Override
    protected void onTabSelected(int position) {
        super.onTabSelected(position);
        MenuItem item = optionsMenu.findItem(R.id.menu_shopping_add_favourite);
        // The add-favourite action is hidden on tab 0 and shown on every other tab.
        if (position == 0) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
        }
    }
}
