package selrilix.android.sparpionierbase.ads;

import selrilix.android.sparpionierbase.imagedownload.AdImage;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;

/**
 * This class is a response container.
 * The @SerializedName annotations map the JSON names of the response
 * (e.g. mImageList) to the member variables.
 */
public class ImageList {

    /**
     * The mutable list is returned directly, so changes made by callers persist in this container.
     */
    @SerializedName("mImageList")
    private ArrayList<AdImage> imageList = new ArrayList<>();

    public ArrayList<AdImage> getImageList() {
        return imageList;
    }
}
