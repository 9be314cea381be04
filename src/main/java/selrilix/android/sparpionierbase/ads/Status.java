package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;

/**
 * Global status flag
 */
public class Status {

    /**
     * Initialised to true, so a response that omits the field leaves it true, but an explicit JSON
     * null still overrides it with null.
     */
    @SerializedName("mStatus")
    private Boolean status = true;

    /**
     * Returns status flag
     *
     * @return status flag, may be null
     */
    public Boolean getStatus() {
        return this.status;
    }
}
