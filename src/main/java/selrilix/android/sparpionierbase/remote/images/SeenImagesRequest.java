/*
 * Uploads a batch of image impression events and expects a Status reply; buildRequest turns the
 * events into form arrays, and uploadSeenImages sends them.
 */
package selrilix.android.sparpionierbase.remote.images;

import selrilix.android.sparpionierbase.ads.Status;
import selrilix.android.sparpionierbase.imagedownload.ImpressionTracker.ImpressionEvent;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

import java.util.ArrayList;

public class SeenImagesRequest extends ApiRequest< Status >
{

	public SeenImagesRequest()
	{
		super( "logSeenImages.php", Status.class );
	}

	/**
	 * The [] suffix follows the PHP form-array convention: each event adds its ad id, its time in
	 * milliseconds and its billing type's latitude and longitude, so the values of one event line
	 * up by position. An empty list yields no fields.
	 */
	private FormParams buildRequest(ArrayList<ImpressionEvent> times)
	{
		FormParams params = new FormParams();

		for (ImpressionEvent event : times)
		{
			params.set("miname[]", event.getAdId());
			params.set("time[]", String.valueOf(event.getTimeMillis()));
			params.set("latitude[]", event.getBillingType().getLatitude().toString());
			params.set("longitude[]", event.getBillingType().getLongitude().toString());
		}

		return params;
	}

	public void uploadSeenImages(ArrayList<ImpressionEvent> times)
	{
		AppLog.debug(this, "RemoteBilling: bill: jetzt schwuppdiwupp in DB");
		deliver( buildRequest(times) );
	}
}
