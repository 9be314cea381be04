/*
 * Searches offers near a place by query text, with optional category, rid, offer id and miname
 * filters, and parses the reply into a SearchResult. search remembers the place in a static field
 * and sends the parameters built by buildParams. When the reply reports a found category with
 * exactly one suggestion, transform starts a new search with that suggestion as both query and
 * category and returns null instead of the result.
 */
package selrilix.android.sparpionierbase.remote.offers;

import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

public class OfferSearchRequest extends ApiRequest<SearchResult>
{
    /**
     * Static and protected, so it is shared by all instances and subclasses; it holds the place of
     * the last search started and is read back by transform for the follow-up category search.
     */
    protected static GeoPlace searchLocation = null;

    public OfferSearchRequest()
    {
        super( "searchOfferMulti2.php", SearchResult.class );
    }

    /**
     * Fires search request.
     *
     * @param querystring Querystring
     * @param category Category (may be null)
     * @param listingType Origin of the search, sent as "wherefrom"
     */
    public void search(GeoPlace location, String querystring, String category, String rid, String offerSecId, String miname, ListingType listingType)
    {
        searchLocation = location;
        deliver( buildParams(location, querystring, category, rid, offerSecId, miname, listingType));
    }

    /**
     * Coordinates, query, wherefrom and postcode are always sent, while the four optional fields
     * are added only when not null; wherefrom is the numeric id of the listing type.
     */
    protected FormParams buildParams(GeoPlace location, String querystring, String category, String rid, String offerSecId, String miname, ListingType listingType)
    {
        FormParams params = new FormParams();
        params.set("latitude", location.getLatitude().toString());
        params.set("longitude", location.getLongitude().toString());

        if (offerSecId != null)
            params.set("offerSecId", offerSecId);

        if (category != null)
            params.set("category", category);

        if (rid != null)
            params.set("rid", rid);

        if (miname != null)
            params.set("miname", miname);

        params.set("query", querystring);
        params.set("wherefrom", String.valueOf(listingType.getId()));
        params.set("plz", location.getPostcode());

        return params;
    }

    @Override
    protected SearchResult transform(SearchResult response, boolean aborted)
    {
        // A single found category is searched again directly as that category.
        if (response != null && response.getStatus() == SearchResult.SearchStatus.CategorieFound)
        {
            // For example, a CategorieFound reply with suggestions ["Kaffee"] triggers
            // search(lastPlace, "Kaffee", "Kaffee", null, null, null, Category), and this call
            // yields null. With two or more suggestions, any other status or a null reply, the
            // response passes through super.transform.
            if (response.getSuggestionList().size() == 1)
            {
                search(getSearchLocation(), (String) response.getSuggestionList().get(0), (String) response.getSuggestionList().get(0), null, null, null, ListingType.Category);
            }
            else
            {
                return super.transform(response, aborted);
            }
        }
        else
        {
            return super.transform( response, aborted );
        }
        return null;
    }

    /**
     * Returns the place of the most recent search, or null if no search has been started in this
     * process.
     */
    public static GeoPlace getSearchLocation()
    {
        return searchLocation;
    }
}
