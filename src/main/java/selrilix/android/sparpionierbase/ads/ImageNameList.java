package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is a response container.
 * The @SerializedName annotations map the JSON names of the response
 * (e.g. mImageNames) to the member variables.
 *
 * Access:
 * imageNameList.getImageNames() returns List of image names as strings
 * imageNameList.getBlackList() returns List of black listed image names as strings
 */
public class ImageNameList {

    @SerializedName("mImageNames")
    private List<String> imageNames;

    @SerializedName("mBlackList")
    private List<String> blackList;

    /**
     * Starting both lists empty means a response that omits either key still gives non-null lists.
     */
    public ImageNameList() {
        this.imageNames = new ArrayList<>();
        this.blackList =  new ArrayList<>();
    }

    public List<String> getImageNames() {
        return imageNames;
    }

    /**
     * Names on this list are kept apart from the names returned by getImageNames.
     */
    public List<String> getBlackList() {
        return blackList;
    }
}
