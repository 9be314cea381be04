/*
 * Robolectric tests of the shopping list tab in MainActivity, on its list page (elTab "0") and its
 * favourites page (elTab "1"), run against the stub server on a tall screen. setUp clears
 * ShoppingListStore's static instance by reflection, so each test fills a new store before open
 * starts the activity on tab 4; close destroys it. Helpers read rows of a RecyclerView by a text
 * view id, answer dialog buttons, type into the search field, and deliver activity results with
 * pause, receiveResult and resume. waitFor polls up to 300 rounds of 50 ms looper time plus a 10
 * ms sleep, then asserts the condition.
 */
package selrilix.android.sparpionierpro.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.ads.OfferBase;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.shoppinglist.OfferEntry;
import selrilix.android.sparpionierbase.shoppinglist.PeriodStats;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.main.MainActivity;
import selrilix.android.sparpionierpro.offer.SearchInputActivity;
import stubserver.StubServer;

/** The shopping list tab (list, favourites, share, import) against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // every row of a list on screen
public class ShoppingListFragmentTest {

    private Application app;
    private StubServer server;
    /**
     * Null when a test never opened the activity, which close checks.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.backend(app);
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5413, 9.9158));
        // Nulling the singleton field means the next getInstance cannot return the previous test's
        // store.
        Field store = ShoppingListStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private void open(String elTab) {
        Intent intent = new Intent(app, MainActivity.class).putExtra("tab", 4).putExtra("elTab", elTab);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * All offers share market m2, Preisfuchs, rating GOOD and the same numbers; only id, text, end
     * date and price vary.
     */
    private static OfferEntry offer(String id, String text, String until, String price) {
        return new OfferEntry(id, "m2", "Preisfuchs", text, "", "", until, price, "", OfferBase.RatingLevel.GOOD, 0.8, 1);
    }

    private RecyclerView list(int id) {
        // Looks inside the current fragment's view, so the page must already be shown.
        return (RecyclerView) activity.getCurrentFragment().getView().findViewById(id);
    }

    /** The first text of every row a list shows, top to bottom. */
    private List<String> rows(int listId, int textId) {
        // Every row must contain textId, else findViewById returns null and this throws
        // NullPointerException.
        RecyclerView list = list(listId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        return texts;
    }

    /**
     * Returns the first row whose text equals the given one; no match fails with that text.
     */
    private View row(int listId, int textId, String text) {
        RecyclerView list = list(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (text.contentEquals(((TextView) list.getChildAt(i).findViewById(textId)).getText())) return list.getChildAt(i);
        throw new AssertionError(text);
    }

    private View row(String text) {
        return row(R.id.shopping_list, R.id.shoppingListText1, text);
    }

    /**
     * Idles first, so a dialog posted by the last click is shown; returns the latest dialog, which
     * may be null.
     */
    private static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void answer(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Another screen answers while this one waits in the background, as Android does it. */
    private void receive(Intent started, int code, Intent result) {
        controller.pause();
        shadowOf(activity).receiveResult(started, code, result);
        controller.resume();
    }

    /**
     * Sets the search field, presses search and idles so the page handles the new entry.
     */
    private void type(View page, String text) {
        ((EditText) page.findViewById(R.id.autocomplete_text)).setText(text);
        page.findViewById(R.id.search_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listTabAddsNotesChangesCountsRemovesAndRefreshesFromTheStandIn() throws Exception {
        ShoppingListStore store = ShoppingListStore.getInstance();
        // Three offers: one the server refreshes, one it no longer knows, and one whose date has
        // passed.
        store.addItem(offer("o112", "BUTTER", "31.12.2099", "1,99 €"));
        store.addItem(offer("o999", "GIBT ES NICHT MEHR", "31.12.2099", "2,00 €"));
        store.addItem(offer("o998", "ABGELAUFEN", "01.01.2020", "1,00 €"));
        open("0");

        // checkShoppingListData refreshes the butter offer and hides the offer the stand-in no longer has
        waitFor(() -> rows(R.id.shopping_list, R.id.shoppingListText1).contains("Deutsche Markenbutter (250 g)"));
        // The refresh must send exactly one checkShoppingListData request.
        assertEquals(1, server.received("checkShoppingListData.php").size());
        // The hint view shows on the offer the server no longer has and stays gone on the
        // refreshed one.
        assertEquals(View.VISIBLE, row("GIBT ES NICHT MEHR").findViewById(R.id.shoppingListHinweis).getVisibility());
        assertEquals(View.GONE, row("Deutsche Markenbutter (250 g)").findViewById(R.id.shoppingListHinweis).getVisibility());

        // an own note, typed, goes in upper case under the offers
        type((View) list(R.id.shopping_list).getParent(), "brot");
        // Index 3 is the first row after the three offers.
        waitFor(() -> rows(R.id.shopping_list, R.id.shoppingListText1).get(3).equals("BROT"));

        // three packs of butter
        row("Deutsche Markenbutter (250 g)").findViewById(R.id.shoppingListPriceLayer).performClick();
        Dialog count = dialog();
        NumberPicker picker = (NumberPicker) count.findViewById(R.id.numberPicker);
        picker.setValue(3);
        // NumberPicker.setValue does not call the change listener, so the test calls it by hand
        // with old value 1 and new value 3.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, 3);
        count.findViewById(R.id.dialog_addoffertosl_add).performClick();
        waitFor(() -> "3x".contentEquals(((TextView) row("Deutsche Markenbutter (250 g)").findViewById(R.id.shoppingListCount)).getText()));
        // 3 × 1,99 € = 5,97 €; the formatter puts a non-breaking space before the euro sign, which
        // is replaced so the plain string compares.
        assertEquals("5,97 €", ((TextView) row("Deutsche Markenbutter (250 g)").findViewById(R.id.shoppingListPrice)).getText().toString().replace('\u00a0', ' '));

        // bought: off the list and into the savings; not bought: only off the list
        row("Deutsche Markenbutter (250 g)").findViewById(R.id.shoppingListClose).performClick();
        answer(R.id.dialogQuestionAccept);
        row("GIBT ES NICHT MEHR").findViewById(R.id.shoppingListClose).performClick();
        answer(R.id.dialogQuestionDeny);
        waitFor(() -> rows(R.id.shopping_list, R.id.shoppingListText1).equals(Arrays.asList("ABGELAUFEN", "BROT")));
        // The count of 3 matches the three packs bought; the denied entry added nothing.
        assertEquals(3, PeriodStats.forPeriod(store.getSparBilanz(), 0).getCount());

        // "remove" takes only the expired offers while there are any, own notes stay
        shadowOf(activity).clickMenuItem(R.id.menu_shopping_remove);
        // Denying here leaves own notes in place, so only the expired offer goes.
        answer(R.id.dialogQuestionDeny);
        waitFor(() -> rows(R.id.shopping_list, R.id.shoppingListText1).equals(Arrays.asList("BROT")));
        // A pause and resume cycle, after which the store still holds only BROT and the savings
        // are unchanged.
        controller.pause().resume();
        assertEquals(1, store.getShoppingList().size());
        assertEquals("BROT", store.getShoppingList().get(0).getText());
        assertEquals(3, PeriodStats.forPeriod(store.getSparBilanz(), 0).getCount());
    }

    private View favourite(String text) {
        return row(R.id.favorits_list, R.id.favoritListText, text);
    }

    /**
     * The text colour tells whether a favourite has offers nearby.
     */
    private int colour(String favourite) {
        return ((TextView) favourite(favourite).findViewById(R.id.favoritListText)).getCurrentTextColor();
    }

    /** Types a word on the favourites tab and picks the first favourite the picker offers for it. */
    private void pickFirstFavourite(View page, String word) throws Exception {
        type(page, word);
        // Waits until the page has started the picker for a result.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FavouritePickerActivity.class.getName(), pick.getComponent().getClassName());
        // Builds the picker from that exact intent, clicks its first item, and hands its result
        // code and intent back through receive.
        FavouritePickerActivity picker = Robolectric.buildActivity(FavouritePickerActivity.class, pick).setup().get();
        shadowOf((ListView) picker.findViewById(R.id.activity_favourite_picker_list)).performItemClick(0);
        receive(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void favouritesTabAddsThroughPickerAndSearchInputMarksOffersRemovesAndSearches() throws Exception {
        ShoppingListStore store = ShoppingListStore.getInstance();
        // KAKAO, id r26, is already a favourite before the page opens.
        store.addFavourite(new ShoppingListEntry("KAKAO", "r26"));
        open("1");
        View page = (View) list(R.id.favorits_list).getParent();

        // a typed word with offers nearby: the stand-in's favourites for it are offered in the picker
        pickFirstFavourite(page, "kaffee");
        // The first favourite offered for kaffee has id r10.
        waitFor(() -> store.containsFavourite("r10"));

        // added through the search input: completed from the stand-in's favourites on return
        shadowOf(activity).clickMenuItem(R.id.menu_shopping_add_favourite);
        Intent search = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SearchInputActivity.class.getName(), search.getComponent().getClassName());
        // The search screen answers with MILCH, which the page completes to favourite r15.
        receive(search, Activity.RESULT_OK, new Intent().putExtra("SearchResult", "MILCH"));
        waitFor(() -> store.containsFavourite("r15"));

        // checkFavourites: offers near for KAFFEE and MILCH (black), none for KAKAO (grey)
        waitFor(() -> colour("KAKAO") == Color.GRAY && colour("KAFFEE") == Color.BLACK && colour("MILCH") == Color.BLACK);
        // KAKAO, added first, is listed last, after the two favourites with offers.
        assertEquals(Arrays.asList("KAFFEE", "MILCH", "KAKAO"), rows(R.id.favorits_list, R.id.favoritListText));

        favourite("KAKAO").findViewById(R.id.favoritListRemove).performClick();
        // Accepting the question removes the favourite from the screen and the store.
        answer(R.id.dialogQuestionAccept);
        waitFor(() -> rows(R.id.favorits_list, R.id.favoritListText).equals(Arrays.asList("KAFFEE", "MILCH")));
        assertTrue(!store.containsFavourite("r26"));

        // a tap searches the favourite's offers
        favourite("KAFFEE").performClick();
        waitFor(() -> !server.received("searchOfferMulti2.php").isEmpty());
        // The search request carries the tapped favourite's id as rid.
        assertEquals("r10", server.received("searchOfferMulti2.php").get(0).get("rid").get(0));
    }

    @Test
    public void reAddingAnExistingFavouriteKeepsItAndSaysSo() throws Exception {
        ShoppingListStore store = ShoppingListStore.getInstance();
        store.addFavourite(new ShoppingListEntry("KAFFEE", "r10"));
        open("1");
        pickFirstFavourite((View) list(R.id.favorits_list).getParent(), "kaffee");
        // Picking KAFFEE again shows the already-a-favourite toast, keeps r10 and leaves a single
        // KAFFEE row.
        assertEquals(app.getString(R.string.fragment_shoppinglist_deletebecauseisalreadyfavourite), ShadowToast.getTextOfLatestToast());
        assertTrue(store.containsFavourite("r10"));
        waitFor(() -> rows(R.id.favorits_list, R.id.favoritListText).equals(Arrays.asList("KAFFEE")));
    }

    @Test
    public void eachShopsHeadingComesOnceOnScreenAndInTheSharedText() throws Exception {
        ShoppingListStore store = ShoppingListStore.getInstance();
        // Two offers from Frischemarkt, one from Preisfuchs, plus the own entry BROT below.
        for (String[] o : new String[][] {{"Preisfuchs", "KAFFEE"}, {"Frischemarkt", "BUTTER"}, {"Frischemarkt", "KAFFEE"}})
            store.addItem(new OfferEntry("x" + o[0] + o[1], "m1", o[0], o[1], "", "", "31.12.2099", "1,00 €", "", OfferBase.RatingLevel.GOOD, 0.8, 1));
        store.addItem(new OfferEntry("BROT"));
        open("0");
        // Typing milch adds a second own entry, so the list ends with 5 rows.
        type((View) list(R.id.shopping_list).getParent(), "milch");

        List<String> headings = new ArrayList<>();
        RecyclerView list = list(R.id.shopping_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView heading = list.getChildAt(i).findViewById(R.id.shoppingListMarketName);
            if (heading.getVisibility() == View.VISIBLE) headings.add(heading.getText().toString());
        }
        // 5 = 3 offers + BROT + MILCH.
        assertEquals(5, list.getChildCount());
        // Each heading is visible on one row only: Frischemarkt with its two offers first, then
        // Preisfuchs, then own entries.
        assertEquals(Arrays.asList("Frischemarkt", "Preisfuchs", "Eigene Einträge"), headings);

        // shared text: headings are the lines between the dashes, entries start with a tab
        shadowOf(activity).clickMenuItem(R.id.menu_shopping_share);
        // Share starts a chooser whose EXTRA_INTENT holds the send intent with the text.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        List<String> shared = new ArrayList<>();
        // Keeps only heading lines: empty lines, tab-indented entries and dash lines are skipped.
        for (String line : share.getStringExtra(Intent.EXTRA_TEXT).split("\n"))
            if (!line.isEmpty() && !line.startsWith("\t") && !line.startsWith("-")) shared.add(line);
        assertEquals(headings, shared);
    }

    @Test
    public void importsTheFreeAppsListAndSharesIt() throws Exception {
        // The other app's transfer activity, registered with a matching filter so the transfer
        // intent resolves.
        ComponentName freeApp = new ComponentName("selrilix.android.sparpionier", "selrilix.android.sparpionier.Transfer");
        IntentFilter filter = new IntentFilter("selrilix.android.sparpionier.ShoppingListTransfer");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(freeApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(freeApp, filter);
        // Opening the list page offers the transfer in a question dialog.
        open("0");

        // the transfer is offered once; its answer is the free app's lists as JSON
        answer(R.id.dialogQuestionAccept);
        Intent transfer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("selrilix.android.sparpionier.ShoppingListTransfer", transfer.getAction());
        // one favourite more than the list may hold
        StringBuilder favourites = new StringBuilder("[");
        // Runs i from 0 to favouriteLimit inclusive, giving favouriteLimit + 1 entries; with the
        // limit at 50 they are r10 to r60, and the import must keep r10 to r59 and drop r60.
        for (int i = 0; i <= ShoppingListStore.favouriteLimit; i++)
            favourites.append(i == 0 ? "" : ",").append("{\"a\":\"r").append(10 + i).append("\",\"b\":\"F").append(i)
                    .append("\",\"c\":\"FAVOURITE\",\"d\":\"TRUE\",\"f\":true}");
        favourites.append("]");
        // Two entries: offer o112 of Preisfuchs and the own entry BROT.
        Intent lists = new Intent()
                .putExtra("ShoppingList", "[{\"b\":\"o112\",\"c\":\"m2\",\"d\":\"Preisfuchs\",\"e\":\"BUTTER\",\"f\":\"\","
                        + "\"g\":\"\",\"h\":\"2099-12-31T00:00:00Z\",\"i\":\"1,99 €\",\"k\":\"GOOD\",\"l\":\"OFFER\",\"m\":true,\"n\":2,\"o\":0.8},"
                        + "{\"d\":\"Eigene\",\"e\":\"BROT\",\"l\":\"OWN_ENTRY\",\"m\":true,\"n\":1}]")
                .putExtra("FavouritesList", favourites.toString());
        receive(transfer, Activity.RESULT_OK, lists);
        ShoppingListStore store = ShoppingListStore.getInstance();
        // Both list entries are imported; the favourites are cut at 50 and a toast states the
        // limit.
        assertEquals(2, store.getShoppingList().size());
        assertTrue(store.containsOffer("o112"));
        assertEquals(50, store.getFavouriteList().size());
        assertTrue(store.containsFavourite("r59") && !store.containsFavourite("r60"));
        assertEquals(app.getString(R.string.activity_shoppinglist_maxentries, "50"), ShadowToast.getTextOfLatestToast());

        // the imported offer is completed from the stand-in like every listed offer
        waitFor(() -> rows(R.id.shopping_list, R.id.shoppingListText1).containsAll(Arrays.asList("BROT", "Deutsche Markenbutter (250 g)")));
        shadowOf(activity).clickMenuItem(R.id.menu_shopping_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // The offer line reads 2 × 1,99 € = 3,98 €, with non-breaking spaces replaced before
        // comparing; the own entry BROT is a tab-indented line of its own.
        assertTrue(text, text.contains("Preisfuchs") && text.replace('\u00a0', ' ').contains("\tDeutsche Markenbutter (250 g) \t2 \u00D7 1,99 € = 3,98 €"));
        assertTrue(text, text.contains("\tBROT\n"));
    }
}
