/*
 * Gson target holding a ranking list and a favourite list, both of SearchResultOffer entries. Both
 * start empty, and the getters return the stored lists themselves, so edits by callers change this
 * object.
 */
package selrilix.android.sparpionierbase.ads;

import selrilix.android.sparpionierbase.ads.SearchResult.SearchResultOffer;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class RankingAndFavourites {

	@SerializedName("mOfferRankingList")
	private List<SearchResultOffer> offerRankingList = new ArrayList<>();

	@SerializedName("mFavouriteList")
	private List<SearchResult.SearchResultOffer> favouriteList = new ArrayList<>();

	public List<SearchResultOffer> getOfferRankingList() {
		return offerRankingList;
	}

	public List<SearchResult.SearchResultOffer> getFavouriteList() {
		return favouriteList;
	}
}
