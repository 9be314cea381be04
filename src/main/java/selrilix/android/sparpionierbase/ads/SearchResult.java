/*
 * Gson target for a search response: a SearchStatus, the search name, a category flag,
 * suggestions, offer items, other list strings and matching markets. Offers and markets use the
 * nested SearchResultOffer and SearchResultMarket types. All three classes are Serializable with
 * fixed serialVersionUIDs, so they can be written through Java serialization. Gson matches the
 * status and result type enums by constant name, so the JSON must use exactly those spellings.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SearchResult implements Serializable {

	private static final long serialVersionUID = 2162448460425420572L;

	/**
	 * A string that matches no SearchStatus constant leaves this null, so check for null before
	 * switching on getStatus.
	 */
	@SerializedName("mStatus")
	private SearchStatus status;

	@SerializedName("mSearchName")
	private String searchName;

	/**
	 * isQueryIsCategory unboxes this field, so it may only be called when mQueryIsCategory was
	 * present; a null value throws NullPointerException.
	 */
	@SerializedName("mQueryIsCategory")
	private Boolean queryIsCategory;

	/**
	 * No default, so getSuggestionList returns null when the key is absent.
	 */
	@SerializedName("mSuggestionList")
	private List<String> suggestionList;

	@SerializedName("mItemList")
	private List<SearchResultOffer> itemList = new ArrayList<>();

	@SerializedName("mOtherListItems")
	private List<String> otherListItems = new ArrayList<>();

	@SerializedName("mMarketList")
    private List<SearchResultMarket> marketList = new ArrayList<>();

	public String getSearchName() {
		return searchName;
	}

	public SearchStatus getStatus() {
		return status;
	}

	public List<String> getSuggestionList() {
		return suggestionList;
	}

    /**
     * The only setter here; it replaces the list reference rather than copying the given list.
     */
    public void setOtherListItems(List<String> otherListItems) {
        this.otherListItems = otherListItems;
    }

	public List<SearchResultOffer> getItemList() {
		return itemList;
	}

	public boolean isQueryIsCategory() {
		return queryIsCategory;
	}

	public List<SearchResultMarket> getMarketList() {
		return marketList;
	}

	public enum SearchStatus {
		Nonsense,
		NoOfferFound,
		NoOfferInCategorieFound,
		SimilarOfferFound,
		CategorieFound,
		SimilarCategorieFound,
		OfferFound,
		MarketFound,
		MarketFoundButNotNearby,
		MarketFoundButNoOffers,
		MoreThanOneMarketFound
	}

	public static class SearchResultOffer implements Serializable {

		private static final long serialVersionUID = 3619734018203857324L;

		@SerializedName("mOfferSecId")
		private String offerSecId;

		@SerializedName("mMarketSecId")
		private String marketSecId;

		@SerializedName("mText1")
		private String text1;

		@SerializedName("mText2")
		private String text2;

		@SerializedName("mText3")
		private String text3;

		@SerializedName("mDistance")
		private String distance;

		/**
		 * Boxed Double that stays null when the server omits mEmotion.
		 */
		@SerializedName("mEmotion")
		private Double emotion;

		@SerializedName("mDate")
		private String date;

		/**
		 * Boxed so that an absent key is possible; isBestOffer uses Boolean.TRUE.equals, so both
		 * null and false give false.
		 */
		@SerializedName("mBestOffer")
		private Boolean bestOffer;

		@SerializedName("mResultType")
		private ResultType resultType;

        /**
         * Price fields default to empty strings, so missing keys yield "" rather than null.
         */
        @SerializedName("mPrice")
        private String price = "";

        @SerializedName("mBasePrice")
        private String basePrice = "";

        @SerializedName("mPriceSubtext")
        private String priceSubtext = "";

        public String getOfferSecId() {
			return offerSecId;
		}

		public String getMarketSecId() {
			return marketSecId;
		}

		public String getText1() {
			return text1;
		}

		public String getText2() {
			return text2;
		}

        public String getText3() {
            return text3;
        }

		public String getDistance() {
			return distance;
		}

		public Double getEmotion() {
			return emotion;
		}

		public String getDate() {
			return date;
		}

		public boolean isBestOffer() {
			return Boolean.TRUE.equals(bestOffer);
		}

		public ResultType getResultType() {
			return resultType;
		}

		/**
		 * Returns only the first text line, which is null when mText1 was absent.
		 */
		@Override
		public String toString() {
			return text1;
		}

		/**
		 * Gson fills resultType only when the JSON value names one of these three constants
		 * exactly; any other value leaves it null.
		 */
		public enum ResultType {
			RT_BestResultNear,
			RT_BestResultNext,
			RT_BestResultTotal
		}

        public String getPrice() {
            return price;
        }
    }

	/**
	 * Summary of a matching market. Coordinates are boxed Doubles that stay null when absent, and
	 * the distance is kept as text.
	 */
	public static class SearchResultMarket implements Serializable {

		private static final long serialVersionUID = -6446354447256361078L;

		@SerializedName("mName")
		private String name;

		@SerializedName("mAddress")
		private String address;

		@SerializedName("mTown")
		private String town;

		@SerializedName("mMarketSecId")
		private String marketSecId;

		@SerializedName("mLatitude")
		private Double latitude;

		@SerializedName("mLongitude")
		private Double longitude;

		@SerializedName("mDistance")
		private String distance;

		public String getName() {
			return name;
		}

		public String getAddress() {
			return address;
		}

		public String getTown() {
	        return town;
	    }

		public String getMarketSecId() {
			return marketSecId;
		}

		public Double getLongitude() {
			return longitude;
		}

		public Double getLatitude() {
			return latitude;
		}

		public String getDistance() {
			return distance;
		}
	}
}
