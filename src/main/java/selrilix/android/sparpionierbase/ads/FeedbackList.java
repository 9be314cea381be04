package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * Gson target for a feedback list whose items carry a text, a market id, a rating and an integer
 * type. The list starts empty, so getItems returns an empty list rather than null when mList is
 * absent.
 */
public class FeedbackList {

	@SerializedName("mList")
	private List<FeedbackItem> items = new ArrayList<>();

	public List<FeedbackItem> getItems() {
		return items;
	}

	public static class FeedbackItem {

		@SerializedName("mText")
		private String text;

		@SerializedName("mMarketSecId")
		private String marketSecId;

		@SerializedName("mRating")
		private Float rating;

		/**
		 * Primitive int, so a missing mTyp reads as 0, while a missing rating stays null.
		 */
		@SerializedName("mTyp")
		private int type;

		public String getText() {
			return text;
		}

		public String getMarketSecId() {
			return marketSecId;
		}

		public Float getRating() {
			return rating;
		}

		public int getType() {
			return type;
		}
	}
}
