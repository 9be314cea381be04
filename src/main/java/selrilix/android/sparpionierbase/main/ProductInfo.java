package selrilix.android.sparpionierbase.main;

import android.content.ComponentName;

import selrilix.android.sparpionierbase.ads.RatingLevel;
import selrilix.android.sparpionierbase.dialog.ViewStyle;
import selrilix.android.sparpionierbase.module.SearchHandler;

import java.math.BigDecimal;
import java.util.List;

/**
 * Rating, smiley and launch settings that differ per product, reached through
 * AppUtils.getNavigator().
 */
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

	/**
	 * Its result is used as a drawable resource id for the smiley icon.
	 */
	int getSmileyCount(RatingLevel l);

	ComponentName componentFor(LaunchTarget t);

	int getCount();

	RatingLevel smileyForValue(Double d);

	/**
	 * Order of this list gives the order of the smiley views on the savings screen.
	 */
	List<RatingLevel> smileyTypes();

	enum LaunchTarget {
		START_ACTIVITY, WIDGET
	}

	enum Edition {
		FREE, PRO
	}
}
