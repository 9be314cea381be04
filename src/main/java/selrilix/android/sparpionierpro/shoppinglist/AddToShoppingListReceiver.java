/*
 * Handles an ordered broadcast that adds or removes one favourite, one offer, or both in the
 * shared ShoppingListStore singleton. The favourite and offer arrive as JSON strings in the intent
 * extras. Each failure sets its own result code and returns at once. On a successful add, the code
 * also sends a check request for what was just added, and a listener re-adds the detailed entries
 * when the answer arrives. RESULT_OK and saveChanges follow right after that request is issued.
 */
package selrilix.android.sparpionierpro.shoppinglist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.network.shoppinglist.ShoppingListCheckRequest;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.ads.FavouriteList;
import selrilix.android.sparpionierbase.ads.OfferBase;
import selrilix.android.sparpionierbase.ads.OfferDetail;
import selrilix.android.sparpionierbase.ads.OffersResponse;
import selrilix.android.sparpionierbase.shoppinglist.OfferEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddToShoppingListReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The "Action" extra must be "Add" or "Remove". A missing value and any other value both
        // answer RESULT_FIRST_USER + 5 without touching the store.
        final String action = intent.getStringExtra("Action");
        if (action == null) {
            setResultCode(Activity.RESULT_FIRST_USER + 5);
            return;
        }
        // actionCode reuses result-code numbers as the internal action flag: +7 means Add and +8
        // means Remove. Later checks compare against these numbers.
        int actionCode;
        switch (action) {
            case "Add":
                actionCode = Activity.RESULT_FIRST_USER + 7;
                break;
            case "Remove":
                actionCode = Activity.RESULT_FIRST_USER + 8;
                break;
            default:
                setResultCode(Activity.RESULT_FIRST_USER + 5);
                return;
        }

        final String favourite = intent.getStringExtra("Favourite");
        final String offer = intent.getStringExtra("Offer");

        // favId stays null when no favourite is given, which keeps the check request's favourite
        // list empty.
        String favId = null;
        if (favourite != null) {
            try {
                // In the favourite JSON, key "b" is the id and "a" is the name passed to
                // ShoppingListEntry. A missing key throws JSONException, which gives result +2.
                final JSONObject json = new JSONObject(favourite);
                favId = json.getString("b");
                switch (actionCode) {
                    case Activity.RESULT_FIRST_USER + 7:
                        // addFavourite returning false ends with +4. removeFavourite returning
                        // false ends with +6.
                        if (!ShoppingListStore.getInstance().addFavourite(new ShoppingListEntry(json.getString("a"), favId), true)) {
                            setResultCode(Activity.RESULT_FIRST_USER + 4);
                            return;
                        }
                        break;
                    case Activity.RESULT_FIRST_USER + 8:
                        if (!ShoppingListStore.getInstance().removeFavourite(favId)) {
                            setResultCode(Activity.RESULT_FIRST_USER + 6);
                            return;
                        }
                        break;
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
                setResultCode(Activity.RESULT_FIRST_USER + 2);
                return;
            }
        }

        // ms and offerId stay null when there is no offer, so the check request then carries no
        // offer.
        String offerId = null, ms = null;
        if (offer != null) {
            try {
                final JSONObject json = new JSONObject(offer);
                // An offer needs the "MarketSecId" extra; without it the result code is +7.
                ms = intent.getStringExtra("MarketSecId");
                if (ms == null) {
                    setResultCode(Activity.RESULT_FIRST_USER + 7);
                    return;
                }
                offerId = json.getString("a");
                // Removal reads only key "a". removeOffer's return value is not checked, so
                // removal is reported as success either way.
                if (actionCode == Activity.RESULT_FIRST_USER + 8) {
                    ShoppingListStore.getInstance().removeOffer(offerId);
                } else {
                // Builds a provisional entry from JSON keys "c", "h", "d" and "e", with the rating
                // named by "f". The shop text and the period and date strings are fixed literals,
                // and 0.0 and 1 fill the last two arguments.
                final OfferEntry offerEntry = new OfferEntry(offerId, ms, "Unbekannt",
                        json.getString("c"), json.getString("h"), "00.00. bis 00.00.", "00.00.0000",
                        json.getString("d"), json.getString("e"), OfferBase.RatingLevel.valueOf(json.getString("f")), 0.0, 1);
                // addItem returning false ends with +3. Any favourite change made above is already
                // in the store at this point.
                if (!ShoppingListStore.getInstance().addItem(offerEntry, true)) {
                    setResultCode(Activity.RESULT_FIRST_USER + 3);
                    return;
                }
                }
            }
            catch (JSONException ex) {
                ex.printStackTrace();
                setResultCode(Activity.RESULT_FIRST_USER + 1);
                return;
            }
        }

        // Only Add triggers the detail check; Remove stops once the store has changed.
        if (actionCode == Activity.RESULT_FIRST_USER + 7){
            // Each list holds at most one element. An offer is included only when both its market
            // id and its offer id were read.
            final List<String> msid = new ArrayList<>(), offid = new ArrayList<>();
            if (ms != null && offerId != null) {
                msid.add(ms);
                offid.add(offerId);
            }
            final List<String> favids = new ArrayList<>();
            if (favId != null)
                favids.add(favId);

            // Fragen, was Angebote gesichert wurden
            final ShoppingListCheckRequest req = new ShoppingListCheckRequest();

            // On success the listener replaces the provisional entries with detailed ones. On
            // failure it only logs, so the provisional entries stay.
            req.setListener(new ResponseListener<OffersResponse>() {

                @Override
                public void onFailure(String errorMsg, boolean wasRequestCancelled) {
                    AppLog.error(this, "Fehler b. Holen d. Angebotsdetails. Füge unvollständiges Angebot so hinzu.");
                    AppLog.error(this, "Fehler b. Holen d. Fav.details. Füge unvollständigen Favoriten so hinzu.");
                }

                @Override
                public void onSuccess(OffersResponse data, boolean fromCache) {
                    if (data.getOfferDetails() != null && !data.getOfferDetails().isEmpty()){
                        // Only the first returned detail is used, matching the single offer that
                        // was sent.
                        final OfferDetail detail = (OfferDetail) data.getOfferDetails().get(0);
                        ShoppingListStore.getInstance().addItem(new OfferEntry(detail), true);
                    }
                    else if (msid.size() > 0 && offid.size() > 0) {
                        AppLog.error(AddToShoppingListReceiver.this, "Angebot nicht in Antwort, sollte aber dort vorkommen.");
                    }

                    if (data.getFavouriteList() != null &&
                                !data.getFavouriteList().isEmpty()) {
                        final FavouriteList.FavouriteItem favouriteItem = (FavouriteList.FavouriteItem) data.getFavouriteList().get(0);
                        // The favourite is rebuilt from the returned item's text and then updated
                        // from the item through updateNameFrom.
                        final ShoppingListEntry shoppingListEntry = new ShoppingListEntry(favouriteItem.getText());
                        shoppingListEntry.updateNameFrom(favouriteItem);
                        ShoppingListStore.getInstance().addFavourite(shoppingListEntry, true);
                    }
                    else if (favids.size() > 0) {
                        AppLog.error(AddToShoppingListReceiver.this, "Fav. nicht in Antwort, sollte aber dort vorkommen.");
                    }
                }
            });
            req.requestCheck(msid, offid, favids);
        }

        // RESULT_OK is set once every store change above has succeeded, whatever the check request
        // later returns.
        setResultCode(Activity.RESULT_OK);

        // Every early return above skips this save.
        ShoppingListStore.getInstance().saveChanges();
    }
}
