/*
 * Downloads image data for a given list of image names and parses the reply into an ImageList.
 */
package selrilix.android.sparpionierbase.remote.images;

import selrilix.android.sparpionierbase.ads.ImageList;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

import java.util.List;

public class RequestedImagesRequest extends ApiRequest<ImageList>
{
    public RequestedImagesRequest()
    {
        super("getRequestedImages_2uimio.php", ImageList.class);
    }

    /**
     * All names are added under the single key "name" via addAll, and the list size is logged
     * before sending; an empty list still sends a request.
     */
    public void loadByNames(List<String> names)
    {
        FormParams params = new FormParams();
        params.addAll("name", names);
        AppLog.debug(this, "Länge: "+names.size());
        deliver(params);
    }
}
