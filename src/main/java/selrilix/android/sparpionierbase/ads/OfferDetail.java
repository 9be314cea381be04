/*
 * Gson target and constructible value for one offer's full details: market id, two item texts,
 * price and base price, location and coordinates, dates, market and brand names, a reference tag
 * and a saving. It extends OfferBase for offer id, rating and reference id. It is Serializable
 * with a fixed serialVersionUID, so it can be written through Java serialization.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;

public class OfferDetail extends OfferBase implements Serializable {

	private static final long serialVersionUID = 8698656134393147102L;

	@SerializedName("mMarketSecId")
	private String marketSecId;

	@SerializedName("mItemtext1")
	private String itemText1;

	@SerializedName("mItemtext2")
	private String itemText2;

	/**
	 * Price and base price are kept as the server's text, not parsed into numbers.
	 */
	@SerializedName("mPrice")
	private String price;

	@SerializedName("mBasePrice")
	private String basePrice;

	@SerializedName("mLocation")
	private String location;

	@SerializedName("mLatitude")
	private Double latitude;

	@SerializedName("mLongitude")
	private Double longitude;

	@SerializedName("mDate")
	private String date;

	@SerializedName("mDateUntil")
	private String dateUntil;

	@SerializedName("mMarketname")
	private String marketName;

	@SerializedName("mBrandname")
	private String brandName;

	@SerializedName("mRefTag")
	private String refTag;

	/**
	 * Boxed Double, null when the server sends no saving.
	 */
	@SerializedName("mSaving")
	private Double saving;

	public OfferDetail() {
	}

	/**
	 * Sets all seventeen fields in parameter order, writing offerSecId, rating and refId into the
	 * protected fields of OfferBase. Many adjacent parameters are Strings, such as price and
	 * basePrice or date and dateUntil. Swapped arguments therefore still compile, so callers must
	 * match the order exactly.
	 */
	public OfferDetail(String offerSecId, String marketSecId, String itemText1, String itemText2, String price, String basePrice, Double rating,
					   String location, Double latitude, Double longitude, String date, String dateUntil, String marketName, String brandName,
					   String refId, String refTag, Double saving) {
		this.offerSecId = offerSecId;
		this.marketSecId = marketSecId;
		this.itemText1 = itemText1;
		this.itemText2 = itemText2;
		this.price = price;
		this.basePrice = basePrice;
		this.rating = rating;
		this.location = location;
		this.latitude = latitude;
		this.longitude = longitude;
		this.date = date;
		this.dateUntil = dateUntil;
		this.marketName = marketName;
		this.brandName = brandName;
		this.refId = refId;
		this.refTag = refTag;
		this.saving = saving;
	}

	public String getMarketSecId() {
		return marketSecId;
	}

	public String getItemText1() {
		return itemText1;
	}

	public String getItemText2() {
		return itemText2;
	}

	public String getPrice() {
		return price;
	}

	public String getBasePrice() {
		return basePrice;
	}

	public String getLocation() {
		return location;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getDate() {
		return date;
	}

	public String getDateUntil() {
		return dateUntil;
	}

	public String getMarketName() {
		return marketName;
	}

	public String getRefTag() {
		return refTag;
	}

	public Double getSaving() {
		return saving;
	}
}
