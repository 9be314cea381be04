/*
 * Gson target for a gas station's id, brand and position. Missing keys keep the defaults: an empty
 * id, "Unbekannt" as brand, and coordinates 0.0, 0.0.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;

public class GasStation {

	@SerializedName("mId")
	private String id = "";

	@SerializedName("mBrand")
	private String brand = "Unbekannt";

	@SerializedName("mLatitude")
	private Double latitude = 0.0;

	@SerializedName("mLongitude")
	private Double longitude = 0.0;

	public String getId() {
		return id;
	}

	public String getBrand() {
		return brand;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}
}
