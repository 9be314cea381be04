/*
 * Answers an ordered broadcast with the user's plain favourites from ShoppingListStore, serialized
 * by Gson as a JSON array in the result data.
 */
package selrilix.android.sparpionierpro.shoppinglist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * @class FavouriteTransferReceiver
 * Just sends the user favourites
 * 
 */
public class FavouriteTransferReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		List<ShoppingListEntry> fav = new ArrayList<ShoppingListEntry>();
		
		// Only FAVOURITE entries are sent; other entry types in the favourite list, such as
		// incomplete ones, are left out.
		for (final ShoppingListEntry e : ShoppingListStore.getInstance().getFavouriteList()) {
			if (e.getType() == ShoppingListEntry.EntryType.FAVOURITE)
				fav.add(e);
		}
		
		setResultCode(Activity.RESULT_OK);
		// With no matching favourites the result data is "[]".
		setResultData(new Gson().toJson(fav));
	}
}
