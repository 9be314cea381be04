/*
 * Runs the offer screens end to end under Robolectric against the StubServer backend: search tab,
 * search input, search results, offer detail, market link and rankings. setUp grants location
 * permissions, registers the BillingService binder, sets a location and stores the terms-of-use
 * cache before MainActivity is built and resumed. Helpers poll with TestHost.await, look for the
 * wanted fragment inside nested child fragments, force a layout so RecyclerView rows exist, and
 * gather the latest dialog's texts. Each test checks both what the screens show and the forms the
 * server recorded.
 */
package selrilix.android.sparpionierpro.offer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selrilix.android.TestHost.await;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.OfferDetail;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.imagedownload.BillingService;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.main.MainActivity;
import selrilix.android.sparpionierpro.market.MarketDetailFragment;
import stubserver.StubServer;

/** The offer jobs, each run from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OfferJobsTest {

    private StubServer server;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        server = TestHost.backend(app);
        // Granted up front so location permission checks pass without a runtime prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        BillingService billing = Robolectric.buildService(BillingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BillingService.class), billing.onBind(null));
        // The latitude given here is what the cloud request is expected to send as "51.5413".
        AppUtils.setLocation(new GeoPlace("Göttingen", 51.5413, 9.9158));
        // what the accepted startup left behind
        ContextCache terms = new ContextCache("TermOfUseAcceptance");
        // Loaded before the puts, then saved, so the values sit in the app's storage when
        // MainActivity starts.
        terms.load(app);
        terms.put("termsofuse_title", "Nutzungsbedingungen");
        terms.put("termsofuse", "<p>Nutzungsbedingungen</p>");
        terms.save();
        // setup() takes the activity through create, start and resume.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
    }

    @After
    public void tearDown() {
        // Dialogs are dismissed before the manager is detached from the activity.
        DialogManager.dismissAllDialogs();
        try {
            DialogManager.detach();
        } catch (RuntimeException notAttached) {
            // the last activity of the test was paused already
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    /** The page shown, looking into a loading page for the result it shows. */
    @SuppressWarnings("unchecked")
    private <T extends Fragment> T page(Class<T> type) {
        // The current fragment is re-read on every poll because navigation replaces it. find
        // yields null until a matching page has its view.
        return await(() -> find(main.getCurrentFragment(), type));
    }

    private static <T extends Fragment> T find(Fragment f, Class<T> type) {
        if (f == null) return null;
        // A fragment matches only once its view exists, so a page still being created is not
        // returned.
        if (type.isInstance(f) && f.getView() != null) return type.cast(f);
        // Fragments not added are skipped before their child fragment manager is touched.
        if (!f.isAdded()) return null;
        // Depth-first: the first match among children, in manager order, wins.
        for (Fragment child : f.getChildFragmentManager().getFragments()) {
            T t = find(child, type);
            if (t != null) return t;
        }
        return null;
    }

    private static void layout(Activity a) {
        View root = a.getWindow().getDecorView();
        // Measures and lays out the whole window at 480×4000 px. The RecyclerView then binds view
        // holders for as many rows as fit in that height.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
    }

    /** Texts of the rows of a list once it has at least one. */
    private static List<String> rows(Activity a, View root, int listId, int textId) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        // Waits until the adapter has at least one item, then lays out so the child views exist.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        layout(a);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A textId of 0 means the row itself is the TextView, as in the autocomplete list.
            TextView t = (TextView) (textId == 0 ? row : row.findViewById(textId));
            // Missing or hidden text views are skipped, so the result can be shorter than the row
            // count.
            if (t != null && t.getVisibility() == View.VISIBLE) texts.add(t.getText().toString());
        }
        return texts;
    }

    private static void clickRow(Activity a, View root, int listId, int position) {
        RecyclerView list = (RecyclerView) root.findViewById(listId);
        layout(a);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, which
        // is why layout runs first.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static String dialogText() {
        // Waits for a dialog that is still showing, because the latest dialog may already be
        // dismissed.
        Dialog d = await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Every TextView's text is appended depth-first, one per line, so contains() finds any
        // text in the dialog.
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }

    /** What the search input hands back to the search tab. */
    private void submitSearch(OfferSearchFragment tab, String term) {
        // Calls onActivityResult directly with the request code the tab starts SearchInputActivity
        // with and the extras the input returns.
        tab.onActivityResult(7463, Activity.RESULT_OK, new Intent().putExtra("SearchResult", term).putExtra("whereFrom", ListingType.TypeIn));
    }

    private List<Map<String, List<String>>> requests(String endpoint) {
        return server.received(endpoint);
    }

    private static String param(Map<String, List<String>> form, String key) {
        // Null when the key was not sent, otherwise its first value.
        return form.get(key) == null ? null : form.get(key).get(0);
    }

    // ---- jobs ----------------------------------------------------------------------------

    @Test
    public void searchTab_showsTitleCloudAndHistoryAndOpensTheInput() {
        OfferSearchFragment tab = page(OfferSearchFragment.class);
        String title = ((TextView) tab.getView().findViewById(R.id.bigTitleText)).getText().toString();
        // Any entry of the title array is accepted.
        assertTrue(Arrays.asList(main.getResources().getStringArray(R.array.activity_searchbox_title)).contains(title));
        await(() -> !requests("getCloudEntries_5qwer.php").isEmpty());
        assertEquals("51.5413", param(requests("getCloudEntries_5qwer.php").get(0), "latitude"));

        tab.getView().findViewById(R.id.offersearch_input).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SearchInputActivity.class.getName(), started.intent.getComponent().getClassName());
        // The support library packs the fragment's index into the upper 16 bits of a request code
        // started from a fragment, so only the low 16 bits are compared.
        assertEquals(7463, started.requestCode & 0xffff);

        submitSearch(tab, "X");
        // A one-letter term is refused with the no-brand dialog.
        assertTrue(dialogText().contains(main.getString(R.string.dialog_nobrandgiven)));
        submitSearch(tab, "ORANGENSAFT");
        // Waiting for the result page shows the accepted term led to a search.
        page(selrilix.android.sparpionierbase.offer.OfferSearchResultFragment.class);
        // Newest first, and the refused term "X" was never stored.
        assertEquals("ORANGENSAFT", OfferSearchFragment.loadHistory().get(0));
        assertFalse(OfferSearchFragment.loadHistory().contains("X"));
    }

    @Test
    public void searchTab_keepsTheHistoryOfAnEarlierRun() throws Exception {
        ContextCache earlierRun = new ContextCache("searchHistory");
        earlierRun.load(main);
        earlierRun.put("history", Arrays.asList("KAFFEE"));
        earlierRun.save();
        // a new process: its history cache has not been read yet
        java.lang.reflect.Field history = selrilix.android.sparpionierbase.offer.OfferSearchFragment.class.getDeclaredField("SearchHistory");
        history.setAccessible(true);
        // A fresh, unread cache in the static field makes the search read the saved history from
        // storage. The new term is then put in front of "KAFFEE".
        history.set(null, new ContextCache("searchHistory"));

        submitSearch(page(OfferSearchFragment.class), "ORANGENSAFT");
        page(selrilix.android.sparpionierbase.offer.OfferSearchResultFragment.class);
        assertEquals(Arrays.asList("ORANGENSAFT", "KAFFEE"), OfferSearchFragment.loadHistory());
    }

    @Test
    public void searchInput_autocompletesAndReturnsTheUpperCasedTerm() {
        // Paused first, as it would be while the input activity is in front.
        mainController.pause();
        ActivityController<SearchInputActivity> c = Robolectric.buildActivity(SearchInputActivity.class,
                new Intent(main, SearchInputActivity.class).putExtra("Title", "Suche")).setup();
        SearchInputActivity input = c.get();
        ((TextView) input.findViewById(R.id.autocomplete_text)).setText("saft");
        List<String> suggestions = rows(input, input.getWindow().getDecorView(), R.id.search_list, 0);
        // The autocomplete request sends the text exactly as typed, in lower case.
        assertEquals("saft", param(requests("requestAutoCompleteOffer_2hufre.php").get(0), "query"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        clickRow(input, input.getWindow().getDecorView(), R.id.search_list, 0);
        assertTrue(input.isFinishing());
        Intent result = shadowOf(input).getResultIntent();
        // The returned term is the clicked suggestion upper-cased with the German locale, for
        // example "Saft" becomes "SAFT".
        assertEquals(suggestions.get(0).toUpperCase(java.util.Locale.GERMANY), result.getStringExtra("SearchResult"));
        assertEquals(ListingType.TypeIn, result.getSerializableExtra("whereFrom"));
    }

    @Test
    public void searchInput_searchKeyRunsTheTypedTerm() {
        OfferSearchFragment tab = page(OfferSearchFragment.class);
        tab.getView().findViewById(R.id.offersearch_input).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        mainController.pause();
        // Built from the intent the tab actually started, so extras set by the tab reach the
        // input.
        ActivityController<SearchInputActivity> c = Robolectric.buildActivity(SearchInputActivity.class, started.intent).setup();
        TextView field = (TextView) c.get().findViewById(R.id.autocomplete_text);
        field.setText("Apfelsaft");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(c.get().isFinishing());
        c.pause();
        mainController.resume();
        // The input's result code and intent are handed back to MainActivity as the system would
        // after it finishes.
        shadowOf(main).receiveResult(started.intent, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
        BaseFragment list = page(selrilix.android.sparpionierbase.offer.OfferSearchResultFragment.class);
        assertTrue(rows(main, list.getView(), R.id.searchResultList, R.id.productText1).get(0).startsWith("Apfelsaft"));
        // The search is sent upper-cased, although "Apfelsaft" was typed.
        assertEquals("APFELSAFT", param(requests("searchOfferMulti2.php").get(0), "query"));
    }

    @Test
    public void searchInput_multiListCollectsTermsAndReturnsThem() {
        mainController.pause();
        SearchInputActivity input = Robolectric.buildActivity(SearchInputActivity.class,
                new Intent(main, SearchInputActivity.class).putExtra("Enable_Multi", true)).setup().get();
        // In multi mode the first row starts a nested input, and each result it returns is added
        // to the list.
        clickRow(input, input.getWindow().getDecorView(), R.id.search_list, 0);
        ShadowActivity.IntentForResult add = shadowOf(input).getNextStartedActivityForResult();
        // The nested input is started with request code 6729, asserted in full with no mask here.
        assertEquals(6729, add.requestCode);
        shadowOf(input).receiveResult(add.intent, Activity.RESULT_OK, new Intent().putExtra("SearchResult", "MILCH"));
        shadowOf(input).receiveResult(add.intent, Activity.RESULT_OK, new Intent().putExtra("SearchResult", "BUTTER"));
        // Collected terms are shown numbered, so the second one reads "2. BUTTER".
        assertTrue(rows(input, input.getWindow().getDecorView(), R.id.search_list, R.id.item_text).contains("2. BUTTER"));
        input.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        assertTrue(input.isFinishing());
        // The menu action returns all terms as a string array in the order they were added.
        assertEquals(Arrays.asList("MILCH", "BUTTER"), Arrays.asList(shadowOf(input).getResultIntent().getStringArrayExtra("SearchResult")));
    }

    @Test
    public void search_showsThePageTheServerStatusAsksFor() {
        OfferSearchFragment tab = page(OfferSearchFragment.class);
        submitSearch(tab, "ORANGENSAFT");
        BaseFragment first = page(selrilix.android.sparpionierbase.offer.OfferSearchResultFragment.class);
        List<String> orange = rows(main, first.getView(), R.id.searchResultList, R.id.productText1);
        assertEquals("ORANGENSAFT", param(requests("searchOfferMulti2.php").get(0), "query"));

        // Returns to the search tab before each new search.
        main.handleTabSelected(0);
        submitSearch(page(OfferSearchFragment.class), "APFELSAFT");
        // Waits for a results page other than the first one, so the rows read belong to the second
        // search.
        List<String> apple = rows(main, await(() -> find(main.getCurrentFragment(), selrilix.android.sparpionierbase.offer.OfferSearchResultFragment.class) != first
                ? find(main.getCurrentFragment(), selrilix.android.sparpionierbase.offer.OfferSearchResultFragment.class) : null).getView(), R.id.searchResultList, R.id.productText1);
        assertTrue(orange.get(0).startsWith("Orangensaft"));
        assertTrue(apple.get(0).startsWith("Apfelsaft"));
        assertNotEquals(orange, apple);

        main.handleTabSelected(0);
        submitSearch(page(OfferSearchFragment.class), "GETRÄNKE");
        // This term opens an OfferItem page titled with the term instead of a plain results list.
        OfferItem pick = page(OfferItem.class);
        assertEquals("GETRÄNKE", ((TextView) pick.getView().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void search_misspeltTermOpensTheSimilarOffersPage() {
        submitSearch(page(OfferSearchFragment.class), "APFELSFT");
        OfferItem pick = page(OfferItem.class);
        // A misspelt term opens an OfferItem page titled with the similar-offers string.
        assertEquals(main.getString(R.string.activity_offerpick_similarOffers), ((TextView) pick.getView().findViewById(R.id.title)).getText().toString());
        BaseFragment offers = page(selrilix.android.sparpionierbase.offer.OfferSearchResultFragment.class);
        assertTrue(rows(main, offers.getView(), R.id.searchResultList, R.id.productText1).get(0).startsWith("Apfelsaft"));
        // The page of its only tab shows the offers once that tab's search answers.
        Fragment tab = await(() -> pick.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof selrilix.android.sparpionierbase.offer.OfferSearchResultFragment).findFirst().orElse(null));
        assertTrue(rows(main, tab.getView(), R.id.searchResultList, R.id.productText1).get(0).startsWith("Apfelsaft"));
    }

    @Test
    public void offerDetail_addsToTheListWithCountSetsTheHeartAndOpensTheMarket() {
        submitSearch(page(OfferSearchFragment.class), "ORANGENSAFT");
        BaseFragment list = page(selrilix.android.sparpionierbase.offer.OfferSearchResultFragment.class);
        String text = rows(main, list.getView(), R.id.searchResultList, R.id.productText1).get(0);
        clickRow(main, list.getView(), R.id.searchResultList, 0);
        OfferDetailFragment detail = page(OfferDetailFragment.class);
        View v = detail.getView();
        assertEquals(text, ((TextView) v.findViewById(R.id.PD_articeltext_textView)).getText().toString());
        // The detail request names the screen it was opened from as "activity".
        assertEquals("OfferSearchResult", param(requests("getOfferDetail_3nvHin.php").get(0), "activity"));

        v.findViewById(R.id.shoppingListButton).performClick();
        dialogText();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_addoffertosl_add).performClick();
        // The recorded id is stripped of brackets and double quotes, so ["abc"] becomes abc,
        // before it is looked up in the store.
        String offerSecId = param(requests("getOfferDetail_3nvHin.php").get(0), "offersecid").replaceAll("[\\[\\]\"]", "");
        assertTrue(ShoppingListStore.getInstance().containsOffer(offerSecId));

        v.findViewById(R.id.favouriteButton).performClick();
        OfferDetail offer = (OfferDetail) detail.getArguments().getSerializable("offerDetail");
        // The heart adds the offer's ref id to the favourites.
        assertTrue(ShoppingListStore.getInstance().containsFavourite(offer.getRefId()));

        v.findViewById(R.id.moreOfferOrPriceCheckButton).performClick();
        MarketDetailFragment market = page(MarketDetailFragment.class);
        // The market page gets the same market id the detail request sent, stripped the same way.
        assertEquals(param(requests("getOfferDetail_3nvHin.php").get(0), "marketsecid").replaceAll("[\\[\\]\"]", ""),
                market.getArguments().getString("marketSecId"));
    }

    @Test
    public void rankings_topTenAndCategoryByOrder_orGpsDialogWithoutLocation() {
        main.handleTabSelected(1);
        OfferHolder top = page(OfferHolder.class);
        assertFalse(rows(main, top.getView(), R.id.offerRankingListList, R.id.artikeltext).isEmpty());

        main.handleTabSelected(0);
        submitSearch(page(OfferSearchFragment.class), "GETRÄNKE");
        // Tile i is expected to send order orders[i]. null means the first tile's request carries
        // no "order" field.
        String[] orders = {null, "price", "baseprice"};
        int[] tiles = {R.id.PD_top10_offer, R.id.PD_top10_price, R.id.PD_top10_base_price};
        for (int i = 0; i < 3; i++) {
            page(OfferItem.class).getView().findViewById(tiles[i]).performClick();
            OfferHolder ranking = await(() -> main.getCurrentFragment() instanceof OfferHolder && main.getCurrentFragment().getView() != null
                    ? (OfferHolder) main.getCurrentFragment() : null);
            assertFalse(rows(main, ranking.getView(), R.id.offerRankingListList, R.id.artikeltext).isEmpty());
            // The i-th category request belongs to the i-th tile, because each pass sends exactly
            // one.
            Map<String, List<String>> form = requests("getOffersFromCategory_2l37h.php").get(i);
            assertEquals("GETRÄNKE", param(form, "category"));
            assertEquals(orders[i], param(form, "order"));
            // Back returns to the OfferItem page so the next tile can be clicked.
            main.onBackPressed();
        }

        // With no location set, the rankings tab shows the no-place dialog instead of a list.
        AppUtils.setLocation(null);
        main.handleTabSelected(1);
        assertTrue(dialogText().contains(main.getString(R.string.dialog_noplacegiven)));
    }
}
