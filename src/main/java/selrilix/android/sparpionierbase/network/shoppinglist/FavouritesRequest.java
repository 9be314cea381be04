/*
 * Checks offer availability for shopping list entries at a location, keeping a cache per entry and
 * allowing one request in flight at a time across all instances. request splits the entries into
 * cached and missing ones, answers the cached part at once and sends only the missing ones.
 * consumeResult stores each returned availability under its entry and location, then starts the
 * oldest queued call. Calls made while a request is running are queued and replayed in order.
 * Every piece of coordination is a static field, so all instances share the cache, the queue and
 * the busy flag.
 */
package selrilix.android.sparpionierbase.network.shoppinglist;

import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;
import selrilix.android.sparpionierbase.api.ResponseCache;
import selrilix.android.sparpionierbase.ads.OfferAvailability;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavouritesRequest extends ApiRequest<OfferAvailability> {

    /**
     * Location of the request in flight; consumeResult stores every result under it.
     */
    private static GeoPlace currentLocation = null;
    /**
     * Entries sent in the running request, in the order the server's availabilities are read back
     * by index.
     */
    private static List<ShoppingListEntry> favourites = new ArrayList<ShoppingListEntry>();
    /**
     * Availability cache per entry; lookups depend on the equals and hashCode of
     * ShoppingListEntry.
     */
    private static Map<ShoppingListEntry, ResponseCache<Integer>> pendingRequests = new HashMap<ShoppingListEntry, ResponseCache<Integer>>();
    private static final Object lock = new Object();
    /**
     * True from sending until consumeResult or failed clears it.
     */
    private static boolean inProgress = false;

    /**
     * Shared by all instances; each queued call is replayed on the instance that made it.
     */
    private static List<PendingUpdate> pendingUpdates = new ArrayList<PendingUpdate>();

    public FavouritesRequest(){
        super("checkFavourites_2PoXc.php", OfferAvailability.class);
    }

    public static List<ShoppingListEntry> getFavourites(){
        // Returns the shared list itself, which the next request clears and refills.
        return favourites;
    }

    public void request(GeoPlace currentLocation, List<ShoppingListEntry> favs){
        synchronized(lock){
            if(inProgress){
                pendingUpdates.add(new PendingUpdate(currentLocation, favs));
                return;
            }

            inProgress = true;
        }

        FavouritesRequest.currentLocation = currentLocation;

        List<ShoppingListEntry> missing = new ArrayList<ShoppingListEntry>();
        List<ShoppingListEntry> have = new ArrayList<ShoppingListEntry>();

        for(ShoppingListEntry entry : favs){
            if(!pendingRequests.containsKey(entry) || pendingRequests.get(entry).isStaleFor(currentLocation)){
                missing.add(entry);
            }else{
                have.add(entry);
            }
        }

        // When every entry is cached, the listener is answered at once from the cache and the slot
        // is freed without a network call.
        if(missing.isEmpty()){
            if(listener != null) listener.onResponse(buildResponse(favs), false);
            inProgress = false;
            return;
        }

        // Cached entries are reported before the network reply, so one call can produce two
        // responses: the cached part here, then the fetched part through consumeResult.
        if(!have.isEmpty() && listener != null){
            listener.onResponse(buildResponse(have), false);
        }

        FavouritesRequest.favourites.clear();
        FavouritesRequest.favourites.addAll(missing);

        FormParams params = new FormParams();
        // Both coordinates must be set; getPostcode supplies the placeholder when the place has no
        // zip.
        params.set("latitude", currentLocation.getLatitude().toString());
        params.set("longitude", currentLocation.getLongitude().toString());
        params.set("plz", currentLocation.getPostcode());

        for(ShoppingListEntry entry : missing){
            // Favourites are sent by code under rid[], and any other entry type by its name under
            // query[].
            if(entry.getType() == ShoppingListEntry.EntryType.FAVOURITE){
                params.set("rid[]", entry.getCode());
            }else{
                params.set("query[]", entry.getName());
            }
        }
        deliver(params);
    }

    public void requestOne(GeoPlace currentLocation, ShoppingListEntry entry){
        List<ShoppingListEntry> list = new ArrayList<ShoppingListEntry>();
        list.add(entry);
        request(currentLocation, list);
    }

    private OfferAvailability buildResponse(List<ShoppingListEntry> favs){
        List<Integer> availabilities = new ArrayList<Integer>();
        for(ShoppingListEntry entry : favs){
            availabilities.add(pendingRequests.get(entry).getResponse());
        }
        return new OfferAvailability(favs, availabilities);
    }

    @Override
    protected OfferAvailability consumeResult(OfferAvailability result, boolean fromCache){

        // Index i of the reply belongs to favourites.get(i), so the reply must list availabilities
        // in the order the entries were sent.
        for(int i = 0; i < favourites.size(); i++){
            ShoppingListEntry entry = favourites.get(i);
            Integer availability = result.getHaveOffer(i);

            if(!pendingRequests.containsKey(entry)){
                // Each entry gets its cache once, on its first result; later results overwrite the
                // stored value through storeAt.
                pendingRequests.put(entry, new ResponseCache<Integer>(1800000L));
            }
            pendingRequests.get(entry).storeAt(currentLocation, availability);
        }

        OfferAvailability fav = buildResponse(favourites);
        synchronized(lock){
            inProgress = false;
            if(!pendingUpdates.isEmpty()){
                PendingUpdate nextRequest = pendingUpdates.remove(0);
                // The replay runs while lock is held; request takes the same lock again, which
                // works because Java monitors are reentrant. Queued calls run oldest first.
                nextRequest.replay();
            }
            return fav;
        }
    }

    /** A failed check ends the running request too, or every later one would wait for it forever. */
    @Override
    protected void failed(){
        synchronized(lock){
            inProgress = false;
        }
    }

    private class PendingUpdate{

        public final GeoPlace location;
        public final List<ShoppingListEntry> favourites;

        public PendingUpdate(GeoPlace location, List<ShoppingListEntry> favourites){
            this.location = location;
            this.favourites = favourites;
        }

        public void replay(){
            request(location, favourites);
        }
    }
}
