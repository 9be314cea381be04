/*
 * Gson target wrapping a list of offer details, which has no default and is null when
 * mOfferDetails is absent.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class OfferDetailsResponse {

	@SerializedName("mOfferDetails")
	private List<OfferDetail> offerDetails;

	OfferDetailsResponse() {
	}

	public List<OfferDetail> getOfferDetails() {
		return offerDetails;
	}
}
