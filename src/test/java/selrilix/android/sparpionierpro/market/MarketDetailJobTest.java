/*
 * Robolectric tests of MarketDetailFragment for market m1, shown inside MainActivity against the
 * stub server. setUp wires the backend, binds BillingService, sets a location, writes accepted
 * terms into the TermOfUseAcceptance cache, then creates the fragment through
 * AppUtils.getPageGroup and shows it. list waits for the RecyclerView to have items and lays out
 * the whole window at 480 by 6000 pixels, so a long run of rows exists as children. rows and
 * dialogText read visible text from that layout and from the latest dialog. tearDown dismisses
 * dialogs and detaches DialogManager, tolerating a DialogManager with nothing attached.
 */
package selrilix.android.sparpionierpro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static selrilix.android.TestHost.await;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.imagedownload.BillingService;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.main.MainActivity;
import stubserver.StubServer;

/** Market detail for market m1 of the backend stand-in, shown from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MarketDetailJobTest {

    private StubServer server;
    private MainActivity main;
    private MarketDetailFragment market;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Kept to inspect the form fields of the requests the fragment sends.
        server = TestHost.backend(app);
        BillingService billing = Robolectric.buildService(BillingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BillingService.class), billing.onBind(null));
        // This GeoPlace constructor takes no postal code.
        AppUtils.setLocation(new GeoPlace("Göttingen", 51.5413, 9.9158));
        // what the accepted startup left behind
        ContextCache terms = new ContextCache("TermOfUseAcceptance");
        // Loaded first, so any entries already in the cache stay when it is saved back.
        terms.load(app);
        terms.put("termsofuse_title", "Nutzungsbedingungen");
        terms.put("termsofuse", "<p>Nutzungsbedingungen</p>");
        terms.save();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast fails the test if the page group builds another fragment type for m1.
        market = (MarketDetailFragment) AppUtils.getPageGroup().createMarketDetail("m1");
        main.showFragment(market, false, true);
    }

    @After
    public void tearDown() {
        DialogManager.dismissAllDialogs();
        try {
            // detach throws a RuntimeException when no activity is attached, which the catch
            // absorbs.
            DialogManager.detach();
        } catch (RuntimeException notAttached) {
            // the last activity of the test was paused already
        }
    }

    private RecyclerView list() {
        // Waits until the fragment has a view, then until its adapter reports at least one item.
        RecyclerView list = await(() -> market.getView() == null ? null : (RecyclerView) market.getView().findViewById(R.id.marketDetailList));
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View root = main.getWindow().getDecorView();
        // RecyclerView only creates child views for rows that fit, so an exact 480 by 6000 layout
        // makes many rows readable through getChildAt.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 6000);
        return list;
    }

    /** The visible text of each row (offer title, smiley legend or category header). */
    private List<String> rows() {
        RecyclerView list = list();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row adds one string per id it has, so one row can contribute more than one entry.
            for (int id : new int[] {R.id.text1, R.id.description, R.id.text}) {
                TextView t = (TextView) row.findViewById(id);
                if (t != null) texts.add(t.getText().toString());
            }
        }
        return texts;
    }

    /**
     * The first value sent for the key, or null if the key was not sent.
     */
    private static String param(Map<String, List<String>> form, String key) {
        return form.get(key) == null ? null : form.get(key).get(0);
    }

    @Test
    public void offersGroupedBySmileyThenCategory() {
        // The default grouping puts the special-offers row first.
        List<String> bySmiley = rows();
        assertEquals(main.getString(R.string.activity_marketdetail_specialoffers), bySmiley.get(0));
        assertTrue(bySmiley.contains("Orangensaft (1 l)"));

        // Sorting by category collapses the groups, so the juice offer is not shown until its
        // header is opened.
        assertTrue(market.onSortItemSelected(new RoboMenuItem(R.id.sort_category)));
        List<String> byCategory = rows();
        assertTrue(byCategory.contains("Getränke"));
        assertFalse(byCategory.contains("Orangensaft (1 l)"));
        RecyclerView list = list();
        // Uses the string index as a child index, which holds while every row up to Getränke
        // contributes exactly one string.
        list.getChildAt(byCategory.indexOf("Getränke")).performClick();
        List<String> expanded = rows();
        // After expanding, the offer appears below its header.
        assertTrue(expanded.indexOf("Orangensaft (1 l)") > expanded.indexOf("Getränke"));
    }

    @Test
    public void headerShowsNameAndRatingAndOpensTheRatingDialog() {
        list();
        // The name and rating sit in the action bar's custom view; clicking it must open a dialog
        // naming the market.
        View header = await(() -> main.getSupportActionBar().getCustomView());
        assertEquals("Frischemarkt", ((TextView) header.findViewById(R.id.marketdetail_title)).getText().toString());
        header.performClick();
        assertTrue(dialogText().contains("Frischemarkt"));
    }

    @Test
    public void textFilterAsksTheServerForThisMarketOnly() {
        // The item count before filtering, to check that the search result is smaller.
        int all = list().getAdapter().getItemCount();
        TextView filter = (TextView) market.getView().findViewById(R.id.autocomplete_text);
        filter.setText("saft");
        // The IME search action sends the query to the server.
        filter.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> !server.received("searchOfferMulti2.php").isEmpty());
        Map<String, List<String>> form = server.received("searchOfferMulti2.php").get(0);
        // The request must carry m1 as marketsecid and the typed word as query.
        assertEquals("m1", param(form, "marketsecid"));
        assertEquals("saft", param(form, "query"));
        await(() -> list().getAdapter().getItemCount() < all);
        assertTrue(rows().contains("Orangensaft (1 l)"));
        assertFalse(rows().contains("Röstkaffee (500 g)"));
    }

    @Test
    public void favouritesOnlyCurrentOnlyAndSpecialOffers() {
        assertTrue(rows().contains("Weihnachtsstollen (750 g)"));
        // menu_filterCurrent hides the Stollen offer while the juice offer stays.
        market.onOptionsItemSelected(new RoboMenuItem(R.id.menu_filterCurrent));
        assertFalse(rows().contains("Weihnachtsstollen (750 g)"));
        assertTrue(rows().contains("Orangensaft (1 l)"));

        ShoppingListStore store = ShoppingListStore.getInstance();
        // Iterates a copy, so the loop does not depend on whether getFavouriteList returns the
        // store's own list.
        for (ShoppingListEntry favourite : new ArrayList<>(store.getFavouriteList())) store.removeFavourite(favourite.getCode());
        // With no favourites, the favourites filter shows the empty-list panel instead of rows.
        market.getView().findViewById(R.id.buttonFavorite).performClick();
        assertEquals(View.VISIBLE, market.getView().findViewById(R.id.information_display).getVisibility());
        assertEquals(main.getString(R.string.filter_empty_list_title),
                ((TextView) market.getView().findViewById(R.id.information_display_item_text_title)).getText().toString());
        // A second click switches the filter off and the list shows again.
        market.getView().findViewById(R.id.buttonFavorite).performClick();
        assertEquals(View.VISIBLE, list().getVisibility());

        // Row 0 is the special-offers row; tapping it fetches getSpecialOffers and shows the text
        // in a dialog.
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        await(() -> !server.received("getSpecialOffers_1hibC.php").isEmpty());
        assertTrue(dialogText().contains("10 % auf alle Backwaren ab 18 Uhr"));
    }

    private static String dialogText() {
        // Waits for a dialog that is showing, then gathers its texts depth-first through collect.
        Dialog d = await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
    }
}
