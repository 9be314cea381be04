/*
 * Gson target for a favourites response: a list of items, each with a text and an rid, plus a
 * too-many flag and the query string. The outer class and its nested item are Serializable, so
 * instances can be written through Java serialization.
 */
package selrilix.android.sparpionierbase.ads;

import com.google.gson.annotations.SerializedName;
import java.io.Serializable;
import java.util.List;

public class FavouriteList implements Serializable {
	private static final long serialVersionUID = 7526478585858776147L;

	@SerializedName("mFavouriteList")
	private List<FavouriteItem> favouriteList;

	@SerializedName("mTooMany")
	private Boolean tooMany;

	@SerializedName("mQuery")
	private String query;

	public List<FavouriteItem> getFavouriteList() {
		return favouriteList;
	}


    public Boolean getTooMany() {
        return tooMany;
    }

    public String getQuery() {
		return query;
	}

	public static class FavouriteItem implements Serializable {

		private static final long serialVersionUID = 7526478585848776147L;

		@SerializedName("mArtikeltext")
		private String text;

        @SerializedName("mRid")
		private String rid;

		public String getText() {
			return text;
		}

		public String getRid() {
			return rid;
		}

		/**
		 * Any code that formats an item through toString sees only the article text, which is null
		 * when the key was absent.
		 */
		@Override
		public String toString() {
			return text;
		}
	}
}
