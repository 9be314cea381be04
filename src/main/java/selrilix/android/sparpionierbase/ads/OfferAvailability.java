/*
 * Pairs shopping list entries with a list of integers read from the mHaveOffers key, so that
 * getHaveOffer(i) reads the integer at position i.
 */
package selrilix.android.sparpionierbase.ads;

import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class OfferAvailability {

	@SerializedName("mHaveOffers")
	private List<Integer> haveOffers = new ArrayList<>();

	private List<ShoppingListEntry> shoppingListItems;

	public OfferAvailability() {
	}

    public OfferAvailability(List<ShoppingListEntry> shoppingListItems, List<Integer> haveOffers) {
        this.shoppingListItems = shoppingListItems;
        this.haveOffers = haveOffers;
    }

	/**
	 * Unboxes the entry at index i and throws IndexOutOfBoundsException when i is outside the
	 * list.
	 */
	public int getHaveOffer(int i) {
		return haveOffers.get(i);
	}

	public ArrayList<Integer> getHaveOffers() {
		return new ArrayList<>(haveOffers);
	}

	/**
	 * Returns a copy and requires the entries to have been set, as by the two-argument
	 * constructor, since copying a null list throws NullPointerException.
	 */
	public List<ShoppingListEntry> getShoppingListItems() {
		return new ArrayList<>(shoppingListItems);
	}
}
