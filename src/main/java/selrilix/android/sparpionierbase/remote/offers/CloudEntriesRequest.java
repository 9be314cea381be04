/*
 * Fetches the entries for the app's cloud near a place, sending its coordinates and postcode, and
 * parses the reply into a FeedbackList.
 */
package selrilix.android.sparpionierbase.remote.offers;

import selrilix.android.sparpionierbase.ads.FeedbackList;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

/**
 * Retrieve entries for the App's cloud.
 */
public class CloudEntriesRequest extends ApiRequest<FeedbackList>
{
	public CloudEntriesRequest()
	{
		super( "getCloudEntries_5qwer.php", FeedbackList.class );
	}

	/**
	 * No local caching happens here: each call sends a fresh request built from the place's
	 * location and postcode.
	 */
	public void loadCloudEntries(GeoPlace location)
	{
		FormParams params = new FormParams();
		params.addLocation(location);
		params.set("plz", location.getPostcode());

		deliver(params);
	}
}
