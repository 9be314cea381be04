/*
 * Gson target for a list of special offers, each with an id, a description, validity strings and a
 * market name. The list starts empty, so it is not null when mSpecialOffersList is absent.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

public class SpecialOffers {

	@SerializedName("mSpecialOffersList")
	private List<SpecialOffer> specialOffersList = new ArrayList<>();

	public SpecialOffers() {
	}

	public List<SpecialOffer> getSpecialOffersList() {
		return specialOffersList;
	}

	public static class SpecialOffer {

		@SerializedName("mSpecialOfferId")
		private String specialOfferId;

		@SerializedName("mDescription")
		private String description;

		@SerializedName("mValidFrom")
		private String validFrom;

		@SerializedName("mValidTill")
		private String validTill;

		@SerializedName("mMarket")
		private String market;

		public String getDescription() {
			return description;
		}

		public String getValidFrom() {
			return validFrom;
		}

		public String getValidTill() {
			return validTill;
		}

		public String getMarket() {
			return market;
		}

		/**
		 * XORs the hashes of id, valid-from, valid-till and description, with null counting as 0;
		 * the market does not take part. When validFrom and validTill hold the same string, their
		 * hashes cancel, leaving only id ^ description.
		 */
		@Override
		public int hashCode() {
			return (specialOfferId == null ? 0 : specialOfferId.hashCode())
					^ (validFrom == null ? 0 : validFrom.hashCode())
					^ (validTill == null ? 0 : validTill.hashCode())
					^ (description == null ? 0 : description.hashCode());
		}
	}
}
