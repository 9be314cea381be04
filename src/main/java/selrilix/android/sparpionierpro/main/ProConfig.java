package selrilix.android.sparpionierpro.main;

import selrilix.android.sparpionierpro.R;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import selrilix.android.sparpionierbase.ads.OfferBase.RatingLevel;
import selrilix.android.sparpionierbase.dialog.ViewStyle;
import selrilix.android.sparpionierbase.main.ProductInfo;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.widget.PriceWidget;
import selrilix.android.sparpionierbase.module.SearchHandler;
import selrilix.android.sparpionierpro.dialogs.InfoPointsDialog;
import selrilix.android.sparpionierpro.module.ProductResultModule;

/**
 * Einstellungen der Pro-Version: Bewertung der Angebote (Smileys), Start-Activity und Widget.
 */
public class ProConfig implements ProductInfo {

	/** Anzahl der Platz-Symbole (platz1 ... platz25) der Ranglisten. */
	private static final int RANK_COUNT = 25;

	/** Die Smileys von schlecht bis super; ihre Punkte sind ihr Index. */
	private static final List<RatingLevel> LEVELS = Arrays.asList(RatingLevel.BAD, RatingLevel.NEUTRAL,
			RatingLevel.GOOD, RatingLevel.TOP, RatingLevel.SUPER);

	/** Untere Grenzen der Bewertung (1 bis 5) fuer NEUTRAL, GOOD, TOP und SUPER. */
	private static final double[] LEVEL_LIMITS = {2.5, 3.3, 4.0, 4.5};

	private final ViewStyle viewStyle = new InfoPointsDialog();

	@Override
	public Edition getEdition() {
		return Edition.PRO;
	}

	@Override
	public ViewStyle getStore() {
		return viewStyle;
	}

	/**
	 * Die Favoriten haben sich geaendert: die Widgets laden neu.
	 */
	@Override
	public void reset() {
		Context context = AppUtils.getAppContext();
		ComponentName widget = componentFor(LaunchTarget.WIDGET);
		// With no widgets placed, no broadcast is sent.
		int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(widget);
		if (ids != null && ids.length > 0) {
			// An explicit component, so only this app's widget receives the update.
			Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(widget);
			update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
			context.sendBroadcast(update);
		}
	}

	@Override
	public SearchHandler getModule() {
		return ProductResultModule.getInstance();
	}

	/**
	 * Fehlermeldungen des Servers behandelt die Pro-Version nicht selbst.
	 */
	@Override
	public boolean getFlag(String flag, boolean current) {
		return false;
	}

	/**
	 * Die Bewertung eines Artikels ist die Punktzahl seines Smileys (0 bis 1); Preis und Grundpreis
	 * aendern sie nicht.
	 */
	@Override
	public double computeScore(double accu, BigDecimal mul, double total) {
		return accu;
	}

	@Override
	public double scoreOf(RatingLevel level) {
		// The index divided by 4 gives BAD 0, NEUTRAL 0.25, GOOD 0.5, TOP 0.75 and SUPER 1.
		return getSmileyPoints(level) / (double) (LEVELS.size() - 1);
	}

	@Override
	public int getSmileyPoints(RatingLevel l) {
		return LEVELS.indexOf(l);
	}

	@Override
	public float getRatio() {
		return 1.0F;
	}

	@Override
	public int getSmileyCount(RatingLevel l) {
		switch (l) {
			// Returns a drawable resource id for the level; any level not listed gets the SUPER
			// image.
			case BAD: return R.drawable.emotion_bad;
			case NEUTRAL: return R.drawable.emotion_neutral;
			case GOOD: return R.drawable.emotion_good;
			case TOP: return R.drawable.emotion_top;
			default: return R.drawable.emotion_super;
		}
	}

	@Override
	public ComponentName componentFor(LaunchTarget t) {
		Context context = AppUtils.getAppContext();
		if (t == LaunchTarget.WIDGET) {
			return new ComponentName(context, PriceWidget.class);
		}
		return new ComponentName(context, StartActivity.class);
	}

	@Override
	public int getCount() {
		return RANK_COUNT;
	}

	/**
	 * Bewertung 1 bis 5 (null: keine) als Smiley.
	 */
	@Override
	public RatingLevel smileyForValue(Double d) {
		if (d == null) {
			return null;
		}
		int level = 0;
		// Counts the limits reached: 3.5 passes 2.5 and 3.3 but not 4.0, giving level 2 (GOOD);
		// anything below 2.5 is BAD and 4.5 or more is SUPER.
		while (level < LEVEL_LIMITS.length && d >= LEVEL_LIMITS[level]) {
			level++;
		}
		return LEVELS.get(level);
	}

	@Override
	public List<RatingLevel> smileyTypes() {
		return LEVELS;
	}
}
