/*
 * Models a user report that some detail of a gas station is wrong, pairing the station with one of
 * eleven complaint kinds and, depending on the kind, a corrected price or a free-text note. Each
 * of the three constructors accepts only its own group of kinds: status kinds, price kinds, or
 * station-data kinds. With any other kind a constructor logs a warning and leaves every field
 * null. The display text of each kind is read from string resources through an application context
 * fetched once when the class is initialized.
 */
package selrilix.android.sparpionierbase.gasoline;

import android.content.Context;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.ads.GasStationDetail;

public class Complaint {
	/**
	 * Read when Complaint is initialized, at the latest on the first toString call of a complaint
	 * kind, so AppUtils must already hold a context by then.
	 */
	private static Context appContext = AppUtils.getAppContext();
	
	/**
	 * toString yields a localized label rather than the constant name, so display code shows
	 * translated text while name() still gives the identifier.
	 */
	public enum ComplaintType {
		wrongStatusOpen {
			@Override
			public String toString() {
				return appContext.getString(R.string.complaint_type_wrongStatusOpen);
			}
		}, wrongStatusClosed {
			@Override
			public String toString() {
				return appContext.getString(R.string.complaint_type_wrongStatusClosed);
			}
		}, wrongPriceE5 {
			@Override
			public String toString() {
				return appContext.getString(R.string.complaint_type_wrongPriceE5);
			}
		}, wrongPriceE10 {
			@Override
			public String toString() {
				return appContext.getString(R.string.complaint_type_wrongPriceE10);
			}
		}, wrongPriceDiesel {
			@Override
			public String toString() {
				return appContext.getString(R.string.complaint_type_wrongPriceDiesel);
			}
		}, wrongPetrolStationName {
			@Override
			public String toString() {
				return appContext.getString(R.string.complaint_type_wrongPetrolStationName);
			}
		}, wrongPetrolStationBrand {
			@Override
			public String toString() {
				return appContext.getString(R.string.complaint_type_wrongPetrolStationBrand);
			}
		}, wrongPetrolStationStreet {
			@Override
			public String toString() {
				return appContext.getString(R.string.complaint_type_wrongPetrolStationStreet);
			}
		}, wrongPetrolStationHouseNumber {
			@Override
			public String toString() {
				return appContext.getString(R.string.complaint_type_wrongPetrolStationHouseNumber);
			}
		}, wrongPetrolStationPostcode {
			@Override
			public String toString() {
				return appContext.getString(R.string.complaint_type_wrongPetrolStationPostcode);
			}
		}, wrongPetrolStationPlace {
			@Override
			public String toString() {
				return appContext.getString(R.string.complaint_type_wrongPetrolStationPlace);
			}
		}
	}
	
	private ComplaintType complaintType;
	private GasStationDetail station;
	/**
	 * Boxed so that null means no price was given; only the price constructor sets it.
	 */
	private Float price = null;
	private Double secondaryValue = null;
	private Double tertiaryValue = null;
	/**
	 * Set only by the station-data constructor, stored as given, including null.
	 */
	private String note = null;
	
	/**
	 * Status complaints carry no extra value. Another kind logs a warning and yields an object
	 * whose kind and station are null; a null kind throws NullPointerException at the first equals
	 * call.
	 */
	public Complaint(GasStationDetail station, ComplaintType complaintType) {
		if(complaintType.equals(ComplaintType.wrongStatusOpen) || complaintType.equals(ComplaintType.wrongStatusClosed)) {
			this.complaintType = complaintType;
			this.station = station;
		} else
			AppLog.warn(this, "Wrong constructor used");
	}
	
	/**
	 * Accepts only the E5, E10 and Diesel price kinds; the primitive price is boxed, e.g. 1.459f
	 * becomes the Float that getPrice later returns.
	 */
	public Complaint(GasStationDetail station, ComplaintType complaintType, float price) {
		if(complaintType.equals(ComplaintType.wrongPriceE5) || complaintType.equals(ComplaintType.wrongPriceE10) || complaintType.equals(ComplaintType.wrongPriceDiesel)) {
			this.complaintType = complaintType;
			this.station = station;
			this.price = Float.valueOf(price);
		} else
			AppLog.warn(this, "Wrong constructor used");
	}
	
	/**
	 * For a wrong station name, brand, street, house number, postcode or place.
	 */
	public Complaint(GasStationDetail station, ComplaintType complaintType, String note) {
		if(complaintType.equals(ComplaintType.wrongPetrolStationName) || complaintType.equals(ComplaintType.wrongPetrolStationBrand)
				|| complaintType.equals(ComplaintType.wrongPetrolStationStreet) || complaintType.equals(ComplaintType.wrongPetrolStationHouseNumber)
				|| complaintType.equals(ComplaintType.wrongPetrolStationPostcode) || complaintType.equals(ComplaintType.wrongPetrolStationPlace)) {
			this.complaintType = complaintType;
			this.station = station;
			this.note = note;
		} else
			AppLog.warn(this, "Wrong constructor used");
	}

	public ComplaintType getComplaintType() {
		return complaintType;
	}

	public GasStationDetail getStation() {
		return station;
	}

	/**
	 * Null unless the price constructor accepted the kind.
	 */
	public Float getPrice() {
		return price;
	}
	
	public String getNote() {
		return note;
	}
}
