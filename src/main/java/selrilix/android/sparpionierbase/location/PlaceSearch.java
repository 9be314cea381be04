package selrilix.android.sparpionierbase.location;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.ListDialog.ListDialogListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility class for searching places using a search string.
 */
public class PlaceSearch {
	private Activity activity;
	private PlaceCallback callback;
	
	/**
	 * Creates a new search instance.
	 * @param activity Activity to display dialogs on.
	 * @param callback Callback to receive requested place.
	 */
	public PlaceSearch(Activity activity, PlaceCallback callback) {
		this.activity = activity;
		this.callback = callback;
	}
	
	/**
	 * Starts searching for the specified place name. The callback will be called once the search
	 * is complete
	 * @param searchText Text to search place for.
	 */
	public void search(String searchText) {
		searchPlace(searchText, callback, activity);
	}
	
	/**
	 * Starts a new static search for a place with the given name. The callback will be called once the
	 * search is complete.
	 * @param searchText String to search for.
	 * @param callback Callback for search results.
	 * @param activity Activity required for showing dialogs.
	 */
	public static void searchPlace(final String searchText, final PlaceCallback callback, final Activity activity) {
		Geocoder geocoder = new Geocoder();
		geocoder.search(searchText, new Geocoder.SearchResultListener() {
			
			@Override
			public void onResults(final List<GeoPlace> list) {
				if (list == null) {
					// Connection error
					DialogManager.showMessageRes(
							R.string.dialog_connection_title,
							R.string.dialog_connection);
					// Every outcome calls onPlaceFound exactly once, with null for connection
					// errors, no results or a cancelled selection, so callers can always unblock.
					callback.onPlaceFound(null);
				} else if (list.size() == 0) {
					// No places found
					DialogManager.showGpsDialog(
							activity.getText(R.string.dialog_noplacefound_title),
							activity.getText(R.string.dialog_noplacefound),
							false);
					callback.onPlaceFound(null);
				} else if (list.size() > 1) {
					// Let user select location
					
					// Sort out places without name
					List<String> names = new ArrayList<String>();
					// Names are collected in the same pass that removes nameless places, so
					// names.get(i) always describes list.get(i) and the position handed to
					// onItemClick indexes the filtered list directly.
					for (Iterator<GeoPlace> iter = list.iterator(); iter.hasNext();) {
						GeoPlace place = iter.next();
						// A display name of only whitespace counts as empty; a null display name
						// is not checked here.
						if (place.getDisplayName().trim().isEmpty()) {
							iter.remove();
						} else {
							names.add(place.getDisplayName());
						}
					}
					
					// Set listener and open selection dialog
					ListDialogListener listener = new ListDialogListener() {
						
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							DialogManager.dismissCurrent();
							// The listener closes over the list that was pruned above, so the
							// clicked position maps to the same place shown in the dialog.
							callback.onPlaceFound(list.get(position));
						}
						
						@Override
						public void onConfirmed() {
							DialogManager.dismissCurrent();
							// Confirming without picking an item still ends the search with a null
							// place, so callers waiting on the callback are always released.
							callback.onPlaceFound(null);
						}
					};
					DialogManager.showSelectionDialog(
							activity.getText(R.string.dialog_listplaces_title),
							names, listener);
				} else {
					// Single place found
					callback.onPlaceFound(list.get(0));
				}
			}
		});
	}
	
	/**
	 * Interface for receiving place search results.
	 */
	public interface PlaceCallback {
		/**
		 * Called when a place has been found successfully. The callback also handles the case where
		 * the search was unsuccessful but this event can be used to finalize blocked-by-search processes.
		 * @param place Resulting place.
		 */
		public void onPlaceFound(GeoPlace place);
	}
}
