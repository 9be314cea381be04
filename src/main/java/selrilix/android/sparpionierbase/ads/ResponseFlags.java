/*
 * Gson target for one-letter JSON keys carrying an error code, a more-available flag, a reference
 * id, a premium flag and a query text.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;

public class ResponseFlags {

    @SerializedName("e")
    private String errorCode = null;

    @SerializedName("d")
    private Boolean moreAvailable = false;

    @SerializedName("r")
    private String referenceId;

    /**
     * Primitive boolean, so an absent p key keeps false.
     */
    @SerializedName("p")
    private boolean premium = false;

    @SerializedName("q")
    private String queryText;

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * An explicit JSON null can clear this boxed field, so null is mapped to false here.
     */
    public boolean isMoreAvailable() {
        return moreAvailable == null ? false : moreAvailable;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public boolean isPremium() {
        return premium;
    }

    public String getQueryText() {
        return queryText;
    }
}
