/*
 * Gson target for a market: id, name, optional short name, coordinates and an offer count. Absent
 * keys leave an empty id, the name "Unbekannt" and coordinates of 0.0. shortName and offers stay
 * null, so getOffers must be checked before unboxing.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;

public class Market  {

	@SerializedName("mSecId")
	private String secId = "";

	@SerializedName("mName")
	private String name = "Unbekannt";

	@SerializedName("mShortName")
	private String shortName;

	@SerializedName("mLatitude")
	private Double latitude = 0.0;

	@SerializedName("mLongitude")
	private Double longitude = 0.0;

	@SerializedName("mOffers")
	private Integer offers;

	public String getSecId() {
		return secId;
	}

    public String getName() {
		return name;
	}

	public String getShortName() {
        return shortName;
    }

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public Integer getOffers() {
		return offers;
	}

}
