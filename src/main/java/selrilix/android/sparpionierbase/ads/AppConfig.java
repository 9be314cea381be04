/*
 * Holds application settings that Gson fills from a JSON object, mapping each key named in
 * @SerializedName onto a private field. Callers read the values through getters, and only the
 * latest app version can be changed afterwards, through its setter. None of the fields has a
 * default. A key missing from the JSON therefore leaves its field null, and the getter returns
 * null rather than zero or an empty list.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;
import java.util.List;

/**
 * Contains specific application settings
 */
public class AppConfig {

    /**
     * Integer rather than int, so an absent key reads as null instead of 0; callers must check for
     * null before unboxing.
     */
    @SerializedName("mAcceptedTermsOfUse")
    private Integer acceptedTermsOfUse;

    @SerializedName("mLastTermsOfUse")
    private Integer lastTermsOfUse;

    @SerializedName("mTermsOfUseTitle")
    private String termsOfUseTitle;

    @SerializedName("mTermsOfUseText")
    private String termsOfUseText;

    @SerializedName("mMinAppVersion")
    private Integer minAppVersion;

    @SerializedName("mLatestAppVersion")
    private Integer latestAppVersion;

    @SerializedName("mMessage")
    private String message;

    @SerializedName("mMessageId")
    private Integer messageId;

    @SerializedName("mTileServerList")
    private List<String> tileServerList;

    @SerializedName("mTileServerList2")
    private List<String> secondTileServerList;

    @SerializedName("mNominatimServerList")
    private List<String> nominatimServerList;

    @SerializedName("mAuthId")
    private String authId;


    public Integer getAcceptedTermsOfUse() {
        return acceptedTermsOfUse;
    }

    public Integer getLastTermsOfUse() {
        return lastTermsOfUse;
    }

    public String getTermsOfUseTitle() {
        return termsOfUseTitle;
    }

    public String getTermsOfUseText() {
        return termsOfUseText;
    }

    public Integer getMinAppVersion() {
        return minAppVersion;
    }

    public Integer getLatestAppVersion() {
        return latestAppVersion;
    }

    /**
     * The only mutator in the class; it overwrites whatever version the JSON supplied.
     */
    public void setLatestAppVersion(Integer latestAppVersion) {
        this.latestAppVersion = latestAppVersion;
    }

    public String getMessage() {
        return message;
    }

    public Integer getMessageId() {
        return messageId;
    }

    /**
     * Get list of tile servers
     *
     * @return tile server list
     */
    public List<String> getTileServerList() {
        // Returns the stored list itself, not a copy, so a caller that modifies it changes this
        // configuration; null when the key was absent.
        return tileServerList;
    }

    /**
     * Get second list of tile servers
     *
     * @return second tile server list
     */
    public List<String> getSecondTileServerList() {
        return secondTileServerList;
    }

    /**
     * Get list of geocoding servers
     *
     * @return geocoding servers
     */
    public List<String> getNominatimServerList() {
        return nominatimServerList;
    }

    /**
     * Get auth id
     *
     * @return text string
     */
    public String getAuthId() {
        return authId;
    }


}
