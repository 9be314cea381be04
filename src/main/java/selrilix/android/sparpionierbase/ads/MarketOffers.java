/*
 * Gson target for one market's name, address, rating, special-offers flag and its list of offers.
 * Each nested MarketOffer extends OfferBase, which supplies offer id, rating and reference id, and
 * adds a category, an article text and a date. The offer list starts empty, so it is not null when
 * mOfferList is absent.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * Result container for the offers of a specific market
 */
public class MarketOffers {

    @SerializedName("mMarketName")
	private String marketName;

    @SerializedName("mAddress")
	private String address;

    @SerializedName("mHasSpecialOffers")
	private Boolean hasSpecialOffers;

	@SerializedName("mRating")
	private Double rating;

	@SerializedName("mOfferList")
	private List<MarketOffer> offerList = new ArrayList<>();

	public String getMarketName() {
		return marketName;
	}

	public String getAddress() {
		return address;
	}

    public Boolean getHasSpecialOffers() {
        return hasSpecialOffers;
    }

	public List<MarketOffer> getOfferList() {
		return offerList;
	}

	public Double getRating() {
		return rating;
	}

		public static class MarketOffer extends OfferBase {

        @SerializedName("mSupersupercategory")
			private String superCategory = "Unkategorisiert";

        @SerializedName("mArtikeltext")
			private String articleText;

        @SerializedName("mDate")
			private String date;

	        public MarketOffer() {}

			/**
			 * Assigns the inherited protected fields directly and leaves superCategory at its
			 * "Unkategorisiert" default.
			 */
			public MarketOffer(String offerSecId, String articleText, Double rating, String date, String refId) {
				this.offerSecId = offerSecId;
				this.articleText = articleText;
				this.rating = rating;
				this.date = date;
				this.refId = refId;
			}

			public String getSuperCategory() {
				return superCategory;
			}

			public String getArticleText() {
				return articleText;
			}


			public String getDate() {
				return date;
			}

        /**
         * XORs the hashes of offer id, rating and article text, with null counting as 0. Date,
         * category and refId take no part, so offers that differ only in those fields hash alike.
         */
        @Override
			public int hashCode() {
				return (offerSecId == null ? 0 : offerSecId.hashCode())
						^ (rating == null ? 0 : rating.hashCode())
						^ (articleText == null ? 0 : articleText.hashCode());
			}
		}

	}
