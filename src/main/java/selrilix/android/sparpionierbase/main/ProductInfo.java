/*
 * Declares what a product variant supplies to shared screens: its edition, view style and search
 * handler, its rating levels with a value and an icon for each, launch components and scoring.
 * Every default method forwards to one abstract method under another name. An implementation
 * therefore supplies only the abstract methods, and each alias follows whatever its target
 * returns.
 */
package selrilix.android.sparpionierbase.main;

import android.content.ComponentName;

import selrilix.android.sparpionierbase.ads.OfferBase.RatingLevel;
import selrilix.android.sparpionierbase.dialog.ViewStyle;
import selrilix.android.sparpionierbase.module.SearchHandler;

import java.math.BigDecimal;
import java.util.List;

public interface ProductInfo {

	Edition getEdition();

	ViewStyle getStore();

	void reset();

	SearchHandler getModule();

	boolean getFlag(String flag, boolean current);

	double computeScore(double accu, BigDecimal mul, double total);

	double scoreOf(RatingLevel level);

	int getSmileyPoints(RatingLevel l);

	float getRatio();

	int getSmileyCount(RatingLevel l);

	ComponentName componentFor(LaunchTarget t);

	int getCount();

	RatingLevel smileyForValue(Double d);

	List<RatingLevel> smileyTypes();

	/**
	 * Alias of smileyForValue; the Double is passed on unchanged.
	 */
	default RatingLevel getRatingLevel(Double d) { return smileyForValue(d); }

	default List<RatingLevel> getRatingLevels() { return smileyTypes(); }

	default double calculateRating(double accu, BigDecimal mul, double total) { return computeScore(accu, mul, total); }

	default double getRatingValue(RatingLevel level) { return scoreOf(level); }

	/**
	 * getRatingIcon through getImageResource all return getSmileyCount, not getSmileyPoints; the
	 * savings screen passes that value to ContextCompat.getDrawable as a drawable resource id.
	 */
	default int getRatingIcon(RatingLevel l) { return getSmileyCount(l); }

	default int getRatingImage(RatingLevel l) { return getSmileyCount(l); }

	default int getEmotionIcon(RatingLevel l) { return getSmileyCount(l); }

	default int getEmotionDrawableRes(RatingLevel l) { return getSmileyCount(l); }

	default int getImageResource(RatingLevel l) { return getSmileyCount(l); }

	default ComponentName getComponent(LaunchTarget t) { return componentFor(t); }

	default int getPlaceCount() { return getCount(); }

	default float getDensity() { return getRatio(); }

	default ViewStyle getViewStyle() { return getStore(); }

	default SearchHandler getPageManager() { return getModule(); }

	default SearchHandler getListingOpener() { return getModule(); }

	default SearchHandler getListingNavigator() { return getModule(); }

	default SearchHandler getSearchController() { return getModule(); }

	/**
	 * Forwards both arguments to getFlag in the same order, so message arrives as the flag name
	 * and stale as the current value.
	 */
	default boolean handleErrorMessage(String message, boolean stale) { return getFlag(message, stale); }

	enum LaunchTarget {
		START_ACTIVITY, WIDGET
	}

	enum Edition {
		FREE, PRO
	}
}
