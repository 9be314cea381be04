/*
 * Models one shopping list line: a favourite with a known code, a favourite still lacking one, a
 * plain search word, a line whose kind waits on a search result, or a free own note.
 * applySearchResult turns a bit-flag result into a search state and resolves UNKNOWN entries into
 * search words or own notes. upgradeToFavourite later promotes an entry to a full favourite. The
 * type drives identity, section title and sort key: favourites are matched and hashed by code,
 * every other type by name.
 */
package selrilix.android.sparpionierbase.shoppinglist;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.FavouriteList;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class ShoppingListEntry implements Serializable {

	private static final long serialVersionUID = -3646311487521090277L;
	private static final AtomicLong instanceCounter = new AtomicLong();

	public static enum SearchState {
		TRUE,
		PROCESSING,
		FALSE, // -> grey
		NOT_SEARCHING
	}

	public static enum EntryType {
		FAVOURITE, // has known favour id
		FAVOURITE_INCOMPLETE, // no favour id yet
		SEARCH_WORD, // is searched for only
		UNKNOWN, // no search result yet, the search result decides the type
		OWN_NOTE // can't be searched for
	}

	@SerializedName("a")
	private String code;

	// the word to show
	@SerializedName("b")
	private String name;

	@SerializedName("c")
	private EntryType type;

	@SerializedName("d")
	private SearchState searchState;

	@SerializedName("e")
	private boolean flagged;

	@SerializedName("f")
	private boolean visible;
	
	/**
	 * Not serialized; each constructor draws a new value, which gives the adapter stable ids.
	 */
	private transient long instanceId;

	/**
	 * Constructor for an entry whose type is not known yet.
	 * 
	 * @param name
	 */
	public ShoppingListEntry(String name) {
		this.searchState = SearchState.PROCESSING;
		this.flagged = false;
		this.visible = true;
		this.instanceId = instanceCounter.getAndAdd(1);
		type = EntryType.UNKNOWN;
		this.name = name;
		this.code = "";
	}

	/**
	 * Constructor for a favourite entry.
	 * 
	 * @param name
	 * @param rid
	 */
	public ShoppingListEntry(String name, String rid) {
		this.searchState = SearchState.PROCESSING;
		this.flagged = false;
		this.visible = true;
		this.instanceId = instanceCounter.getAndAdd(1);
		type = EntryType.FAVOURITE;
		this.name = name;
		this.code = rid;
	}
	
	public ShoppingListEntry(String name, boolean isFavourite){
		this(name);
		if (isFavourite){
			type = EntryType.FAVOURITE_INCOMPLETE;
		}
	}
	
	/**
	 * Leaves type and name unset, so both must be assigned before getTitle, matches or hashCode
	 * are called.
	 */
	public ShoppingListEntry() {
		this.code = "";
		this.searchState = SearchState.PROCESSING;
		this.flagged = false;
		this.visible = true;
		this.instanceId = instanceCounter.getAndAdd(1);
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	/**
	 * UNKNOWN and OWN_NOTE both fall to the default own-note title, matching their shared sort key
	 * 3.
	 */
	public String getTitle() {
		String s = "";
		switch (type) {
		case FAVOURITE:
			s = AppUtils.getAppContext().getString(
					R.string.activity_shoppinglist_favorits_title);
			break;
		case SEARCH_WORD:
		case FAVOURITE_INCOMPLETE:
			s = AppUtils.getAppContext().getString(
					R.string.activity_shoppinglist_category_title);
			break;
		default:
			s = AppUtils.getAppContext().getString(
					R.string.activity_shoppinglist_ownnote_title);
			break;
		}
		return s;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public void markFlagged() {
		flagged = true;
	}

	public SearchState getSearchState() {
		return searchState;
	}

	public EntryType getType() {
		return type;
	}

	public boolean isFavourite() {
		return type == EntryType.FAVOURITE || type == EntryType.FAVOURITE_INCOMPLETE;
	}

	public void markProcessing() {
		searchState = SearchState.PROCESSING;
	}

	public void markNotSearching() {
		searchState = SearchState.NOT_SEARCHING;
	}

	public void startLoading() {
		markProcessing();
	}

	public void stopLoading() {
		markNotSearching();
	}

	public void applySearchResult(int hasOffersAndFavourite) {
		// Bit 0x02 is checked first, so a value of 3 takes this branch. Known types only get their
		// search state updated, while UNKNOWN becomes SEARCH_WORD with NOT_SEARCHING.
		if ((hasOffersAndFavourite & 0x02) != 0) {
			searchState = SearchState.TRUE;
			if (type.equals(EntryType.UNKNOWN)) {
				searchState = SearchState.NOT_SEARCHING;
				type = EntryType.SEARCH_WORD;
			}
		} else if ((hasOffersAndFavourite & 0x01) != 0) {
			searchState = SearchState.FALSE;
			if (type.equals(EntryType.UNKNOWN)) {
				searchState = SearchState.NOT_SEARCHING;
				type = EntryType.SEARCH_WORD;
			}
		} else {
			// With neither bit set, an UNKNOWN entry becomes an own note, which can't be searched
			// for.
			searchState = SearchState.FALSE;
			if (type.equals(EntryType.UNKNOWN)) {
				type = EntryType.OWN_NOTE;
				searchState = SearchState.NOT_SEARCHING;
			}
		}
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visibility) {
		this.visible = visibility;
	}

	public boolean matches(ShoppingListEntry e) {
		// Different types never match, so the same word as a search word and as a favourite makes
		// two separate entries.
		if (type != e.type)
			return false;
		switch (type) {
		case FAVOURITE:
			return code.equals(e.code);
		default:
			return name.equals(e.name);
		}
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof ShoppingListEntry) && matches((ShoppingListEntry) o);
	}
	
	@Override
	public int hashCode() {
		// Hashes the same field that matches compares; because type, code and name can change
		// later, change an entry only while it is outside hash-based collections.
		switch (type){
			case FAVOURITE:
				return code.hashCode();
			default:
				return name.hashCode();
		}
	}
	
	public long getInstanceId(){
		return instanceId;
	}

	public void upgradeToFavourite(FavouriteList.FavouriteItem favouriteItem) {
		// Takes the code and display name from the favourite item, so the entry's identity and
		// hash change with it.
		this.type = EntryType.FAVOURITE;
		this.code = favouriteItem.getRid();
		this.name = favouriteItem.getText();
		AppLog.info(this, "Upgrade to favourite.");
	}

	public void updateNameFrom(FavouriteList.FavouriteItem favouriteItem) {
		upgradeToFavourite(favouriteItem);
	}

	public Integer getSortKey(){
		// Favourites get 1, search words and incomplete favourites 2, and unknown entries and own
		// notes 3; the adapter sorts ascending by this key.
		Integer v = 1;
		if (type == EntryType.UNKNOWN || type == EntryType.OWN_NOTE){
			v = 3;
		} else if (type == EntryType.SEARCH_WORD || type == EntryType.FAVOURITE_INCOMPLETE){
			v = 2;
		} 
		return v;
	}
	
	public boolean updateNameFrom(ShoppingListEntry e){
		boolean changed = false;
		if (matches(e)){
			// matches compares names for every type except FAVOURITE, so only favourites, matched
			// by code, can actually receive a new name here; a null name is never replaced.
			if (name != null && !(name.equals(e.name))) {
				name = e.name;
				changed = true;
			}
		}
		return changed;
	}
}
