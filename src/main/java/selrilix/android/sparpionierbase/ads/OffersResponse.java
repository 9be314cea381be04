/*
 * Gson target combining offer details and favourite items under two keys. Neither list is
 * initialized, so each is null when its key is absent.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;
import java.util.List;

public class OffersResponse {

	@SerializedName("mOfferDetails")
	private List<OfferDetail> offerDetails;

	@SerializedName("mFavouriteList")
	private List<FavouriteList.FavouriteItem> favouriteList;

	public List<OfferDetail> getOfferDetails() {
		return offerDetails;
	}

	public List<FavouriteList.FavouriteItem> getFavouriteList() {
		return favouriteList;
	}
}
