/*
 * Gson target for an offer ranking list of SearchResultOffer entries, which starts empty, so a
 * missing key yields an empty list.
 */
package selrilix.android.sparpionierbase.ads;

import selrilix.android.sparpionierbase.ads.SearchResult.SearchResultOffer;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class OfferRankingResponse {

    @SerializedName("mOfferRankingList")
	private List<SearchResultOffer> offerRankingList = new ArrayList<>();

	public OfferRankingResponse() {
	}

	public List<SearchResultOffer> getOfferRankingList() {
		return offerRankingList;
	}
}
