package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;

/*
 * Class for data container holding summary for one gas station,
 * including distance information
 * 
 * Gas Station Summary Attributes:
 * 
 * id:          id
 * brand:       brand name
 * address1:    first address line
 * address2:    second address line
 * distance:    distance
 * price:       price for selected fuel type (may be null)
 * timeStamp:   date/time of price
 */
public class GasStationSummary {


	///////////////////////////////////////////////////////////////////////////
	// member variables 
	///////////////////////////////////////////////////////////////////////////

	@SerializedName("mId")
	private String id	= "";

	/**
	 * Text fields fall back to "Unbekannt" when the key is absent, but timeStamp has no default
	 * and may be null.
	 */
	@SerializedName("mBrand")
	private String brand = "Unbekannt";

	@SerializedName("mAddress1")
	private String address1 = "Unbekannt";

	@SerializedName("mAddress2")
	private String address2 = "Unbekannt";

	@SerializedName("mPrice")
	private Float price = null;

	/**
	 * The distance arrives as a string and is kept unparsed.
	 */
	@SerializedName("mDistance")
	private String distance = "Unbekannt";

	@SerializedName("mTimeStamp")
	private String timeStamp;


	///////////////////////////////////////////////////////////////////////////
	// Getters 
	///////////////////////////////////////////////////////////////////////////

	/**
	 * Get id
	 * 
	 * @return id
	 */
	public String getId() {
		return id;	
	}
	

	/**
	 * Get brand name
	 * 
	 * @return brand name
	 */
	public String getBrand() {
		return brand;
	}


	/**
	 * Get first address line
	 * 
	 * @return first address line
	 */
	public String getAddress1() {
		return address1;
	}


	/**
	 * Get second address line
	 * 
	 * @return second address line
	 */
	public String getAddress2() {
		return address2;
	}


	/**
	 * Get price
	 * 
	 * @return selected price 
	 */
	public Float getPrice() {
		// Null means no price exists for the selected fuel type.
		return price;
	}


	/**
	 * Get distance
	 * 
	 * @return distance
	 */
	public String getDistance() {
		return distance;
	}


    public String getTimeStamp() {
        return timeStamp;
    }
}
