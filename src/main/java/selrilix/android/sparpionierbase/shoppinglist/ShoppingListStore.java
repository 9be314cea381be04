/*
 * Keeps the user's offer list, favourite list, a weekly savings tally and a household size in a
 * ContextCache, and can sync them with one cloud file through DriveDataSync. A single lazily built
 * instance serves all callers. Each add or remove reads the stored list, edits it and writes it
 * back; when sync is enabled it also logs the entry in in-memory added/removed lists. saveChanges
 * persists those logs, and loadFromCloud reads them back and hands remote bytes to mergeCloudData,
 * which restores storage from them and then reapplies the logs. cloudSync is only built by
 * getInstance while sync is checked, and must exist before any method that calls into it.
 */
package selrilix.android.sparpionierbase.shoppinglist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.Log;

import selrilix.android.drivesync.DriveDataSync;
import selrilix.android.changelog.ChangeRecord;
import selrilix.android.callback.DataCallback;
import selrilix.android.callback.DoneCallback;
import selrilix.android.callback.ErrorCallback;
import selrilix.android.callback.ReadyCallback;
import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.OfferDetail;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.BaseDialog;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.QuestionDialog;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.ProductInfo;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.module.alarm.ShoppingListAlarm;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShoppingListStore {

	/**
	 * Built on first getInstance call and kept for the life of the process.
	 */
	private static ShoppingListStore instance = null;
	/**
	 * Holds the keys "shoppingList", "favouriteList", "sparbilanz", "savings_household_size" and
	 * "updateVersion".
	 */
	private ContextCache storage = new ContextCache("shoppinglistv2");
	/**
	 * Holds the five change logs under the "slSli…" and "slFli…" keys. saveChanges writes them
	 * here and loadFromCloud reads them back.
	 */
	private ContextCache changesStorage = new ContextCache("slChanges");
	//local changes
	private List<OfferEntry> addedOffers = new ArrayList<OfferEntry>();
	/**
	 * Offers removed with action 17; mergeCloudData drops them from the remote list.
	 */
	private List<OfferEntry> removedOffers = new ArrayList<OfferEntry>();
	/**
	 * Offers logged with action 18; mergeCloudData drops them and also adds them to the savings
	 * tally.
	 */
	private List<OfferEntry> removedAtOffers = new ArrayList<OfferEntry>();
	private List<ShoppingListEntry> addedFavourites = new ArrayList<ShoppingListEntry>();
	private List<ShoppingListEntry> removedFavourites = new ArrayList<ShoppingListEntry>();

	/**
	 * Null until initCloudSync runs, which getInstance does only while sync is checked.
	 */
	private DriveDataSync cloudSync;
	/**
	 * Parsed from a string resource, so a non-numeric value makes class initialisation throw
	 * NumberFormatException.
	 */
	public static final int favouriteLimit  = Integer.valueOf(AppUtils.getAppContext().getString(R.string.activity_shoppinglist_number_favourites));
	public static final int offerLimit = Integer.valueOf(AppUtils.getAppContext().getString(R.string.fragment_shoppinglist_number_offers));
	/**
	 * Free edition appends its edition name, so it syncs to a different cloud file than other
	 * editions.
	 */
	private static String cloudFileKey;

	/**
	 * Set by markChanged and read by hasChanges alongside the change logs.
	 */
	private boolean changed = false;

	static {
		ProductInfo.Edition edition =  AppUtils.getNavigator().getEdition();
		if (edition == ProductInfo.Edition.FREE) {
			cloudFileKey = "shoppinglistv2" + edition.toString();
		} else {
			cloudFileKey = "shoppinglistv2";
		}
	}

	private ShoppingListStore() {
		// Ensures the local file exists before the caches load; an IOException is only printed, so
		// construction goes on.
		File f = new File(AppUtils.getAppContext().getFilesDir(), "shoppinglistv2");
		try {
			f.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		storage.load(AppUtils.getAppContext());
		changesStorage.load(AppUtils.getAppContext());
	}

	public static ShoppingListStore getInstance() {
		return getInstance(false);
	}

	/**
	 * cloudSync is rebuilt when sync is checked and either no sync object exists yet or the caller
	 * asks to clear drive data. When sync is unchecked, cloudSync is left as it was, possibly
	 * null.
	 */
	public static ShoppingListStore getInstance(boolean clearGoogleDriveData) {
		if (instance == null) {
			instance = new ShoppingListStore();
		}
		if (AppUtils.isSlSyncChecked() && (instance.isCloudSyncMissing() || clearGoogleDriveData)) {
			instance.initCloudSync();
		}
		return instance;
	}

	/**
	 * Listeners are set first, then the connection starts with the stored "updateVersion"
	 * metadata, so responses from the connection reach the new listeners.
	 */
	void setCallbacks(DataCallback contentListener, ReadyCallback updateListener, DoneCallback savedListener, ErrorCallback errorListener) {
		cloudSync.setUpdateListener(updateListener);
		cloudSync.setSavedListener(savedListener);
		cloudSync.setContentListener(contentListener);
		cloudSync.setErrorListener(errorListener); cloudSync.connectWithMetadata(storage.<ChangeRecord>get("updateVersion", ChangeRecord.class));
	}

	void startSync(DataCallback contentListener, ReadyCallback updateListener, DoneCallback savedListener, ErrorCallback errorListener) {
		setCallbacks(contentListener, updateListener, savedListener, errorListener);
	}

	@SuppressLint("UseSparseArrays")
	public Map<Integer, PeriodStats[]> getSparBilanz() {
		// Maps a year to 53 weekly PeriodStats slots; an empty map is returned when nothing is
		// stored.
		Map<Integer, PeriodStats[]> bilanz = (Map<Integer, PeriodStats[]>) storage.get("sparbilanz", new TypeToken<Map<Integer, PeriodStats[]>>(){}.getType());
		if (bilanz == null) {
			bilanz = new HashMap<Integer, PeriodStats[]>();
		}
		return bilanz;
	}

	public List<OfferEntry> getShoppingList() {
		// An empty list is returned when the key is missing or holds something other than a List.
		// Callers edit the returned list and persist it through saveOffers.
		Object storedResult = storage.get("shoppingList", new TypeToken<List<OfferEntry>>(){}.getType());
		return (storedResult == null || !(storedResult instanceof List<?>)) ?
				new ArrayList<OfferEntry>() : (List<OfferEntry>) storedResult;
	}

	public List<ShoppingListEntry> getFavouriteList() {
		Object storedResult = storage.get("favouriteList", new TypeToken<List<ShoppingListEntry>>(){}.getType());
		return (storedResult == null || !(storedResult instanceof List<?>)) ?
				new ArrayList<ShoppingListEntry>() : (List<ShoppingListEntry>) storedResult;
	}

	/**
	 * Gibt drei Listen zurück, die in einer Liste geschachtelt sind (Kategorien der Offern, Offern und ReferenceCode der Favoriten)
	 * @param adapter1 The Adapter for the offers
	 * @param adapter2 The Adapter of the favourites
	 * @return The nested Lists for offer categories, offers and favourites
	 */
	public List<List<String>> getOfferAndFavouriteNames(ItemListAdapter<?, OfferEntry> adapter1, ItemListAdapter<?, ShoppingListEntry> adapter2) {
		// Reads the adapters when given, otherwise the stored lists. offerCats and offers are
		// filled in step for OFFER entries only, so index i in both refers to the same entry.
		List<String> favourites = new ArrayList<String>();
		List<String> offerCats = new ArrayList<String>();
		List<String> offers = new ArrayList<String>();
		if (adapter1 == null) {
			List<OfferEntry> entries = getShoppingList();
			for (int i = 0; i < entries.size(); i++) {
				OfferEntry entry = entries.get(i);
				if (entry.getKind() == OfferEntry.EntryKind.OFFER) {
					offerCats.add(entry.getCategory());
					offers.add(entry.getProductName());
				}
			}
		} else {
			for (int i = 0; i < adapter1.size(); i++) {
				OfferEntry entry = adapter1.getItem(i);
				if (entry.getKind() == OfferEntry.EntryKind.OFFER) {
					offerCats.add(entry.getCategory());
					offers.add(entry.getProductName());
				}
			}
		}
		if (adapter2 == null) {
			List<ShoppingListEntry> entries = getFavouriteList();
			for (int i = 0; i < entries.size(); i++) {
				ShoppingListEntry entry = entries.get(i);
				if (entry.getType().equals(ShoppingListEntry.EntryType.FAVOURITE)) {
					favourites.add(entry.getCode());
				}
			}
		} else {
			for (int i = 0; i < adapter2.size(); i++) {
				ShoppingListEntry entry = adapter2.getItem(i);
				if (entry.getType().equals(ShoppingListEntry.EntryType.FAVOURITE)) {
					favourites.add(entry.getCode());
				}
			}
		}

		List<List<String>> mixedList = new ArrayList<List<String>>();
		mixedList.add(offerCats);
		mixedList.add(offers);
		mixedList.add(favourites);

		return mixedList;
	}

	/**
	 * Files a bought offer under a year and week in the savings tally, deriving the date from the
	 * offer's "dd.mm. bis dd.mm." period text.
	 */
	void updateSparBilanz(OfferEntry offer) {
		Map<Integer, PeriodStats[]> bilanz = getSparBilanz();
		// Offers have time ranges, not dates, so we guess the date, worst case we assume the current week.
		Calendar cal = Calendar.getInstance(Locale.GERMANY);
		// If the period does not match this exact form, cal stays at the current time.
		Pattern datePeriod = Pattern.compile("(\\d\\d)\\.(\\d\\d)\\. bis (\\d\\d)\\.(\\d\\d)\\.");
		Matcher matcher = datePeriod.matcher(offer.getPeriod());
		if (matcher.matches()) {
			Calendar offerDateOfBoughtOffer = Calendar.getInstance();
			offerDateOfBoughtOffer.setTime(offer.getDate());
			int startDay = Integer.parseInt(matcher.group(1));
			int startMonth = Integer.parseInt(matcher.group(2));
			int endDay = Integer.parseInt(matcher.group(3));
			int endMonth = Integer.parseInt(matcher.group(4));
			int startYear = offerDateOfBoughtOffer.get(Calendar.YEAR);
			// A period that wraps the year end goes back one year. For example, with start month
			// 12 and end month 1, endMonth < startMonth, so startYear is the offer's year minus
			// one.
			if (endMonth < startMonth || (endMonth == startMonth && endDay < startDay)) {
				startYear--;
			}
			Calendar resultDate = Calendar.getInstance();
			resultDate.set(startYear, startMonth - 1, startDay, 0, 0, 0);
			resultDate.set(Calendar.MILLISECOND, 0);
			// If now is before the period's start, the start date is used. Otherwise the end date
			// is used when it is already past, and the current time is kept while the period is
			// running.
			if (cal.before(resultDate)) {
				cal = resultDate;
			} else {
				// offer already expired: use its end date
				resultDate.set(offerDateOfBoughtOffer.get(Calendar.YEAR), endMonth - 1, endDay);
				if (resultDate.before(cal)) {
					cal = resultDate;
				}
			}
		}
		int week = cal.get(Calendar.WEEK_OF_YEAR);
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		// Week numbers can cross the year boundary. Week 1 in December belongs to the next year,
		// and week 51 or higher in January belongs to the previous year, so the year key is
		// shifted to match the week.
		if (week == 1 && month == 11) {
			year++;
		} else if (week > 50 && month == 0) {
			year--;
		}
		PeriodStats[] sparYear = bilanz.get(year);
		if (sparYear == null) {
			// 53 slots, because week numbers run from 1 to 53; week w is stored at index w - 1.
			sparYear = new PeriodStats[53];
		}
		PeriodStats sparWeek = sparYear[week - 1];
		if (sparWeek == null) {
			sparWeek = new PeriodStats();
		}
		// Adds this offer's figures to the week's totals, then writes the whole map back.
		sparWeek.add(offer.getImageType(), offer.getUrl(), offer.getPrice(), offer.getRank());
		sparYear[week - 1] = sparWeek;
		bilanz.put(year, sparYear);
		saveSparBilanz(bilanz);
	}

	public void setHouseholdSize(int persons) {
		storage.put("savings_household_size", persons);
		storage.save();
	}

	public int getHouseholdSize() {
		// Defaults to 1 when no size has been stored.
		return storage.get("savings_household_size", Integer.class, 1);
	}

	public void recalculateSparBilanz() {
		// Stores null under "sparbilanz", so getSparBilanz returns an empty map afterwards.
		saveSparBilanz(null); // clears the current spar bilanz
	}

	public boolean addItem(OfferEntry item) {
		return addItem(item, false);
	}

	/**
	 * Matches via OfferEntry.equals. For an existing entry, forceAdd copies all fields over;
	 * without it, only a changed rank is saved, and an unchanged rank saves nothing but still
	 * returns true. A new entry is added only below the offer limit.
	 */
	public boolean addItem(OfferEntry item, boolean forceAdd) {
		List<OfferEntry> entries = getShoppingList();
		boolean success = false;
		boolean saveChanges = true;
		int index = entries.indexOf(item);
		if (index >= 0) {
			OfferEntry entry = entries.get(index);
			if (forceAdd) {
				entry.updateFrom(item);
			} else {
				if (entry.getRank() != item.getRank()) {
					entry.setRank(item.getRank());
				} else {
					saveChanges = false;
				}
			}
			success = true;
		} else {
			if (!isOfferLimitReached()) {
				entries.add(item);
				success = true;
			}
		}
		if (saveChanges) {
			saveOffers(entries);
			if (AppUtils.isSlSyncChecked()) {
				// Action 7 logs the item as added for the next cloud merge.
				recordChange(item, 7);
			}
		}
		return success;
	}

	/**
	 * Matches on product name and removes only the first match, logging it with action 17.
	 */
	public void removeOffer(String offerName) {
		List<OfferEntry> entries = getShoppingList();
		for (int i = 0; i < entries.size(); i++) {
			OfferEntry entry = entries.get(i);
			if (entry.getProductName().equals(offerName)) {
				entry = entries.remove(i);
				if (AppUtils.isSlSyncChecked()) {
					recordChange(entry, 17);
				}
				saveOffers(entries);
				break;
			}
		}
	}

	/**
	 * Removes the first entry with the given code, logs it as removed when sync is on, and returns
	 * false when no entry matches.
	 */
	public boolean removeFavourite(String code) {
		List<ShoppingListEntry> entries = getFavouriteList();
		for (int i = 0; i < entries.size(); i++) {
			ShoppingListEntry entry = entries.get(i);
			if (code.equals(entry.getCode())) {
				entry = entries.remove(i);
				if (AppUtils.isSlSyncChecked()) {
					recordChange(entry, 17);
				}
				saveFavourites(entries);
				return true;
			}
		}
		return false;
	}

	public boolean addFromProduct(OfferDetail product) {
		// Builds a favourite from the product's reference tag and id, without forcing an update of
		// an existing one.
		return addFavourite(new ShoppingListEntry(product.getRefTag(), product.getRefId()), false);
	}

	public boolean addFavourite(ShoppingListEntry item) {
		return addFavourite(item, false);
	}

	/**
	 * An existing entry is renamed only with forceAdd; without it nothing is saved, yet true is
	 * returned. The limit applies only to entries that report isFavourite.
	 */
	public boolean addFavourite(ShoppingListEntry item, boolean forceAdd) {
		List<ShoppingListEntry> entries = getFavouriteList();
		boolean success = false;
		boolean saveChanges = true;
		int index = entries.indexOf(item);
		if (index >= 0) { //already in list
			ShoppingListEntry entry = entries.get(index);
			if (forceAdd) {
				entry.updateNameFrom(item);
			} else {
				saveChanges = false;
			}
			success = true;
		} else {
			if (item.isFavourite()) {
				if (!isFavouriteLimitReached()) {//add only up to the limit
					entries.add(item);
					success = true;
				}
			} else { //non-favourite entries are not limited
				entries.add(item);
				success = true;
			}
		}
		if (saveChanges) {
			saveFavourites(entries);
			if (AppUtils.isSlSyncChecked()) {
				recordChange(item, 7);
			}
		}
		return success;
	}

	void saveOffers(List<OfferEntry> offers) {
		storage.put("shoppingList", offers);
		storage.save();
		// Every offer save also reschedules the shopping list alarm at once, so the alarm reflects
		// the new list.
		new ShoppingListAlarm(new ContextCache("Options")).scheduleNow(AppUtils.getAppContext());
	}

	void saveFavourites(List<ShoppingListEntry> favourites) {
		storage.put("favouriteList", favourites);
		storage.save();
		// Every favourite save also resets the navigator.
		AppUtils.getNavigator().reset();
	}

	void saveSparBilanz(Map<Integer, PeriodStats[]> bilanz) {
		storage.put("sparbilanz", bilanz, new TypeToken<Map<Integer, PeriodStats[]>>(){}.getType());
		storage.save();
	}

	public boolean containsOffer(String code) {
		List<OfferEntry> entries = getShoppingList();
		for (OfferEntry entry : entries) {
			// Compares against product names, the same key removeOffer uses.
			if (entry.getProductName().equals(code)) {
				return true;
			}
		}
		return false;
	}

	public boolean containsFavourite(String code) {
		List<ShoppingListEntry> entries = getFavouriteList();
		for (ShoppingListEntry entry : entries) {
			if (entry.getCode().equals(code)) {
				return true;
			}
		}
		return false;
	}

	private int countFavourites() {
		List<ShoppingListEntry> entries = getFavouriteList();
		int count = 0;
		for (ShoppingListEntry entry : entries) {
			// Only FAVOURITE entries count toward the limit; other entry types never block
			// additions.
			if (entry.getType() == ShoppingListEntry.EntryType.FAVOURITE) {
				count++;
			}
		}
		return count;
	}

	private int countOffers() {
		List<OfferEntry> entries = getShoppingList();
		int count = 0;
		for (OfferEntry entry : entries) {
			if (entry.getKind() == OfferEntry.EntryKind.OFFER) {
				count++;
			}
		}
		return count;
	}

	public boolean isFavouriteLimitReached() {
		// Uses >=, so adding stops once the count equals the limit.
		return countFavourites() >= favouriteLimit;
	}

	public boolean isOfferLimitReached() {
		return countOffers() >= offerLimit;
	}

	public void setActivity(Activity activity) {
		cloudSync.setActivity(activity);
	}

	public Activity getActivity() {
		return cloudSync.getActivity();
	}

	public void clearActivity() {
		// Rebuilds the drive object instead of clearing a stored activity.
		cloudSync.initDriveObject();
	}

	public void syncShoppingListToCloud() {
		saveToGoogleDrive(hasChanges());
	}

	/**
	 * Uploads when the change logs or flag show changes, or when the caller forces it with
	 * slChanged.
	 */
	public void saveToGoogleDrive(boolean slChanged) {
		Log.d("DataSync", "saveshoppinglisttogoogledrive");
		Log.d("DataSync", "slChanged: " + hasChanges());
		if (hasChanges() || slChanged) {
			cloudSync.saveFiles(new String[]{cloudFileKey});
		}
	}

	public void disconnectFromGoogleDrive() {
		Log.d("DataSync", "disconnectFromGoogleDrive");
	}

	void disconnectCloud() {
		// Despite its name, this asks the sync object to check for updates.
		cloudSync.checkForUpdates();
	}

	/**
	 * Replaces the in-memory change logs with the ones stored by saveChanges, so records made
	 * since the last saveChanges are dropped here.
	 */
	void loadFromCloud(final boolean manualUpdate, final boolean keepOwnData, final Runnable callback) {
		Type offerListType = new TypeToken<List<OfferEntry>>() {}.getType();
		Type favouriteListType = new TypeToken<List<ShoppingListEntry>>() {}.getType();
		this.addedOffers = changesStorage.get("slSliAdded", offerListType, new ArrayList<OfferEntry>());
		this.removedOffers = changesStorage.get("slSliRemoved", offerListType, new ArrayList<OfferEntry>());
		this.removedAtOffers = changesStorage.get("slSliRemAts", offerListType, new ArrayList<OfferEntry>());
		this.addedFavourites = changesStorage.get("slFliAdded", favouriteListType, new ArrayList<ShoppingListEntry>());
		this.removedFavourites = changesStorage.get("slFliRemoved", favouriteListType, new ArrayList<ShoppingListEntry>());
		// Stores the current file metadata so the next connectWithMetadata call starts from it.
		storage.put("updateVersion", cloudSync.getShownFilesMetadata());
		Map<?, ?> updates = cloudSync.getUpdates(new String[0]);
		if (updates != null) {
			final byte[] data = (byte[]) updates.get(cloudFileKey);
			Log.d("DataSync", "shoppinglistdata == null? " + (data == null));
			if (data != null) {
				// A manual update without keepOwnData asks the user first. Accepting merges the
				// data, while accepting, denying and cancelling all run the callback and close the
				// dialog. With keepOwnData, nothing is merged and the callback is not run.
				if (manualUpdate) {
					if (keepOwnData) {
						AppLog.debug(this, "Use own data.");
					} else {
						DialogManager.showProductDialogWithCallback(R.string.dialog_slsync_datafoundongoogledrive_title,
								R.string.dialog_slsync_datafoundongoogledrive, R.string.dialog_slsync_datafoundongoogledrive_yes,
								R.string.dialog_slsync_datafoundongoogledrive_keepowndata, new QuestionDialog.QuestionDialogListener() {
							@Override
							public void onAccept() {
								mergeCloudData(data);
								callback.run();
								DialogManager.dismissCurrent();
							}
							@Override
							public void onDeny() {
								callback.run();
								DialogManager.dismissCurrent();
							}
						}, new BaseDialog.CancelCallback() {
							@Override
							public void onCancelled(Activity dlg) {
								callback.run();
								DialogManager.dismissCurrent();
							}
						});
					}
				} else {
					// Automatic loads merge without asking and do not run the callback.
					mergeCloudData(data);
				}
			} else if (manualUpdate && !keepOwnData) {
				callback.run();
			}
		} else if (manualUpdate && !keepOwnData) {
			callback.run();
		}
	}

	// action: 7 = added, 17 = removed, 18 = removed and counted in the spar bilanz
	<T> void recordChange(T object, int action) {
		// Other actions are ignored, as is action 18 for favourites. The same entry can be logged
		// more than once.
		if (object instanceof OfferEntry) {
			if (action == 7) {
				addedOffers.add((OfferEntry)object);
			} else if (action == 17) {
				removedOffers.add((OfferEntry)object);
			} else if (action == 18) {
				removedAtOffers.add((OfferEntry)object);
			}
		} else if (object instanceof ShoppingListEntry) {
			if (action == 7) {
				addedFavourites.add((ShoppingListEntry)object);
			} else if (action == 17) {
				removedFavourites.add((ShoppingListEntry)object);
			}
		}
	}

	public void saveChanges() {
		changesStorage.put("slSliAdded", addedOffers);
		changesStorage.put("slSliRemoved", removedOffers);
		changesStorage.put("slSliRemAts", removedAtOffers);
		changesStorage.put("slFliAdded", addedFavourites);
		changesStorage.put("slFliRemoved", removedFavourites);
		changesStorage.save();
	}

	public void clearChanges() {
		// Clears only the stored logs; the in-memory lists keep their entries until loadFromCloud
		// reloads them.
		changesStorage.clear();
	}

	private void initCloudSync() {
		cloudSync = new DriveDataSync(AppUtils.getAppContext(), AppUtils.getGoogleAccount(), cloudFileKey);
		// Maps the cloud key to the local file "shoppinglistv2" and allows one authentication
		// attempt.
		cloudSync.putFileName(cloudFileKey, "shoppinglistv2");
		cloudSync.setAuthAttempts(1);
	}

	public boolean isCloudSyncMissing() {
		return cloudSync == null;
	}

	private boolean hasChanges() {
		return changed || !addedOffers.isEmpty() || !addedFavourites.isEmpty()
				|| !removedOffers.isEmpty() || !removedAtOffers.isEmpty() || !removedFavourites.isEmpty();
	}

	private void mergeCloudData(byte[] data) {
		Log.d("DataSync", "vor putencryptedsett…, inhalt: " + Arrays.toString(data));
		// Restores storage from the remote bytes, then reapplies local logged changes on top of
		// them.
		storage.restore(data);
		List<OfferEntry> entries = storage.get("shoppingList", new TypeToken<List<OfferEntry>>(){}.getType(), new ArrayList<OfferEntry>());
		List<ShoppingListEntry> favourites = storage.get("favouriteList", new TypeToken<List<ShoppingListEntry>>(){}.getType(), new ArrayList<ShoppingListEntry>());
		boolean saveChanges = false;
		Iterator<OfferEntry> offerIt = entries.iterator();
		while (offerIt.hasNext()) {
			OfferEntry entry = offerIt.next();
			boolean remove = removedOffers.contains(entry);
			boolean atremove = removedAtOffers.contains(entry);
			if (remove || atremove) {
				offerIt.remove();
				// Offers removed with action 18 are also counted in the savings tally.
				if (atremove) {
					updateSparBilanz(entry);
				}
				saveChanges = true;
			}
		}
		for (OfferEntry offer : addedOffers) {
			// Logged additions are appended only when the remote list lacks them, which avoids
			// duplicates.
			if (!entries.contains(offer)) {
				entries.add(offer);
				saveChanges = true;
			}
		}
		if (saveChanges) {
			// Trims to the limit in list order. With a limit of 2 and kinds OFFER, other, OFFER,
			// OFFER, the last OFFER brings the count to 3, so it is removed and the count drops
			// back to 2. Non-OFFER entries never raise the count, so they are kept.
			int offerCount = 0;
			Iterator<OfferEntry> offerIterator = entries.iterator();
			while (offerIterator.hasNext()) {
				OfferEntry offer = offerIterator.next();
				if (offer.getKind().equals(OfferEntry.EntryKind.OFFER)) {
					offerCount++;
				}
				if (offerCount > ShoppingListStore.offerLimit) {
					offerIterator.remove();
					offerCount--;
				}
			}
			storage.put("shoppingList", entries);
			// Reset so the favourite trim below depends only on favourite changes.
			saveChanges = false;
		}
		Iterator<ShoppingListEntry> favLIterator = favourites.iterator();
		while (favLIterator.hasNext()) {
			ShoppingListEntry entry = favLIterator.next();
			if (removedFavourites.contains(entry)) {
				favLIterator.remove();
				saveChanges = true;
			}
		}
		for (ShoppingListEntry entry : addedFavourites) {
			if (!favourites.contains(entry)) {
				favourites.add(entry);
				saveChanges = true;
			}
		}
		if (saveChanges) {
			// Trims favourites the same way, counting only entries that report isFavourite.
			int count = 0;
			Iterator<ShoppingListEntry> favouriteIt = favourites.iterator();
			while (favouriteIt.hasNext()) {
				ShoppingListEntry entry = favouriteIt.next();
				if (entry.isFavourite()) {
					count++;
				}
				if (count > ShoppingListStore.favouriteLimit) {
					favouriteIt.remove();
					count--;
				}
			}
			storage.put("favouriteList", favourites);
		}
		// Always saves, so the restored remote data persists even when no logged change applied.
		storage.save();
	}

	/**
	 * Mark shoppinglist as changed. That means, next time we sync data with google drive.
	 */
	void markChanged() {
		changed = true;
	}
}
