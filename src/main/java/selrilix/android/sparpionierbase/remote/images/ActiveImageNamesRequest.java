/*
 * Queries the active image names for a place and screen density, sending the resource id of every
 * image already in the picture cache under a repeated blackListTest[] key, and parses the reply
 * into an ImageNameList.
 */
package selrilix.android.sparpionierbase.remote.images;

import selrilix.android.sparpionierbase.ads.ImageNameList;
import selrilix.android.sparpionierbase.imagedownload.AdImage;
import selrilix.android.sparpionierbase.imagedownload.PictureCache;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.api.ApiRequest;
import selrilix.android.sparpionierbase.api.FormParams;

public class ActiveImageNamesRequest extends ApiRequest<ImageNameList>
{
    public ActiveImageNamesRequest()
    {
        super( "getActiveImageNames_3i93wfe.php", ImageNameList.class );
    }

    /**
     * The place is sent both as coordinates and as a postcode. An empty picture cache simply adds
     * no blackListTest[] entries. The int returned is whatever deliver yields for these params.
     */
    public int countActiveImages(GeoPlace location, PictureCache pictureCache)
    {
        FormParams params = new FormParams();
        params.addLocation(location);
        params.set("plz", location.getPostcode());
        params.set("density", AppUtils.getDensityBucket());

        for (AdImage image : pictureCache.getAll())
            params.set("blackListTest[]", image.getResourceId());

        return deliver( params );
    }
}
