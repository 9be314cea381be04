/*
 * Shows two swipeable pages in a ViewPager with two tab labels: a shopping list of offers and own
 * entries (tab 0) and a favourites list of search terms (tab 1). Each page has a RecyclerView with
 * its adapter and a SearchBar for input. reloadLists fills both lists from the ShoppingListStore
 * singleton, and onPause writes them back. In between, FavouritesRequest marks which favourites
 * have offers, and ShoppingListCheckRequest merges fresh offer details into both lists. When
 * SharedList sync is enabled, startDataSync runs first, and the flags reloadRequested,
 * reloadPending, syncRunning and skipSync decide whether onResume loads the lists or waits for the
 * sync.
 */
package selrilix.android.sparpionierbase.shoppinglist;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import selrilix.android.callback.DoneCallback;
import selrilix.android.callback.ErrorCallback;
import selrilix.android.callback.ReadyCallback;
import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.FavouriteList;
import selrilix.android.sparpionierbase.ads.OfferAvailability;
import selrilix.android.sparpionierbase.ads.OfferDetail;
import selrilix.android.sparpionierbase.ads.OffersResponse;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.QuestionDialog;
import selrilix.android.sparpionierbase.dialog.QuestionDialog2;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.module.LoadingStateView;
import selrilix.android.sparpionierbase.module.OfferOpener;
import selrilix.android.sparpionierbase.module.ShoppingPagerAdapter;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.network.shoppinglist.FavouritesRequest;
import selrilix.android.sparpionierbase.network.shoppinglist.ShoppingListCheckRequest;
import selrilix.android.sparpionierbase.views.SearchBar;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Fragment für die Anzeige der Einkaufsliste.
 */
public abstract class ShoppingListFragment extends BaseFragment implements ResponseListener<OfferAvailability> {

    /** Adapter für die Einkaufsliste */
    protected ShoppingListAdapter2 shoppingAdapter;
    /** Adapter für die Favoritenliste */
    protected ShoppingListAdapter favouritesAdapter;
    /** Fragt ab, zu welchen Favoriten Angebote vorliegen */
    protected FavouritesRequest offerSearchHelper = new FavouritesRequest();
    /**
     * Sends the offer and favourite names for checking. Its listener, set in onCreateView, merges
     * the returned details into both adapters. It is triggered only from updateOfferDetails.
     */
    private ShoppingListCheckRequest offerDetailsUpdater = new ShoppingListCheckRequest();
    /**
     * Assigned in createShoppingPage and createFavouritesPage. They are used to scroll to a newly
     * added entry, and the favourites one is also returned by getFavouritesRecycler.
     */
    private RecyclerView shoppingRecycler, favouritesRecycler;
    private ViewPager viewPager;
    /**
     * onTabSelected swaps the background and text colours of these two labels, so the active tab
     * shows white text on the primary colour.
     */
    private TextView shoppingTab;
    private TextView favouritesTab;
    /**
     * Hint inside the shopping page that updateShoppingListHints shows when the list holds only
     * own entries.
     */
    private LinearLayout noDataInfo;
    /**
     * 0 for the shopping page, 1 for favourites. It also serves as the list type passed to
     * clearTab and countCheckedEntries, and it decides which menu items are visible.
     */
    private int currentTab;

    /**
     * Set in onCreateView and cleared only when updateOfferDetails actually sends a request. So
     * offer details are checked at most once per created view, and if nothing was sent it stays
     * set for the next reloadLists.
     */
    private boolean offerDetailsPending;
    /** Appbar-Menu */
    protected Menu optionsMenu;
    /** Wenn true, werden die Listen beim nächsten Fortsetzen nicht neu geladen */
    protected boolean skipSync;
    /**
     * Set by startDataSync while the sync still has to deliver the lists. onResume then skips
     * reloadLists, and reloadLists clears it whenever it runs.
     */
    private boolean reloadPending;
    /**
     * True from the end of startDataSync (when own data is not used) until the ready callback or
     * the error path clears it. The error callback reloads the lists only while it is set.
     */
    private boolean syncRunning;

    /**
     * Each array is indexed by tab (0 shopping, 1 favourites) and filled by the two page-creating
     * methods.
     */
    private View[] pageViews = new View[2];
    private ViewGroup[] emptyViews = new ViewGroup[2];
    private SearchBar[] inputViews = new SearchBar[2];

    /**
     * Holds the "slSync" bit flags read by startDataSync and applySyncFlags: bit 0x01 enables
     * cloud mode, bit 0x02 keeps the own data.
     */
    private ContextCache syncPreferences = new ContextCache("gdDevices");
    /**
     * Set by requestReload. While it is set, onCreateView skips the initial sync, and onResume
     * runs the sync and clears the flag. onPause applies the sync flags and onStop clears the flag
     * if it is still set.
     */
    private boolean reloadRequested;

    /** Zeigt Overlays für die SharedList-Synchronisation an und stellt den Ablauf des Synchronisationsvorgangs dah. */
    private LoadingStateView loadingOverlay = new LoadingStateView(R.id.loading_overlay, R.id.reload_overlay,
            R.id.error_status, new LoadingStateView.RetryCallback() {
        @Override
        public void onRetry() {
            // A retry only writes this debug line; no sync is restarted from here.
            Log.d("DataSync", "onReload (LoadingOverlay)");
        }
    });

    /**
     * Erzeugt den Fragment-Baum und die View-Instanz.
     * @param inflater Layout-Inflater
     * @param container Container in den das View eingefügt werden soll
     * @param instanceState Zustandsspeicher der Aktivity
     * @return Erzeugte View-Instanz
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instanceState) {
        super.createViewWithTitleRes(inflater, container, instanceState, 4,
                R.layout.fragment_shoppinglist, R.string.activity_shoppinglist_title_bar_your_list);

        // The base class inflates into rootView. If that did not happen, the bare rootView is
        // returned before any child view is looked up.
        if (!isViewInflated()) {
            return rootView;
        }
        // The overlay must be bound before showState is called below or in startDataSync.
        loadingOverlay.bindViews(rootView);

        // In tutorial mode no sync runs, so the overlay goes straight to its finished state.
        if (hasTutorialArg()) {
            loadingOverlay.showState(LoadingStateView.LoadingState.FINISHED);
        }

        else {
            // A requested reload starts the sync in onResume() instead, where reloadRequested is also
            // cleared.
            if (!reloadRequested) {
                startDataSync();
            }
        }

        // The pages are built before the pager so its adapter receives both views. Each page
        // creator also creates its list adapter and SearchBar, which onResume and the input
        // listeners rely on.
        pageViews[0] = createShoppingPage();
        pageViews[1] = createFavouritesPage();
        ShoppingPagerAdapter pagerAdapter = new ShoppingPagerAdapter(activity, pageViews);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Swipes report the new page here. onTabSelected then updates currentTab, the title, the
        // tab colours and the menu.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int position) {
            }

            @Override
            public void onPageScrolled(int position, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                onTabSelected(position);
            }
        });

        shoppingTab = (TextView) rootView.findViewById(R.id.shoppingList_title_bar_list);
        // A tap only moves the pager, and the styling follows through onPageSelected. The check
        // skips the call when this tab is already current.
        shoppingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab != 0){
                    currentTab = 0;
                    viewPager.setCurrentItem(0);
                }
            }
        });
        favouritesTab = (TextView) rootView.findViewById(R.id.shoppingList_title_bar_favorit);
        favouritesTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentTab != 1){
                    currentTab = 1;
                    viewPager.setCurrentItem(1);
                }
            }
        });

        // Favourite availability results arrive in this fragment's own onSuccess and onFailure.
        offerSearchHelper.setListener(this);
        offerDetailsUpdater.setListener(new ResponseListener<OffersResponse>() {
            @Override
            public void onSuccess(OffersResponse response, boolean cached) {

                // Each local OFFER entry looks for a remote entry it matches or can be updated
                // from. A null list is treated as empty, so unmatched local offers are still
                // handled below.
                List<OfferDetail> rawOffers = response.getOfferDetails();
                if (rawOffers == null) {
                    rawOffers = new ArrayList<>();
                }

                List<OfferEntry> remoteOffers = new ArrayList<>();
                for (OfferDetail detail : rawOffers) {
                    remoteOffers.add(new OfferEntry(detail));
                }

                boolean offersModified = false;
                for (int i = 0; i < shoppingAdapter.getItemCount(); i++) {
                    OfferEntry localOffer = shoppingAdapter.getItem(i);
                    if (localOffer.getKind() == OfferEntry.EntryKind.OFFER) {
                        boolean matched = false;
                        boolean updated = false;
                        // A matching remote entry takes the local rank before updateFrom runs, so
                        // the local rank is carried into the update.
                        for (Iterator<OfferEntry> iter = remoteOffers.iterator(); iter.hasNext(); ) {
                            OfferEntry remoteEntry = iter.next();
                            if (localOffer.matches(remoteEntry)) {
                                remoteEntry.setRank(localOffer.getRank());
                                matched = true;
                            }
                            // Jeder Eintrag der Antwort wird angeboten; ein übernommener wird entfernt
                            if (localOffer.updateFrom(remoteEntry)) {
                                AppLog.info(this, "Angebot " + remoteEntry.getText() + " aktualisiert");
                                // Removing the used remote entry keeps it from updating a second
                                // local entry, and the break ends the search for this local entry.
                                iter.remove();
                                offersModified = true;
                                updated = true;
                                break;
                            }
                        }
                        // A local offer that no remote entry matched or updated is hidden, not
                        // removed, and only if its date lies in the future. With an empty
                        // response, an offer dated tomorrow is hidden while one dated yesterday
                        // stays visible.
                        if (!updated && !matched && localOffer.getDate().getTime() > System.currentTimeMillis()) {
                            localOffer.setVisible(false);
                            offersModified = true;
                        }
                    }
                }
                // The store is marked as changed and the adapter redrawn only when at least one
                // entry changed.
                if (offersModified) {
                    ShoppingListStore.getInstance().markChanged();
                    shoppingAdapter.notifyDataSetChanged();
                }

                // Favourites are merged the same way, built from the text and rid of each returned
                // item.
                List<FavouriteList.FavouriteItem> rawEntries = response.getFavouriteList();
                if (rawEntries == null) {
                    rawEntries = new ArrayList<>();
                }

                List<ShoppingListEntry> remoteEntries = new ArrayList<>();
                for (FavouriteList.FavouriteItem favouriteItem : rawEntries) {
                    remoteEntries.add(new ShoppingListEntry(favouriteItem.getText(), favouriteItem.getRid()));
                }

                boolean favouritesModified = false;
                for (int i = 0; i < favouritesAdapter.getItemCount(); i++) {
                    ShoppingListEntry localEntry = favouritesAdapter.getItem(i);
                    // Only FAVOURITE and UNKNOWN entries are compared; entries of other types are
                    // left untouched.
                    if (localEntry.getType() == ShoppingListEntry.EntryType.FAVOURITE || localEntry.getType() == ShoppingListEntry.EntryType.UNKNOWN) {
                        boolean matched = false;
                        boolean updated = false;
                        for (Iterator<ShoppingListEntry> iter = remoteEntries.iterator(); iter.hasNext(); ) {
                            ShoppingListEntry remoteEntry = iter.next();
                            if (localEntry.matches(remoteEntry)) {
                                matched = true;
                            }
                            if (localEntry.updateNameFrom(remoteEntry)) {
                                AppLog.info(this, "Favorit " + remoteEntry.getName() + " aktualisiert");
                                iter.remove();
                                favouritesModified = true;
                                updated = true;
                                break;
                            }
                        }
                        // Unlike offers, an unmatched favourite is hidden regardless of any date.
                        if (!updated && !matched) {
                            localEntry.setVisible(false);
                            favouritesModified = true;
                        }
                    }
                }
                if (favouritesModified) {
                    ShoppingListStore.getInstance().markChanged();
                    favouritesAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(String msg, boolean cached) {
                // A failed check only logs a warning. offerDetailsPending was already cleared when
                // the request was sent, so no further check follows for this view.
                AppLog.warn(this, "Konnte Angebotsdetails auf EL nicht aktualisieren.");
            }
        });
        // Lets the first reloadLists after view creation send the offer-details check.
        offerDetailsPending = true;

        return rootView;
    }

    /**
     * Lädt die Daten für Angebotsliste und Favoritenliste neu und startet die Eingabefelder.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Tutorial data is parsed with Gson from string resources, using the date pattern those
        // JSON strings are written in.
        if (hasTutorialArg()) {
            com.google.gson.Gson tutorialGson = new com.google.gson.GsonBuilder().setDateFormat("yyyy/MM/dd HH:mm:ss").create();
            String rawData = getString(R.string.tutorial_data_shoppinglist);
            Type collectionType = new com.google.gson.reflect.TypeToken<List<OfferEntry>>() {
            }.getType();
            List<OfferEntry> tutorialData = tutorialGson.fromJson(rawData, collectionType);

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
            SimpleDateFormat dateDisplayFormat = new SimpleDateFormat("dd.MM.", Locale.GERMAN);

            // Steps back one day at a time to the Monday of the current week; on a Monday the loop
            // does not run.
            Calendar calendar = Calendar.getInstance();
            while (calendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }

            String startDate = dateDisplayFormat.format(calendar.getTime());
            // Monday plus five days is the Saturday of the same week. So the range text runs from
            // this Monday to this Saturday, and the Saturday in dd.MM.yyyy form becomes the offer
            // date.
            calendar.add(Calendar.DAY_OF_MONTH, 5);
            String endDate = dateDisplayFormat.format(calendar.getTime());

            // Each tutorial OFFER is updated from a copy carrying this week's range, so the sample
            // offers show current dates. Entries of other kinds are added unchanged.
            for (OfferEntry entry : tutorialData) {
                if (entry.getKind() == OfferEntry.EntryKind.OFFER) {
                    OfferEntry monthOffer = new OfferEntry(entry.getProductName(), entry.getCategory(), entry.getShop(), entry.getText(), entry.getDetail(),
                            startDate + " bis " + endDate, dateFormat.format(calendar.getTime()), entry.getUrl(), entry.getThumbnail(), entry.getImageType(),
                            entry.getPrice(), entry.getRank());
                    entry.updateFrom(monthOffer);
                }

                shoppingAdapter.addItem(entry);
            }

            rawData = getString(R.string.tutorial_data_favouritelist);
            collectionType = new com.google.gson.reflect.TypeToken<List<ShoppingListEntry>>() {
            }.getType();
            List<ShoppingListEntry> tutorialEntries = tutorialGson.fromJson(rawData, collectionType);
            for (ShoppingListEntry entry : tutorialEntries) {
                favouritesAdapter.addItem(entry);
            }
        } else {
            // A requested reload runs the sync here, because onCreateView skipped it, and then
            // clears the request.
            if (reloadRequested) {
                startDataSync();
                reloadRequested = false;
            }

            // The SearchBars are started on every non-tutorial resume and stopped again in
            // onPause.
            for (int i = 0; i < inputViews.length; i++) {
                inputViews[i].start();
            }

            // skipSync is set after voice input so that the next resume keeps the adapter
            // contents. onPause() resets it every time the fragment pauses.
            if (!skipSync) {
                // The adapters are reset before reloadLists refills them from the store. While a
                // sync is pending (reloadPending), the refill is left to the sync's callbacks.
                shoppingAdapter.resetItems();
                favouritesAdapter.resetItems();
                if (!reloadPending) {
                    reloadLists();
                }
            }
        }
    }

    /**
     * Speichert alle Einträge und stoppt die Eingabefelder.
     */
    @Override
    public void onPause() {
        // In tutorial mode nothing is persisted, stopped or synced.
        if (hasTutorialArg()) {
            super.onPause();
        } else {
            // Clearing skipSync here means only the first resume after voice input keeps the
            // adapter contents.
            skipSync = false;
            // Both lists are copied from the adapters into the store on every pause.
            persistShoppingList();
            persistFavourites();
            for (int i = 0; i < inputViews.length; i++) {
                inputViews[i].stop();
            }
            // With a pending reload request the sync flags are applied now, since onStop will then
            // only clear the request.
            if (reloadRequested) {
                applySyncFlags();
            }

            super.onPause();
        }
    }

    /**
     * Überträgt die Sync-Einstellungen, sofern kein Neuladen angefordert ist.
     */
    @Override
    public void onStop() {
        if (hasTutorialArg()) {
            super.onStop();
        } else {
            // If a reload was requested, onPause() has already applied the sync flags. Here the request
            // is only cleared, so the flags are not applied a second time.
            if (reloadRequested) {
                reloadRequested = false;
            } else {
                applySyncFlags();
            }

            super.onStop();
        }
    }

    /** Legt die aktuelle Einkaufsliste in dem ShoppingListStore ab. */
    private void persistShoppingList() {
        // Copies the adapter's entries in adapter order into a new list and hands it to the store
        // with saveOffers.
        List<OfferEntry> entries = new ArrayList<>();
        for (int i = 0; i < shoppingAdapter.getItemCount(); i++) {
            entries.add(shoppingAdapter.getItem(i));
        }
        ShoppingListStore.getInstance().saveOffers(entries);
    }

    /** Legt die aktuelle Favoritenliste in dem ShoppingListStore ab. */
    protected void persistFavourites() {
        // Also called by clearTab, so a cleared favourites list reaches the store at once.
        List<ShoppingListEntry> entries = new ArrayList<>();
        for (int i = 0; i < favouritesAdapter.getItemCount(); i++) {
            entries.add(favouritesAdapter.getItem(i));
        }
        ShoppingListStore.getInstance().saveFavourites(entries);
    }

    /**
     * Fügt einen Eintrag einer Liste hinzu.
     * @param text Name des Eintrags
     * @param type Liste auf die der Eintrag hinzugefügt werden soll
     */
    private void addEntry(String text, int type) {
        // Type 0 goes to the shopping list; any other value goes to the favourites.
        if (type == 0) {
            addOfferEntry(text);
        } else {
            addFavouriteEntry(text);
        }
    }

    /**
     * Fügt einen Eintrag zu der Angebotsliste hinzu.
     * @param entryText Name des Eintrags
     */
    private void addOfferEntry(String entryText) {
        OfferEntry entry = new OfferEntry(entryText);
        // The entry is added on top and sorted into place, and the list scrolls to its new position
        // after the adapter has been notified.
        shoppingAdapter.addItemOnTop(entry);
        shoppingAdapter.sortEntries();
        ShoppingListStore.getInstance().addItem(entry);
        shoppingAdapter.notifyDataSetChanged();
        scrollToOfferItem(entry);
    }

    /**
     * Fügt einen Eintrag zu der Favoritenliste hinzu.
     * @param entryText Name des Eintrags
     */
    private void addFavouriteEntry(String entryText) {
        // The entry is stored and placed at the top of the favourites before its offer
        // availability is requested.
        ShoppingListEntry entry = new ShoppingListEntry(entryText);
        ShoppingListStore.getInstance().addFavourite(entry);
        favouritesAdapter.addItemOnTop(entry);
        GeoPlace place = AppUtils.getLocation();
        // The entry shows its loading state until the answer arrives in onSuccess or onFailure.
        // Without a known position a toast is shown and the loading state ends at once.
        entry.startLoading();
        if (GeoPlace.isMissingCoordinates(place)) {
            Toast.makeText(activity, getStringRes(R.string.fragment_shoppinglist_checkproduct_noposition),
                    Toast.LENGTH_LONG).show();
            entry.stopLoading();
        } else {
            offerSearchHelper.requestOne(place, entry);
        }
        favouritesAdapter.notifyDataSetChanged();
        scrollToFavouriteItem(entry);
    }

    /**
     * Ermöglicht eine Anpassung der Position des gesuchten Elements nach dem Einfügen.
     * @param entry Eintrag, zu dessen Element gescrollt werden soll
     */
    protected void scrollToOfferItem(OfferEntry entry) {
        // Subclasses may override this. By default the recycler jumps to the entry's current
        // adapter position, which after sorting need not be the top.
        shoppingRecycler.scrollToPosition(shoppingAdapter.getPosition(entry));
    }

    /**
     * Ermöglicht eine Anpassung der Position des gesuchten Elements nach dem Einfügen.
     * @param entry Eintrag, zu dessen Element gescrollt werden soll
     */
    protected void scrollToFavouriteItem(ShoppingListEntry entry) {
        favouritesRecycler.scrollToPosition(favouritesAdapter.getPosition(entry));
    }

    /**
     * Löscht alle Elemente einer Liste.
     * @param type Liste auf die das Löschen angewendet werden soll
     */
    private void clearTab(int type) {
        // Only the favourites are persisted at once; the cleared shopping list reaches the store
        // on the next onPause.
        if (type == 0) {
            shoppingAdapter.clear();
        } else {
            favouritesAdapter.clear();
            persistFavourites();
        }
    }

    /**
     * Löscht heruntergeladene / eigene / abgelaufene Angebote.
     * @param markExpired Legt fest, ob nur abgelaufen Angebote gelöscht werden sollen
     * @param addHistory Soll die Historie ergänzt werden
     * @param deleteOwn Legt fest, ob Angebote gelöscht werden sollen, die eigene Einträge sind
     */
    private void removeEntries(boolean markExpired, boolean addHistory, boolean deleteOwn) {
        // With markExpired true, addHistory true and deleteOwn false, each expired entry that is
        // not an OWN_ENTRY is passed to updateSparBilanz and then removed. With markExpired false,
        // every non-own entry is removed.
        for (int i = 0; i < shoppingAdapter.getItemCount(); i++) {
            OfferEntry entry = shoppingAdapter.getItem(i);
            if (!markExpired || entry.isExpired()) {
                if (deleteOwn || !entry.getKind().equals(OfferEntry.EntryKind.OWN_ENTRY)) {
                    if (addHistory && !deleteOwn) {
                        ShoppingListStore.getInstance().updateSparBilanz(entry);
                    }
                    shoppingAdapter.removeItem(entry, addHistory);
                    // The index steps back after each removal, so the entry that moves into this
                    // position is not skipped.
                    i--;
                }
            }
        }
    }

    /**
     * Berechnet die Anzahl der abgehakten Elemente die gelöscht werden können.
     * @param type Liste für die die Anzahl ermittelt werden soll
     * @return Anzahl der Elemente die gelöscht werden können
     */
    private int countCheckedEntries(int type) {
        // Counts the expired entries of the shopping list; for any other type the result is 0.
        int result = 0;
        if (type == 0) {
            for (int i = 0; i < shoppingAdapter.getItemCount(); i++) {
                if (shoppingAdapter.getItem(i).isExpired()) {
                    result++;
                }
            }
        }

        return result;
    }

    /**
     * Wird aufgerufen um die Eingabe in der Liste mit einem zugehörigen Index zu verarbeiten.
     * @param inputIndex Index des Eingabefeldes und der zugehörigen Liste
     */
    private void submitInput(int inputIndex) {

        // The text is trimmed and upper-cased with German rules, so "  milch " is added as
        // "MILCH". Whitespace-only input is ignored and leaves the field as it is. After adding,
        // the field is cleared and the page's empty hint hidden.
        String entryText = inputViews[inputIndex].getSearchText().getText().toString().trim();
        if (!entryText.equals("")) {
            addEntry(entryText.toUpperCase(Locale.GERMAN), inputIndex);
            inputViews[inputIndex].getSearchText().setText("");
            emptyViews[inputIndex].setVisibility(View.GONE);
        }
    }

    /**
     * Initialisiert die Inhalte des OptionsMenus.
     * @param menu             the options menu in which you place your items.
     * @param menuInflater     a MenuInflater for inflating menu resources from XML.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // optionsMenu must be stored before updateMenuVisibility runs, since that method reads it.
        optionsMenu = menu;
        menuInflater.inflate(R.menu.actionbar_overflowmenu_shoppinglist, menu);
        int tab = currentTab;
        // An "elTab" argument picks the start tab: its string is parsed as an int, so "1" opens
        // favourites. The argument is then removed, so later menu rebuilds keep the current tab,
        // and the activity is told the arguments were used. A non-numeric value makes parseInt
        // throw NumberFormatException.
        if (getArguments() != null && getArguments().containsKey("elTab")) {
            String elTab = getArguments().getString("elTab");
            tab = elTab != null ?  Integer.parseInt(elTab) : tab;
            getArguments().remove("elTab");
            ((ActivityHelper) activity).onArgumentsConsumed();
        }

        viewPager.setCurrentItem(tab);

        updateMenuVisibility();

        // In tutorial mode the menu items are shown as actions.
        if (hasTutorialArg()) {
            showMenuItemsAsAction();
        }
    }

    /**
     * Wird das Bearbeiten eines MenuItems auswählt lässt dieses die zugehörige Funktion durchführen.
     * @param item MenuItem das bearbeitet werden soll
     * @return return false to allow normal menu processing to proceed, true to consume it here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Only the remove item is handled here; any other item goes to the base class, whose
        // result is returned.
        if (item.getItemId() == R.id.menu_shopping_remove) {
            if (currentTab == 0) {
                // If any entry is expired, both answers remove only expired entries; otherwise
                // they remove all entries except own ones. The accept answer also records history
                // and passes entries to updateSparBilanz, while the deny answer removes them
                // without history.
                final boolean onlyOld = countCheckedEntries(currentTab) > 0;
                QuestionDialog2.QuestionListener listener = new QuestionDialog2.QuestionListener() {
                    @Override
                    public void onAccept() {
                        removeEntries(onlyOld, true, false);
                        DialogManager.dismissCurrent();
                    }

                    @Override
                    public void onDeny() {
                        removeEntries(onlyOld, false, false);
                        DialogManager.dismissCurrent();
                    }
                };
                DialogManager.showProductDialog(R.string.dialog_shoppinglist_remove_all_entry_title, onlyOld ?
                        R.string.dialog_shoppinglist_remove_old_entry_question : R.string.dialog_shoppinglist_remove_all_entry_question,
                        R.string.dialog_shoppinglist_remove_all_entry_bought, R.string.dialog_shoppinglist_remove_all_entry_not_bought, listener);
            } else {
                // On favourites, confirming clears the whole list; denying only closes the dialog.
                QuestionDialog.QuestionDialogListener listener = new QuestionDialog.QuestionDialogListener() {
                    @Override
                    public void onAccept() {
                        clearTab(currentTab);
                        DialogManager.dismissCurrent();
                    }

                    @Override
                    public void onDeny() {
                        DialogManager.dismissCurrent();
                    }
                };
                DialogManager.showQuestionDialog(R.string.dialog_shoppinglist_remove_all_favourite_title,
                        R.string.dialog_shoppinglist_remove_all_favourite_question, R.string.dialog_yes,
                        R.string.dialog_shoppinglist_remove_all_favourite_cancel, listener);
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Prüft ob ein Info-Text eingeblendet werden soll.
     */
    public void updateFavouritesHint() {
        // The favourites empty hint is visible exactly when the adapter has no entries.
        if (!favouritesAdapter.isEmpty()) {
            emptyViews[1].setVisibility(View.GONE);
        } else {
            emptyViews[1].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blendet die Hinweise für eine leere oder nur aus eigenen Einträgen bestehende Einkaufsliste ein oder aus.
     */
    public void updateShoppingListHints() {
        // The hint stays visible only if every entry is an OWN_ENTRY, and the first entry of
        // another kind hides it. Two own entries show the hint, while one own entry plus one offer
        // hides it.
        if (!shoppingAdapter.isEmpty()) {
            noDataInfo.setVisibility(View.VISIBLE);
            for (int i = 0; i < shoppingAdapter.getItemCount(); i++) {
                if(!shoppingAdapter.getItem(i).getKind().equals(OfferEntry.EntryKind.OWN_ENTRY)){
                    noDataInfo.setVisibility(View.GONE);
                    break;
                }
            }

            emptyViews[0].setVisibility(View.GONE);
        } else {
            emptyViews[0].setVisibility(View.VISIBLE);
            noDataInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Initialisiert die Darstellung der Favoritenliste.
     * @return Fertige View für die Favoritenliste
     */
    private View createFavouritesPage() {
        View result = activity.getLayoutInflater().inflate(R.layout.favorits_swipe, viewPager, false);
        ((RelativeLayout) result.findViewById(R.id.textbox_include)).setVisibility(View.VISIBLE);
        favouritesAdapter = createFavouritesAdapter();
        favouritesRecycler = (RecyclerView) result.findViewById(R.id.favorits_list);
        favouritesRecycler.setHasFixedSize(true);
        favouritesRecycler.setLayoutManager(new LinearLayoutManager(activity));
        favouritesRecycler.setAdapter(favouritesAdapter);
        // The SearchBar is bound to this page's views and reports through a listener for index 1,
        // so its input lands in the favourites.
        inputViews[1] = new SearchBar(result, activity, new SpannableString(
                getString(R.string.fragment_shoppinglist_ownnote_hint)), getString(R.string.activity_shoppinglist_ownnote_microphonetext),
                createInputListener(1), true, false);
        // The favourites empty hint starts hidden, unlike the shopping page's, and
        // updateFavouritesHint decides later.
        emptyViews[1] = (LinearLayout) result.findViewById(R.id.favorits_no_data);
        emptyViews[1].setVisibility(View.GONE);

        return result;
    }

    /**
     * Initialisiert die Darstellung der Einkaufsliste.
     * @return Fertige View für die Einkaufsliste
     */
    private View createShoppingPage() {
        View result = activity.getLayoutInflater().inflate(R.layout.shopping_list_swipe, viewPager, false);
        // The opener is configured with openOfferOrDialog(true) before the adapter receives it.
        OfferOpener offerOpener = new OfferOpener();
        offerOpener.openOfferOrDialog(true);
        shoppingAdapter = createShoppingAdapter(offerOpener);
        shoppingRecycler = (RecyclerView) result.findViewById(R.id.shopping_list);
        shoppingRecycler.setHasFixedSize(true);
        shoppingRecycler.setLayoutManager(new LinearLayoutManager(activity));
        // The layout at shoppinglist_no_data_top holds the own-entries hint, whose title and text
        // are set to the no_data_2 strings below.
        ViewGroup includedLayout = (ViewGroup) result.findViewById(R.id.shoppinglist_no_data_top);
        shoppingRecycler.setAdapter(shoppingAdapter);
        emptyViews[0] = (ViewGroup) result.findViewById(R.id.shoppinglist_no_data);
        // The shopping empty hint starts visible and is hidden by submitInput or
        // updateShoppingListHints.
        emptyViews[0].setVisibility(View.VISIBLE);
        noDataInfo = (LinearLayout) includedLayout.findViewById(R.id.information_display_item_linear_central);
        ((TextView) noDataInfo.findViewById(R.id.information_display_item_text_title)).setText(getResources().getString
                (R.string.activity_shoppinglist_no_data_2_title));
        ((TextView) noDataInfo.findViewById(R.id.information_display_item_text_article)).setText(getResources().getString
                (R.string.activity_shoppinglist_no_data_2));
        inputViews[0] = new SearchBar(result, activity, new SpannableString(
                getString(R.string.activity_shoppinglist_ownnote_shop_hint)), getString(R.string.activity_shoppinglist_ownnote_microphonetext),
                createInputListener(0), true, false);

        return result;
    }

    /**
     * Erzeugt einen SearchListener als Callback für die Inputfelder.
     * @param inputIndex Interner Index des Inputfeldes das bearbeitet wird
     * @return SearchListener Instanz
     */
    private SearchBar.SearchListener createInputListener(final int inputIndex) {
        // Submit, search click and suggestion all go through handleInput, which only checks that
        // the given string is non-empty. submitInput then reads the text from the input field
        // itself, not the passed string.
        return new SearchBar.SearchListener() {
            @Override
            public void onSearchSubmitted(String query) {
                handleInput(query);
            }

            @Override
            public void onSearchClicked(String query) {
                handleInput(query);
                // A search click also hides the keyboard after the input is handled.
                ActivityHelper.hideKeyboard(activity);
            }

            private void handleInput(String query) {
                if (!query.isEmpty()) {
                    submitInput(inputIndex);
                }
            }

            @Override
            public void onSuggestionSelected(String suggestion) {
                handleInput(suggestion);
            }

            @Override
            public void onVoiceResult(String result) {
                // Voice results are added directly, without the empty check or trimming done by
                // submitInput, and the field is cleared afterwards.
                addEntry(result.toUpperCase(Locale.GERMAN), inputIndex);
                inputViews[inputIndex].getSearchText().setText("");
                skipSync = true;
            }
        };
    }

    /**
     * Wird aufgerufen wenn eine Abfrage der Platzhalterangebote für die Favoritenliste erfolgreich war.
     * @param offerCheckResponse Antwort
     * @param fromCache    Gibt an ob die Daten aus dem Cache stammen
     */
    @Override
    public void onSuccess(OfferAvailability offerCheckResponse, boolean fromCache) {
        // The response pairs each checked favourite with one availability flag by index, so with
        // three items and three flags, item i gets flag i. If the two sizes differ, nothing is
        // applied and only an error is logged.
        List<ShoppingListEntry> checkedItems = offerCheckResponse.getShoppingListItems();
        if (checkedItems.size() != offerCheckResponse.getHaveOffers().size()) {
            AppLog.error(this, "CheckList Size != HasOffersList Size");
        } else {
            for (int i = 0; i < checkedItems.size(); i++) {
                checkedItems.get(i).applySearchResult(offerCheckResponse.getHaveOffer(i));
            }
            favouritesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Wird aufgerufen wenn die Abfrage der Platzhalterangebote für die Favoritenliste fehlgeschlagen ist.
     */
    @Override
    public void onFailure(String errorMessage, boolean fromCache) {
        // Every entry in the favourites list held by FavouritesRequest leaves its loading state,
        // so none keeps loading after a failed request.
        List<ShoppingListEntry> loadingItems = FavouritesRequest.getFavourites();
        for (int i = 0; i < loadingItems.size(); i++) {
            loadingItems.get(i).stopLoading();
        }
        favouritesAdapter.refreshItems();
    }

    /**
     * Formatiert den Gesamtpreis eines Eintrags als Währungsbetrag.
     * @param entry Als Angebot dargestellter Eintrag
     * @return Formatierter Preis
     */
    protected String formatPrice(OfferEntry entry) {
        // The value that AppUtils.parsePrice reads from the entry's URL field is multiplied by the
        // rank and formatted as German euros. A parsed 1.99 with rank 3 gives "5,97 €".
        NumberFormat result = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        return result.format(
                AppUtils.parsePrice(entry.getUrl()).multiply(new BigDecimal(entry.getRank())));
    }

    /** Befüllt die Listen neu aus dem ShoppingListStore. */
    protected void reloadLists() {
        // The counter grows only on OFFER entries. The OFFER entry that pushes it past offerLimit
        // is removed from the stored list, and the counter is set back, so other kinds are always
        // kept. With a limit of 2, the sequence offer, offer, own entry, offer keeps the first
        // three and drops the last offer.
        int offerCount = 0;
        List<OfferEntry> offers = ShoppingListStore.getInstance().getShoppingList();
        boolean modified = false;

        for (Iterator<OfferEntry> iter = offers.iterator(); iter.hasNext(); ) {
            OfferEntry offer = iter.next();

            if (offer.getKind().equals(OfferEntry.EntryKind.OFFER)) {
                offerCount++;
            }

            if (offerCount > ShoppingListStore.offerLimit) {
                iter.remove();
                modified = true;
                offerCount--;
            } else {
                shoppingAdapter.addItem(offer);
            }
        }

        // The store is marked as changed only when entries were dropped.
        if (modified) {
            ShoppingListStore.getInstance().markChanged();
        }

        AppLog.info(this, "Anzahl Angebote auf EL: " + offerCount);
        // The list is sorted once after all additions and then redrawn.
        shoppingAdapter.sortEntries();
        shoppingAdapter.notifyDataSetChanged();

        // The position is read once. Without coordinates no favourite is searched, and all
        // favourites leave the loading state.
        GeoPlace place = AppUtils.getLocation();
        boolean hasPosition = !GeoPlace.isMissingCoordinates(place);
        List<ShoppingListEntry> searchTerms = new ArrayList<>();
        List<ShoppingListEntry> favourites = ShoppingListStore.getInstance().getFavouriteList();
        int favouriteCount = 0;
        modified = false;

        // Favourites get the same cap, counted with isFavourite against favouriteLimit. Kept
        // FAVOURITE and UNKNOWN entries become search terms and show their loading state when a
        // position is known.
        for (Iterator<ShoppingListEntry> iter = favourites.iterator(); iter.hasNext(); ) {
            ShoppingListEntry favourite = iter.next();

            if (favourite.isFavourite()) {
                favouriteCount++;
            }

            if (favouriteCount > ShoppingListStore.favouriteLimit) {
                iter.remove();
                modified = true;
                favouriteCount--;
            } else {
                favouritesAdapter.addItem(favourite);

                if (hasPosition && (favourite.getType().equals(ShoppingListEntry.EntryType.FAVOURITE) ||
                        favourite.getType().equals(ShoppingListEntry.EntryType.UNKNOWN))) {

                    searchTerms.add(favourite);
                    favourite.startLoading();
                } else {
                    favourite.stopLoading();
                }
            }
        }

        if (modified) {
            ShoppingListStore.getInstance().markChanged();
        }

        AppLog.info(this, "Anzahl Favoriten auf FL: " + favouriteCount);
        favouritesAdapter.notifyDataSetChanged();

        // The details check runs only while offerDetailsPending is set, which is on the first
        // reloadLists after onCreateView, or later if nothing was sent yet.
        if (offerDetailsPending)
        {
            updateOfferDetails();
        } else {
            AppLog.info(this, "updateOfferDetails: soll nicht aktualisieren");
        }

        // Clearing reloadPending lets later resumes reload the lists again.
        reloadPending = false;

        // One request covers all collected search terms, and its result arrives in onSuccess or
        // onFailure.
        if (hasPosition) {
            offerSearchHelper.request(place, searchTerms);
        }
        // Hook for subclasses, called last after both lists are filled and the requests are sent.
        refreshIncompleteEntries();
    }

    /** Wird nach dem Neuladen der Listen aufgerufen, um unvollständige Einträge zu ergänzen. */
    protected void refreshIncompleteEntries() {
    }

    /** Startet die Synchronisation der Daten vom SharedList. */
    public void startDataSync() {
        // Without SharedList sync enabled, the overlay is simply closed.
        if (AppUtils.isSlSyncChecked()) {
            loadingOverlay.showState(LoadingStateView.LoadingState.LOADING);
            Log.d("DataSync", "shoppinglistmemory.getinstance().getactivity() instanceof MainActivity: " +
                    (ShoppingListStore.getInstance().getActivity() instanceof ActivityHelper));
            // The store keeps an activity for the sync. It is replaced by this fragment's activity
            // unless it already holds an ActivityHelper, and it is cleared again after startSync
            // has been called.
            if (ShoppingListStore.getInstance().getActivity() == null || !(ShoppingListStore.getInstance().getActivity()
                    instanceof ActivityHelper)) {
                ShoppingListStore.getInstance().setActivity(getActivity());
            }
            // The flags are loaded before startSync, so the callbacks and the code below read the
            // stored "slSync" value.
            syncPreferences.load(getActivity());
            ShoppingListStore.getInstance().startSync(null, new ReadyCallback() {
                @Override
                public void onReady() {
                    // loadFromCloud is called in every case. With slSync 1 (cloud mode, not own
                    // data), the lists are reloaded only by the runnable passed to loadFromCloud.
                    // With 0, 2 or 3, they are reloaded right away.
                    int cloudSync = syncPreferences.get("slSync", Integer.class, 0);
                    boolean enableCloudMode = (cloudSync & 0x01) != 0;
                    boolean loadOwnData = (cloudSync & 0x02) != 0;
                    Runnable afterRemoteChecked = null;
                    if (enableCloudMode && !loadOwnData) {
                        afterRemoteChecked = new Runnable() {
                            @Override
                            public void run() {
                                reloadLists();
                            }
                        };
                    }
                    ShoppingListStore.getInstance().loadFromCloud(enableCloudMode, loadOwnData, afterRemoteChecked);
                    if (!enableCloudMode || loadOwnData) {
                        reloadLists();
                    }

                    // Ends the running sync and closes the overlay once the lists are loaded or
                    // their loading is scheduled.
                    syncRunning = false;
                    loadingOverlay.showState(LoadingStateView.LoadingState.FINISHED);
                }
            }, new DoneCallback() {
                @Override
                public void onDone() {
                    // When the sync is done, the store's recorded changes are cleared.
                    ShoppingListStore.getInstance().clearChanges();
                }
            }, new ErrorCallback() {
                @Override
                public void onError(Exception exception) {
                    Log.d("DataSync", "onError bei DataSync");
                    // Authorization failures turn sync off, clear the account and delete the
                    // stored flags; any other error saves the local changes instead.
                    if (exception instanceof com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException ||
                            exception instanceof SecurityException) {
                        Log.d("DataSync", "UserRecoverableAuthIOException");
                        AppUtils.setSlSyncChecked(false);
                        AppUtils.clearGoogleAccount();
                        syncPreferences.delete();
                    } else {
                        ShoppingListStore slMemory = ShoppingListStore.getInstance();
                        slMemory.saveChanges();
                    }

                    // The lists are reloaded only while a sync is still marked running.
                    // runOnUiThread is used because this reload touches the adapters and the
                    // overlay.
                    if (syncRunning) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                reloadLists();
                                syncRunning = false;
                                loadingOverlay.showState(LoadingStateView.LoadingState.FINISHED);
                            }
                        });
                    }
                }
            });
            ShoppingListStore.getInstance().clearActivity();
            // The flags are read again after startSync. With own data the overlay is closed at
            // once. Otherwise reloadPending stops onResume() from loading the lists before the sync has
            // delivered them.
            int cloudSync = syncPreferences.get("slSync", Integer.class, 0);
            boolean loadOwnData = (cloudSync & 0x02) != 0;

            if (loadOwnData) {
                loadingOverlay.showState(LoadingStateView.LoadingState.FINISHED);
                Log.d("DataSync", "benutze eigene daten");
            } else {
                syncRunning = true;
                ShoppingListStore memory = ShoppingListStore.getInstance();
                // The store is disconnected from the cloud before the lists wait for the sync to
                // deliver them.
                memory.disconnectCloud();
                reloadPending = true;
            }
        } else {
            loadingOverlay.showState(LoadingStateView.LoadingState.FINISHED);
        }
    }

    /** Überträgt die lokalen Änderungen auf den Server des SharedList. */
    public void applySyncFlags() {
        // Saves the store to Google Drive with the cloud-mode bit. After a cloud-mode save the
        // "slSync" entry is removed, so later reads fall back to 0. With slSync 3, it calls
        // saveToGoogleDrive(true) and removes the entry; with slSync 2, it calls
        // saveToGoogleDrive(false) and keeps the entry.
        if (AppUtils.isSlSyncChecked()) {
            int cloudSync = syncPreferences.get("slSync", Integer.class, 0);
            boolean enableCloudMode = (cloudSync & 0x01) != 0;
            ShoppingListStore memory = ShoppingListStore.getInstance();
            memory.saveToGoogleDrive(enableCloudMode);

            if (enableCloudMode) {
                syncPreferences.remove("slSync");
                syncPreferences.save();
            }
        }
    }

    /** Fordert das Neuladen der Listen beim nächsten Fortsetzen an. */
    public void requestReload() {
        reloadRequested = true;
    }

    /** Aktualisiert die Angebotsdetails in der Angebotsliste. */
    private void updateOfferDetails() {
        AppLog.debug(this, "updateOfferDetails: " + offerDetailsPending);
        // When both adapters are empty there is nothing to check, and offerDetailsPending stays
        // set.
        if (shoppingAdapter.isEmpty() && favouritesAdapter.isEmpty()) {
            AppLog.info(this, "updateOfferDetails: " + "listen leer");
            return;
        }

        // The store builds name lists from both adapters. Only the lists at index 1 and 2 decide
        // whether a request is sent, so content at index 0 alone does not trigger one.
        List<List<String>> listRids = ShoppingListStore.getInstance().getOfferAndFavouriteNames(shoppingAdapter, favouritesAdapter);

        if (!listRids.get(1).isEmpty() || !listRids.get(2).isEmpty()) {
            offerDetailsUpdater.requestCheckData(listRids);
            // Cleared only after sending, so when no request goes out, the next reloadLists tries
            // again.
            offerDetailsPending = false;
            AppLog.info(this, "updateOfferDetails: " + "bin am aktualisieren");
        } else {
            AppLog.info(this, "updateOfferDetails: " + "listen leer (nur notizen und eigene Suchbegriffe)");
        }
    }

    /**
     * Fordert bei Request-Code 17 das Neuladen der Listen an.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 17 is handled; other codes only reach the base class.
        switch (requestCode) {
            case 17: {
                requestReload();
                break;
            }
        }
    }

    /**
     * Wird vom ViewPager durch das Erscheinen einer neuen Seite aufgerufen.
     * @param position Position der neuen Seite
     */
    protected void onTabSelected(int position) {

        // The two branches mirror each other: the active tab gets the primary colour as background
        // with white text, the other tab the reverse, and the title and menu follow. Positions
        // other than 0 and 1 change nothing.
        if (position == 1) {
            currentTab = 1;
            String newTitle = getString(R.string.activity_shoppinglist_title_bar_your_favorit);
            activity.setTitle(newTitle);
            favouritesTab.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_color));
            shoppingTab.setBackgroundColor(Color.WHITE);
            favouritesTab.setTextColor(Color.WHITE);
            shoppingTab.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_color));
            updateMenuVisibility();
        } else if (position == 0) {
            currentTab = 0;
            String newTitle = getString(R.string.activity_shoppinglist_title_bar_your_list);
            activity.setTitle(newTitle);
            shoppingTab.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_color));
            favouritesTab.setBackgroundColor(Color.WHITE);
            shoppingTab.setTextColor(Color.WHITE);
            favouritesTab.setTextColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.primary_color));
            updateMenuVisibility();
        }
    }

    /**
     * Passt die Sichtbarkeit der Schalter im Overflow-Menu an.
     */
    private void updateMenuVisibility() {
        // Share and Sparbilanz show only on the shopping tab, and add-favourite only on the
        // favourites tab. optionsMenu must already have been set by onCreateOptionsMenu.
        optionsMenu.findItem(R.id.menu_shopping_share).setVisible(currentTab == 0);
        optionsMenu.findItem(R.id.menu_shopping_add_favourite).setVisible(currentTab == 1);
        optionsMenu.findItem(R.id.menu_sparbilanz).setVisible(currentTab == 0);
    }

    /**
     * Initialisiert den FavoritenAdapter.
     * @return Instanz des FavoritenAdapters
     */
    private ShoppingListAdapter createFavouritesAdapter() {
        return new ShoppingListAdapter(this);
    }

    /**
     * Initialisiert den ShoppingAdapter.
     * @return Instanz des ShoppingAdapters
     */
    private ShoppingListAdapter2 createShoppingAdapter(OfferOpener offerOpener) {
        // The adapter receives this fragment and the opener configured in createShoppingPage.
        return new ShoppingListAdapter2(this, offerOpener);
    }

    /**
     * Liefert die RecyclerView für die Favoritenliste.
     * @return Instanz der RecyclerView für die Favoritenliste
     */
    protected RecyclerView getFavouritesRecycler() {
        return favouritesRecycler;
    }
}
