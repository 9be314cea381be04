/*
 * Checks savings statistics, offer expiry and the favourites alarm by building each object
 * directly and comparing with values computed in the test. The alarm test reads the alarm
 * Robolectric recorded in AlarmManager and recomputes the expected day from the current clock.
 */
package selrilix.android.sparpionierbase.main.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import selrilix.android.sparpionierbase.ads.OfferBase.RatingLevel;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierbase.shoppinglist.OfferEntry;
import selrilix.android.sparpionierbase.shoppinglist.PeriodStats;
import selrilix.android.sparpionierpro.module.alarm.FavouritesAlarmScheduler;

/** Rules of the static helpers, through the code that uses them. */
@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void savingsParseGermanPricesAndRateBySmiley() {
        PeriodStats week = new PeriodStats();
        // Prices use the German format, with a comma for decimals and a dot for thousands.
        week.add(RatingLevel.GOOD, "1,99 €", 0.5, 2);
        week.add(RatingLevel.SUPER, "1.299,00 €", 2.0, 1);
        // The total is price times count: 1.99 × 2 + 1299.00 × 1 = 1302.98. compareTo ignores
        // scale, so a result of 1302.980 also passes.
        assertEquals(0, new BigDecimal("1302.98").compareTo(week.getTotalPrice()));
        // GOOD scores 0.5 and SUPER 1.0 of the Pro smiley points; weighted by count
        assertEquals((0.5 * 2 + 1.0) / 3, week.getAveragePrice(), 1e-9);
        assertEquals(2, week.getCountFor(RatingLevel.GOOD));
    }

    @Test
    public void offersExpireAfterTheirLastDay() {
        // Dates are written as dd.MM.yyyy, the format the entries carry.
        SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertTrue(entry(day.format(yesterday.getTime())).isExpired());
        // An offer dated today is not expired, so an offer stays valid through its last day.
        assertFalse(entry(day.format(Calendar.getInstance().getTime())).isExpired());
    }

    private static OfferEntry entry(String date) {
        // Only the date varies between entries.
        return new OfferEntry("Milch", "Milch", "Markt", "Milch 1 l", "", "", date, "0,99", "", RatingLevel.GOOD, 0.99, 1);
    }

    @Test
    public void favouritesAlarmGoesOffOnTheNextMondayOrThursdayMorning() {
        Application app = RuntimeEnvironment.getApplication();
        new FavouritesAlarmScheduler(new ContextCache("Options")).schedule(app);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        // The alarm must fall between 9:00 and 10:59 local time.
        assertTrue(at.get(Calendar.HOUR_OF_DAY) >= 9 && at.get(Calendar.HOUR_OF_DAY) <= 10);
        // the first Monday or Thursday after today, or today while its 9:00 is still ahead
        Calendar expected = Calendar.getInstance();
        // Before 9:00 the start is moved back one day, so the first step of the loop lands on
        // today. For example, Monday 8:00 goes to Sunday and then Monday, while Thursday 10:00
        // steps through Friday to Monday.
        if (expected.get(Calendar.HOUR_OF_DAY) < 9) expected.add(Calendar.DAY_OF_MONTH, -1);
        do {
            expected.add(Calendar.DAY_OF_MONTH, 1);
        } while (expected.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY && expected.get(Calendar.DAY_OF_WEEK) != Calendar.THURSDAY);
        // Only the day of the year is compared; the hour is covered above.
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
    }
}
