package selrilix.android.sparpionierpro.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import selrilix.android.TestHost;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.shoppinglist.OfferEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;
import stubserver.StubServer;

/** Other apps adding to / removing from the list and reading the favourites, through the broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListReceiversTest {

    private Application app;
    private StubServer server;
    private int resultCode;
    private String resultData;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestHost.backend(app);
        AppUtils.setLocation(new GeoPlace("Göttingen", "37073", 51.5413, 9.9158));
        // Clears the store's static instance so each test gets a fresh store from getInstance().
        Field store = ShoppingListStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        store.set(null, null);
    }

    /** Sends an ordered broadcast to the app as another app would and keeps its answer. */
    private void send(String action, String... extras) {
        // setPackage limits delivery to this app's receivers.
        Intent intent = new Intent(action).setPackage(app.getPackageName());
        // Extras are name/value pairs, so an odd count throws.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // MIN_VALUE marks "no answer yet", so an earlier send's code cannot pass for this one.
        resultCode = Integer.MIN_VALUE;
        // The result receiver runs last and sees the code and data the app's receiver set.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent i) {
                resultCode = getResultCode();
                resultData = getResultData();
            }
        }, null, 0, null, null);
        // Delivers the broadcast before send() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final String ADD = "selrilix.android.sparpionierpro.AddToShoppingList";

    @Test
    public void otherAppsAddAndRemoveOffersAndFavourites() throws Exception {
        String offer = "{\"a\":\"o112\",\"c\":\"BUTTER\",\"h\":\"250 g\",\"d\":\"1,99 €\",\"e\":\"7,96 €/kg\",\"f\":\"TOP\"}";
        send(ADD, "Action", "Add", "Offer", offer, "MarketSecId", "m2", "Favourite", "{\"a\":\"KAFFEE\",\"b\":\"r10\"}");
        assertEquals(Activity.RESULT_OK, resultCode);
        ShoppingListStore store = ShoppingListStore.getInstance();
        assertTrue(store.containsOffer("o112"));
        assertTrue(store.containsFavourite("r10"));

        // the entries are completed from checkShoppingListData
        ShoppingListFragmentTest.waitFor(() -> "Deutsche Markenbutter (250 g)".equals(store.getShoppingList().get(0).getText()));
        // Offer ids and favourite codes are sent as JSON arrays in form fields.
        Map<String, java.util.List<String>> form = server.received("checkShoppingListData.php").get(0);
        assertEquals("[\"o112\"]", form.get("offersecid").get(0));
        assertEquals("[\"r10\"]", form.get("rid").get(0));
        // The shop is not in the broadcast; it comes from the check reply.
        assertEquals("Preisfuchs", store.getShoppingList().get(0).getShop());

        send(ADD, "Action", "Remove", "Offer", "{\"a\":\"o112\"}", "MarketSecId", "m2", "Favourite", "{\"b\":\"r10\"}");
        assertEquals(Activity.RESULT_OK, resultCode);
        assertFalse(store.containsOffer("o112"));
        assertFalse(store.containsFavourite("r10"));

        // wrong requests are answered with the receiver's codes
        send(ADD, "Action", "Remove", "Favourite", "{\"b\":\"r10\"}");
        assertEquals(Activity.RESULT_FIRST_USER + 6, resultCode);
        send(ADD, "Action", "Kaufen");
        assertEquals(Activity.RESULT_FIRST_USER + 5, resultCode);
    }

    @Test
    public void favouriteTransferAnswersWithTheFavouritesAsJson() {
        ShoppingListStore store = ShoppingListStore.getInstance();
        store.addFavourite(new ShoppingListEntry("KAFFEE", "r10"));
        // Neither the favourite without a code nor the list entry appears in the answer, which
        // holds only KAFFEE.
        store.addFavourite(new ShoppingListEntry("GESCHENKPAPIER"));
        store.addItem(new OfferEntry("BROT"));

        send("selrilix.android.sparpionierpro.FavouriteTransfer");

        assertEquals(Activity.RESULT_OK, resultCode);
        ShoppingListEntry[] favourites = new Gson().fromJson(resultData, ShoppingListEntry[].class);
        assertEquals(1, favourites.length);
        assertEquals("KAFFEE", favourites[0].getName());
        assertEquals("r10", favourites[0].getCode());
    }
}
