/*
 * Gson target for one gas station's details: id, brand, version, two time stamp strings, address
 * lines, coordinates, three fuel prices and opening times. getPrice picks one of the three price
 * fields by FuelType. getOpeningTimes hands out a copy, so callers cannot change the stored list.
 */
package selrilix.android.sparpionierbase.ads;

import selrilix.android.sparpionierbase.gasoline.FuelType;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/*
 * Data container for gas station details
 *
 * id:           id
 * brand:        brand name
 * latitude:     latitude coordinate
 * longitude:    longitude coordinate
 * address1:     first address line
 * address2:     second address line
 * timeStamp:    date/time of price
 * price fields: prices for different fuel types (may be null)
 */
public class GasStationDetail {

	@SerializedName("mId")
	private String id = "";

	@SerializedName("mBrand")
	private String brand = "Unbekannt";

    @SerializedName("mVersion")
    private long version = 0;

    @SerializedName("mTimeStamp")
	private String timeStamp = "Unbekannt";

    @SerializedName("mTimeStamp2")
    private String timeStamp2 = "Unbekannt";

    @SerializedName("mAddress1")
	private String address1 = "Unbekannt";

	@SerializedName("mAddress2")
	private String address2 = "Unbekannt";

	/**
	 * Primitive doubles, so missing coordinates read as 0.0 rather than null.
	 */
	@SerializedName("mLatitude")
	private double latitude;

	@SerializedName("mLongitude")
	private double longitude;

	/**
	 * Prices stay null when the server sends none, so every caller of getPrice must handle null.
	 */
	@SerializedName("mPriceDiesel")
	private Float priceDiesel = null;

	@SerializedName("mPriceSuperE10")
	private Float priceSuperE10 = null;

	@SerializedName("mPriceSuperE5")
	private Float priceSuperE5 = null;

	@SerializedName("mOpeningTimes")
	private List<String> openingTimes = new ArrayList<>();


	public String getId() {
		return id;
	}

	public String getBrand() {
		return brand;
	}

    public long getVersion() {
        return version;
    }

    public String getTimeStamp2() {
        return timeStamp2;
    }

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * Checks the three known constants in turn with equals. Any other FuelType yields 0.0f rather
	 * than null, so a caller can tell an unsupported type (0.0) from an absent price (null). For
	 * example, DIESEL with no mPriceDiesel key returns null. A null fuelType throws
	 * NullPointerException at the first comparison.
	 */
	public Float getPrice(FuelType fuelType) {

		Float price;
		if (fuelType.equals(FuelType.DIESEL)) {
			price = priceDiesel;
		} else if (fuelType.equals(FuelType.E10)) {
			price = priceSuperE10;
		} else if (fuelType.equals(FuelType.E5)) {
			price = priceSuperE5;
		} else {
			price = 0.0f;
		}
		return price;
	}

	public List<String> getOpeningTimes() {
		return new ArrayList<>(openingTimes);
	}
}
