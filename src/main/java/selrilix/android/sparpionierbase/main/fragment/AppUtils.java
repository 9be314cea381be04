/*
 * Holds app-wide state behind static accessors: the application context, the ProductInfo given to
 * setNavigator, the ScreenFactory, and a lazily loaded "Options" store behind the saved location,
 * the shopping-list sync switch and the Google account name. Most helpers read appContext, so
 * setAppContext must run before them. showSmileyInfo and startMainActivity also need setNavigator
 * first. The page navigator and the toolbar are not stored here. They are looked up in
 * ActivityHelper and so follow whichever activity is current.
 */
package selrilix.android.sparpionierbase.main.fragment;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;

import selrilix.android.sparpionierbase.ads.OfferBase.RatingLevel;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.ProductInfo;
import selrilix.android.sparpionierbase.main.ScreenFactory;
import selrilix.android.sparpionierbase.main.ToolbarNavigator;
import selrilix.android.wondaapp.informationactivity.InformationActivity;
import selrilix.android.wondaapp.informationactivity.ResourceArrays;

/**
 * Statische Helfer der App: Kontext, Navigator, aktuelle Seite, Standort und Einstellungen.
 */
public class AppUtils {

	public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

	/**
	 * Holds the application context when one exists, so this static field keeps no activity alive.
	 */
	private static Context appContext;
	private static ProductInfo navigator;
	private static ScreenFactory pageGroup;
	private static GeoPlace location;
	/**
	 * Null until getOptions first runs; after that every option getter and setter shares this
	 * instance.
	 */
	private static ContextCache options;

	public static void setAppContext(Context context) {
		// An Application is kept as it is. Any other context is replaced by its application
		// context, unless that is null.
		appContext = context instanceof android.app.Application || context.getApplicationContext() == null
				? context : context.getApplicationContext();
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static void setNavigator(ProductInfo productInfo) {
		navigator = productInfo;
	}

	public static ProductInfo getNavigator() {
		return navigator;
	}

	public static void setPageGroup(ScreenFactory factory) {
		pageGroup = factory;
	}

	/**
	 * Die Fabrik der Seiten, Listeneintraege und Angebotslisten der App.
	 */
	public static ScreenFactory getPageGroup() {
		return pageGroup;
	}

	/**
	 * Die Seitenverwaltung der Activity, die gerade im Vordergrund ist.
	 */
	public static ActivityHelper.Navigator getPageManager() {
		// The navigator is held statically in ActivityHelper and forwards each call to the
		// activity that is current at the time of the call.
		return ActivityHelper.getNavigator();
	}

	/**
	 * Die Werkzeugleiste der aktuellen Activity.
	 */
	public static ToolbarNavigator getResultListener() {
		// Null while no ActivityHelper is current, for example once the last one has been
		// destroyed.
		ActivityHelper current = ActivityHelper.getCurrent();
		return current != null ? current.getToolbarNavigator() : null;
	}

	public static ToolbarNavigator getActionBarHelper() {
		return getResultListener();
	}

	public static AppUtils getModuleManager() {
		return new AppUtils();
	}

	public ScreenFactory getGasolineModule() {
		return getPageGroup();
	}

	private static ContextCache getOptions() {
		// Created and loaded from appContext on first access only.
		if (options == null) {
			options = new ContextCache("Options");
			options.load(appContext);
		}
		return options;
	}

	public static GeoPlace getLocation() {
		// Without an app context nothing is read and null comes back; a null result is looked up
		// again on the next call.
		if (location == null && appContext != null) {
			location = getOptions().get("location", GeoPlace.class);
		}
		return location;
	}

	public static void setLocation(GeoPlace place) {
		// Both the cached field and the store are updated, and the store is saved at once.
		location = place;
		getOptions().put("location", place);
		getOptions().save();
	}

	/**
	 * Ob die Einkaufsliste ueber Google Drive abgeglichen wird.
	 */
	public static boolean isSlSyncChecked() {
		// False when the key was never written.
		return getOptions().get("slSyncChecked", Boolean.class, false);
	}

	public static void setSlSyncChecked(boolean checked) {
		getOptions().put("slSyncChecked", checked);
		getOptions().save();
	}

	public static String getGoogleAccount() {
		return getOptions().get("googleAccount", String.class);
	}

	public static void setGoogleAccount(String accountName) {
		getOptions().put("googleAccount", accountName);
		getOptions().save();
	}

	public static void clearGoogleAccount() {
		getOptions().remove("googleAccount");
		getOptions().save();
	}

	public static int dpToPx(float dp) {
		// Rounded to the nearest pixel: 48 dp at density 2.0 gives 96 px, 10 dp at density 1.5
		// gives 15 px.
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				appContext.getResources().getDisplayMetrics()));
	}

	public static int getColor(int colorRes) {
		return ContextCompat.getColor(appContext, colorRes);
	}

	/**
	 * Eine eingefaerbte Kopie des Bildes.
	 */
	public static Drawable getTintedDrawable(int drawableRes, int color) {
		// mutate() gives this drawable its own state, so the tint does not spread to other
		// drawables loaded from the same resource.
		Drawable drawable = ContextCompat.getDrawable(appContext, drawableRes).mutate();
		drawable = DrawableCompat.wrap(drawable);
		DrawableCompat.setTint(drawable, color);
		// SRC_IN keeps the image's shape and replaces its colors with the tint.
		DrawableCompat.setTintMode(drawable, PorterDuff.Mode.SRC_IN);
		return drawable;
	}

	public static void tintCompoundDrawables(TextView view, int color) {
		for (Drawable drawable : view.getCompoundDrawables()) {
			if (drawable != null) {
				drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * "1,99 €", "1.299,00" oder "0.99" als Betrag; ohne Ziffern 0.
	 */
	public static BigDecimal parsePrice(String price) {
		if (price == null) {
			return BigDecimal.ZERO;
		}
		// Everything but digits, commas and dots is dropped: "1,99 €" becomes "1,99".
		String digits = price.replaceAll("[^0-9,.]", "");
		// A comma is taken as the decimal separator, so dots are thousands separators and removed:
		// "1.299,00" becomes "1299.00". Without a comma a dot stays the decimal point, as in
		// "0.99".
		if (digits.indexOf(',') >= 0) {
			digits = digits.replace(".", "").replace(',', '.');
		}
		// Input without digits, such as "€" or ".", yields zero instead of a parse error.
		if (digits.isEmpty() || digits.equals(".")) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(digits);
	}

	/**
	 * Heute, 0:00 Uhr.
	 */
	public static Date getStartOfToday() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTime();
	}

	/**
	 * Tage bis zum naechsten gegebenen Wochentag (Calendar.MONDAY ...), 0 bis 7; heute zaehlt (0),
	 * solange die Erinnerungsstunde hour noch bevorsteht, sonst ist der naechste in einer Woche gemeint.
	 */
	public static int daysUntilWeekday(int weekday, int hour) {
		Calendar now = Calendar.getInstance();
		// Adding 7 keeps the difference non-negative: a Monday (2) seen on a Wednesday (4) gives
		// (2 - 4 + 7) % 7 = 5.
		int days = (weekday - now.get(Calendar.DAY_OF_WEEK) + 7) % 7;
		// On the weekday itself the result is 0 before the hour and 7 from the hour on: on a
		// Monday at 10 with hour 9 the result is 7.
		return days == 0 && now.get(Calendar.HOUR_OF_DAY) >= hour ? 7 : days;
	}

	public static String getDensityBucket() {
		int dpi = appContext.getResources().getDisplayMetrics().densityDpi;
		// Each bucket takes every dpi up to its standard value, so 420 dpi lands in xxhdpi (up to
		// 480).
		if (dpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
		if (dpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
		if (dpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
		if (dpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
		if (dpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
		return "xxxhdpi";
	}

	public static String getScreenLayoutSize() {
		// The mask isolates the size bits of screenLayout; any other value yields "undefined".
		switch (appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL: return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL: return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE: return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE: return "xlarge";
			default: return "undefined";
		}
	}

	private static PackageInfo getPackageInfo() {
		try {
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package yields null; the version getters then fall back to "" and 0.
			return null;
		}
	}

	public static String getAppVersionName() {
		PackageInfo info = getPackageInfo();
		return info != null && info.versionName != null ? info.versionName : "";
	}

	public static int getAppVersionCode() {
		PackageInfo info = getPackageInfo();
		return info != null ? info.versionCode : 0;
	}

	/**
	 * Ob die Ansicht mindestens teilweise auf dem Bildschirm zu sehen ist.
	 */
	public static boolean isViewVisibleOnScreen(View view) {
		if (view == null || !view.isShown()) {
			return false;
		}
		Rect rect = new Rect();
		// getGlobalVisibleRect is false when the view is fully clipped; the size checks also
		// reject an empty visible area.
		return view.getGlobalVisibleRect(rect) && rect.width() > 0 && rect.height() > 0;
	}

	public static void openPlayStore(Activity activity) {
		openPlayStore(activity, activity.getPackageName());
	}

	public static void openPlayStore(Activity activity, String packageName) {
		openPlayStoreById(activity, packageName);
	}

	public static void openPlayStoreById(Context context, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// When nothing handles market: links, the web page is opened instead, with the same
			// flags as the first try.
			context.startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)).addFlags(intent.getFlags()));
		}
	}

	/**
	 * Legendentext der Bewertungsstufe.
	 */
	public static int getEmotionLegendRes(RatingLevel level) {
		switch (level) {
			case BAD: return R.string.emotion_legend_bad;
			case NEUTRAL: return R.string.emotion_legend_neutral;
			case GOOD: return R.string.emotion_legend_good;
			case TOP: return R.string.emotion_legend_top;
			// Every level other than the four named ones gets the super legend.
			default: return R.string.emotion_legend_super;
		}
	}

	/**
	 * Fuellt den Behaelter mit einer Zeile je Smiley (Bild und Legende); mit withPoints auch die
	 * Punkte der Stufe, horizontal legt die Smileys nebeneinander. headlineRes -1: keine Ueberschrift.
	 */
	public static void showSmileyInfo(Activity activity, boolean withPoints, boolean horizontal, ViewGroup container, int headlineRes) {
		if (container == null) {
			return;
		}
		container.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(activity);
		if (headlineRes != -1) {
			TextView headline = (TextView) inflater.inflate(R.layout.smiley_info, container, false);
			headline.setText(headlineRes);
			container.addView(headline);
		}
		// Rows go straight into the container, or into one horizontal line placed after the
		// headline.
		ViewGroup row = container;
		if (horizontal) {
			LinearLayout line = new LinearLayout(activity);
			line.setOrientation(LinearLayout.HORIZONTAL);
			container.addView(line);
			row = line;
		}
		// The levels and their order come from the ProductInfo given to setNavigator.
		for (RatingLevel level : navigator.smileyTypes()) {
			TextView view = (TextView) inflater.inflate(R.layout.smiley_info, row, false);
			view.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(activity, navigator.getSmileyCount(level)), null, null, null);
			view.setCompoundDrawablePadding(dpToPx(10.0F));
			String text = activity.getString(getEmotionLegendRes(level));
			if (withPoints) {
				// The plain legend is wrapped by the smiley_info_points format together with the
				// level's points.
				text = activity.getString(R.string.smiley_info_points, text, navigator.getSmileyPoints(level));
			}
			view.setText(text);
			if (horizontal) {
				// Width 0 with weight 1 gives each smiley an equal share of the line.
				view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			}
			row.addView(view);
		}
	}

	/**
	 * Startet die Einfuehrung; danach geht es mit next weiter (null: die Einfuehrung endet mit der
	 * letzten Seite).
	 */
	public static void startInformationActivity(Activity activity, Intent next) {
		Intent intent = new Intent(activity, InformationActivity.class);
		intent.putExtra("COLOR", ContextCompat.getColor(activity, R.color.primary_color));
		// "d" and "p" are always opposites, both set from whether next was given; next itself goes
		// under "j" only when not null.
		intent.putExtra("d", next != null);
		intent.putExtra("e", activity.getString(R.string.intro_welcome));
		intent.putExtra("f", activity.getString(R.string.app_name));
		intent.putExtra("g", R.drawable.favicon_sp_gross);
		if (next != null) {
			intent.putExtra("j", next);
		}
		intent.putExtra("k", ResourceArrays.getResourceIds(activity, R.array.intro_images));
		intent.putExtra("l", activity.getResources().getStringArray(R.array.intro_titles));
		intent.putExtra("m", activity.getResources().getStringArray(R.array.intro_descriptions));
		intent.putExtra("n", ResourceArrays.getChangeModes(activity, R.array.intro_change_modes));
		intent.putExtra("o", R.drawable.favicon_sp);
		intent.putExtra("p", next == null);
		activity.startActivity(intent);
	}

	/**
	 * Oeffnet die Hauptseite ueber die Start-Activity mit den gegebenen Extras.
	 */
	public static void startMainActivity(Bundle extras) {
		Intent intent = new Intent();
		intent.setComponent(navigator.componentFor(ProductInfo.LaunchTarget.START_ACTIVITY));
		// appContext is not an activity, so NEW_TASK is required. CLEAR_TOP reuses an existing
		// start activity in the task and finishes those above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (extras != null) {
			intent.putExtras(extras);
		}
		appContext.startActivity(intent);
	}
}
