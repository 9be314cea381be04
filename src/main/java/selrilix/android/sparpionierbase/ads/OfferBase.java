/*
 * Shared base for offer types read by Gson, holding offer id, rating and reference id as protected
 * fields for subclasses and their constructors to set. getRatingLevel stores no level; on each
 * call it passes the raw rating to the navigator obtained from AppGlobals.
 */
package selrilix.android.sparpionierbase.ads;

import selrilix.android.sparpionierbase.main.AppGlobals;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public abstract class OfferBase implements Serializable {

	@SerializedName("mOfferSecId")
	protected String offerSecId;

	@SerializedName("mRating")
	protected Double rating;

	@SerializedName("mRefId")
	protected String refId;

	public enum RatingLevel {
		BAD,
		NEUTRAL,
		GOOD,
		TOP,
		SUPER
	}

	public String getOfferSecId() {
		return offerSecId;
	}

	public RatingLevel getRatingLevel() {
		return AppGlobals.getNavigator().getRatingLevel(rating);
	}

	public String getRefId() {
		return refId;
	}
}
