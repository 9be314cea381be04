/*
 * Holds one ad image and where its pixels come from: either encoded image data kept in the object
 * or a drawable resource id of the app. The fromCache flag picks the branch in both getDrawable
 * and decodeBitmap, so the same object can be drawn either way. Fields carry one-letter Gson names
 * for JSON mapping, and the shown flag is read and written by ImpressionTracker while a visibility
 * check is pending.
 */
package selrilix.android.sparpionierbase.imagedownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import selrilix.android.sparpionierbase.main.AppLog;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.module.util.ByteArrayConverter;

public class AdImage {
	public enum AdType { TYPE_1X1, TYPE_1X2 }
	public enum AdCategory { BANNER, BRAND_HIGHLIGHT_IMAGE, BRAND_HIGHLIGHT_TEXT, PRODUCT_IMAGE }

	/**
	 * Encoded image content for cached ads, turned into bytes by ByteArrayConverter; the resource
	 * constructor also stores the resource id string here.
	 */
	@SerializedName("a") private String imageData;
	@SerializedName("b") private String resourceId;
	@SerializedName("c") private String queryUrl;
	@SerializedName("d") private String fromDate;
	@SerializedName("e") private String tillDate;
	@SerializedName("f") private AdType adType;
	@SerializedName("h") private String queryKey;
	/**
	 * One-based index into AdCategory, because getCategory subtracts one: the default
	 * PRODUCT_IMAGE ordinal 3 plus 1 gives 4, which maps back to PRODUCT_IMAGE, and 1 maps to
	 * BANNER.
	 */
	@SerializedName("i") private int categoryIndex = AdCategory.PRODUCT_IMAGE.ordinal() + 1;
	@SerializedName("j") private boolean fromCache = true;
	@SerializedName("k") private boolean shown = false;
	@SerializedName("l") private String packageName;


	/**
	 * Builds an ad backed by a bundled drawable: fromCache is false, so drawing goes through the
	 * resource id, and the from and till strings are fixed.
	 */
	public AdImage(int resourceId, String queryUrl, AdType adType) {
		this.imageData = String.valueOf(resourceId);
		this.resourceId = String.valueOf(resourceId);
		this.queryUrl = queryUrl;
		this.fromDate = "01.01.10";
		this.tillDate = "31.12.99";
		this.adType = adType;
		this.fromCache = false;
	}

	/**
	 * Sets only the type; every other field keeps its initializer.
	 */
	public AdImage(AdType type) {
		this.adType = type;
	}

	/**
	 * Values outside 1 to 4 throw ArrayIndexOutOfBoundsException.
	 */
	public AdCategory getCategory() {
		return AdCategory.values()[categoryIndex -1];
	}

	public String getImageData() {
		return imageData;
	}

	public String getResourceId() {
		return resourceId;
	}

	public String getTillDate() {
		return tillDate;
	}

	public String getQueryUrl() {
		return queryUrl;
	}

	public AdType getAdType() {
		return adType;
	}

	/**
	 * A resource id that isn't a number makes Integer.valueOf throw NumberFormatException here,
	 * whereas decodeBitmap catches it and returns null.
	 */
	public synchronized Drawable getDrawable(Context context) {
		if (fromCache) {
			return new BitmapDrawable(AppUtils.getAppContext().getResources(), decodeBitmap(context));
		} else {
            return  ResourcesCompat.getDrawable(AppUtils.getAppContext().getResources(), Integer.valueOf(resourceId), null);
		}
	}

    /**
     * Returns null when the data can't be turned into bytes, when BitmapFactory can't decode the
     * bytes, or when resourceId isn't a number. inScaled false loads the resource at its stored
     * pixel size instead of scaling it for screen density.
     */
    @SuppressWarnings("deprecation")
	public synchronized Bitmap decodeBitmap(Context context) {
        Bitmap bitmap = null;
        if (fromCache) {
            byte[] byteArr=null;
            try {
                byteArr = ByteArrayConverter.toByteArray(imageData);
            } catch (IOException e) {
                AppLog.error(this, "Umwandlung in ein byteArray hat nicht geklappt...");
                e.printStackTrace();
                return null;
            }
            return BitmapFactory.decodeByteArray(byteArr, 0, byteArr.length);

        } else {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            try {
                bitmap = BitmapFactory.decodeResource(
                        AppUtils.getAppContext().getResources(),
                        Integer.parseInt(resourceId), opts);
            } catch (NumberFormatException nfe) {/* Ignore */
            }
        }
        return bitmap;
    }

	public boolean isFromCache() {
		return fromCache;
	}

	public String getQueryKey() {
		return queryKey;
	}

	public String getPackageName() {
		return packageName;
	}

	/**
	 * Switches every later draw to the encoded-data branch; nothing sets the flag back to false.
	 */
	public void markFromCache() {
		this.fromCache = true;
	}

	public boolean isShown() {
		return shown;
	}

	/**
	 * ImpressionTracker sets this when a visibility check starts and clears it when the view was
	 * off screen after the delay.
	 */
	public void setShown(boolean shown) {
		this.shown = shown;
	}

	public void logInfo() {
		AppLog.debug(
                this,
				new StringBuilder("Query/URL: ").append(queryUrl).append(", package: ")
						.append(packageName).append(", from: ").append(fromDate)
						.append(", till: ").append(tillDate).append(", type: ")
						.append(adType).append(", fromCache: ").append(fromCache)
						.append(", name: ").append(resourceId).toString());
	}
}
