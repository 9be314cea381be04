/*
 * Holds purchase statistics for one week and sums them over a calendar period. add folds one
 * purchase into an instance: it updates the item count, a count-weighted mean of navigator
 * ratings, the price totals and the counts per rating level. forPeriod turns an index into a
 * year/week range using German week numbering. aggregate then walks that range over a map from
 * year to a 53-slot array of weekly instances, treating absent years or weeks as empty. Fields
 * carry short Gson keys for JSON storage.
 */
package selrilix.android.sparpionierbase.shoppinglist;

import selrilix.android.sparpionierbase.ads.OfferBase;
import selrilix.android.sparpionierbase.main.AppGlobals;
import selrilix.android.sparpionierbase.main.AppLog;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PeriodStats implements Serializable {
    private static final long serialVersionUID = -8353682165427635674l;

    /**
     * Gson reads and writes each field under its one-letter key; JSON written under an old key
     * would not fill a renamed one.
     */
    @com.google.gson.annotations.SerializedName("a")
    private int count = 0;

    @com.google.gson.annotations.SerializedName("b")
    private double averagePrice = 0.0;

    /**
     * Purchase counts per rating level; the default constructor seeds every level the navigator
     * returns with 0, which add and getCountFor rely on.
     */
    @com.google.gson.annotations.SerializedName("e")
    private Map<OfferBase.RatingLevel, Integer> countsByCategory;

    @com.google.gson.annotations.SerializedName("c")
    private BigDecimal totalPrice;

    @com.google.gson.annotations.SerializedName("d")
    private BigDecimal totalBasePrice;

    public PeriodStats() {
        countsByCategory = new HashMap<>();
        for (OfferBase.RatingLevel type : AppGlobals.AppUtils.getNavigator().getRatingLevels()) {
            countsByCategory.put(type, 0);
        }
        totalPrice = new BigDecimal(0).setScale(2);
        totalBasePrice = new BigDecimal(0).setScale(2);
    }

    public PeriodStats(int count, double averagePrice, BigDecimal totalPrice, BigDecimal totalBasePrice, Map<OfferBase.RatingLevel, Integer> countsByCategory) {
        this.count = count;
        this.averagePrice = averagePrice;
        this.totalPrice = totalPrice;
        this.totalBasePrice = totalBasePrice;
        this.countsByCategory = countsByCategory;
    }

    public static PeriodStats forPeriod(Map<Integer, PeriodStats[]> data, int index) {
        int yearFrom, weekFrom, yearTo, weekTo;

        // Locale.GERMANY makes weeks start on Monday and week 1 the first week with at least four
        // January days, so WEEK_OF_YEAR can be 52 or 53 in early January and 1 in late December.
        Calendar calendar = Calendar.getInstance(Locale.GERMANY);
        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        int currentWeek = calendar.get(Calendar.WEEK_OF_YEAR);
        int currentYearDay = calendar.get(Calendar.DAY_OF_YEAR);

        // index: 0 = current week, 1 = current month, 2 = current year
        if(index == 0) {
            // Index 0 is the current week. A January day in week 51 or later belongs to last
            // year's week, and a December day in week 1 belongs to next year's, so the year is
            // shifted to match the week number used as key.
            if(currentWeek > 50 && currentMonth == 0) {
                yearFrom = currentYear -1;
                yearTo = currentYear - 1;
                weekFrom = currentWeek;
                weekTo = currentWeek;
            }
            else if(currentWeek == 1 && currentMonth == 11) {
                yearFrom = currentYear + 1;
                yearTo = currentYear + 1;
                weekFrom = currentWeek;
                weekTo = currentWeek;
            }
            else {
                yearFrom = currentYear;
                yearTo = currentYear;
                weekFrom = currentWeek;
                weekTo = currentWeek;
            }
        } else if(index == 1) {
            // Index 1 is the current month: these two sets move the calendar to the month's first
            // Monday, where its first week is taken to start.
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
            if (currentYearDay >= calendar.get(Calendar.DAY_OF_YEAR)) {
                //is contained in current month
                yearFrom = yearTo = currentYear;
                weekFrom = calendar.get(Calendar.WEEK_OF_YEAR);

                // The last day of the month gives the week that ends the range.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                weekTo = calendar.get(Calendar.WEEK_OF_YEAR);

                int lastWeekDayOfMonth = calendar.get(Calendar.DAY_OF_WEEK);
                // A December ending Monday to Wednesday ends in week 1 of next year under this
                // numbering, so yearTo is raised; aggregate then reads weekFrom through 53 of this
                // year and week 1 of the next.
                if (currentMonth == 11 && (lastWeekDayOfMonth >= Calendar.MONDAY && lastWeekDayOfMonth <= Calendar.WEDNESDAY))
                    ++yearTo;

            } else {
                //is contained in previous month
                calendar.add(Calendar.MONTH, -1);

                // Before the first Monday, today counts toward last month, whose range runs from
                // its first Monday to the current week; in January yearFrom comes out as last
                // year.
                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);

                yearFrom = calendar.get(Calendar.YEAR);
                yearTo = currentYear;
                weekFrom = calendar.get(Calendar.WEEK_OF_YEAR);
                weekTo = currentWeek;

            }

        } else if (index == 2){
            // Index 2 is the current year, from the first Monday of January, handled like the
            // month case.
            calendar.set(Calendar.MONTH, Calendar.JANUARY);
            calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);
            if (currentYearDay >= calendar.get(Calendar.DAY_OF_YEAR)) {
                //is contained in current year
                yearFrom = currentYear;
                weekFrom = calendar.get(Calendar.WEEK_OF_YEAR);


                calendar.set(Calendar.MONTH, Calendar.DECEMBER);
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                weekTo = calendar.get(Calendar.WEEK_OF_YEAR);
                yearTo = currentYear;

                int lastWeekDayOfYear = calendar.get(Calendar.DAY_OF_WEEK);
                // If the year's last day is Monday to Wednesday, its week is week 1 of next year,
                // so the range ends there.
                if (lastWeekDayOfYear >= Calendar.MONDAY && lastWeekDayOfYear <= Calendar.WEDNESDAY){
                    ++yearTo;
                }
            } else {
                //is contained in previous year
                weekTo = calendar.get(Calendar.WEEK_OF_YEAR);

                // Before the first Monday of January, the range runs from last year's first Monday
                // through the week of this year's first Monday, which weekTo took just above.
                calendar.add(Calendar.YEAR, -1);


                calendar.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                calendar.set(Calendar.DAY_OF_WEEK_IN_MONTH, 1);

                weekFrom = calendar.get(Calendar.WEEK_OF_YEAR);
                yearFrom = currentYear - 1;
                yearTo = currentYear;
            }
        } else {
            // Any other index falls back to the current week, without the year shift used for
            // index 0.
            yearFrom = currentYear;
            yearTo = currentYear;
            weekFrom = currentWeek;
            weekTo = currentWeek;
        }
        return PeriodStats.aggregate(data, yearFrom, weekFrom, yearTo, weekTo);
    }

    private static PeriodStats aggregate(Map<Integer, PeriodStats[]> data,
                                         int yearFrom, int weekFrom, int yearTo, int weekTo) {

        AppLog.info(PeriodStats.class, "berechne Sparbilanz für " + yearFrom + "W" +
                String.format("%02d", weekFrom) + " bis " + yearTo + "W" + String.format("%02d", weekTo));

        int totalItemCount = 0;
        List<Double> averagePrices = new ArrayList<>();
        BigDecimal totalPrice = new BigDecimal(0).setScale(2);
        BigDecimal totalBasePrice = new BigDecimal(0).setScale(2);
        Map<OfferBase.RatingLevel, Integer> countsByCategory = new HashMap<>();
        for (OfferBase.RatingLevel type : AppGlobals.AppUtils.getNavigator().getRatingLevels()) {
            countsByCategory.put(type, 0);
        }

        // Years before yearTo are read through week 53 so a 53-week year is covered; weeks a year
        // lacks just stay empty.
        for (int year = yearFrom; year <= yearTo; year++) {
            int lastWeek;
            if (year == yearTo) lastWeek = weekTo; else lastWeek = 53;
            for (int week = (year == yearFrom ? weekFrom : 1); week <= lastWeek; week++) {
                PeriodStats[] yearStats = data.get(year);
                // A missing year or week counts as an empty PeriodStats that adds zero to every
                // total; only weeks with stored stats add to averagePrices.
                if (yearStats == null) {
                    yearStats = new PeriodStats[53];
                }
                PeriodStats weekStats = yearStats[week-1];
                if (weekStats == null) {
                    weekStats = new PeriodStats();
                } else {
                    averagePrices.add(weekStats.getAveragePrice());
                }

                totalItemCount += weekStats.getCount();
                totalPrice = totalPrice.add(weekStats.getTotalPrice());
                totalBasePrice = totalBasePrice.add(weekStats.getTotalBasePrice());

                for (OfferBase.RatingLevel type : AppGlobals.AppUtils.getNavigator().getRatingLevels()) {
                    countsByCategory.put(type, countsByCategory.get(type) + weekStats.getCountFor(
                            type));
                }
            }
        }

        // The period's average is the unweighted mean of the stored weekly averages, e.g. weeks at
        // 4.0 and 2.0 give 3.0 whatever their counts; no stored week gives 0.0.
        double averagePrice = 0.0;
        for (double week : averagePrices) {
            averagePrice += week;
        }
        if (averagePrices.size() > 1) averagePrice = averagePrice / (double) averagePrices.size();

        return new PeriodStats(totalItemCount, averagePrice, totalPrice, totalBasePrice, countsByCategory);
    }

    public void add(OfferBase.RatingLevel category, String priceString, double basePrice, int count) {

        BigDecimal priceVal = AppGlobals.AppUtils.parsePrice(priceString);
        BigDecimal countVal = new BigDecimal(count).setScale(2);

        // Count-weighted running mean of the values calculateRating returns, e.g. count 2 at 3.0
        // plus 1 item rated 6.0 gives (6.0*1 + 3.0*2) / 3 = 4.0. With both counts at zero the
        // double division yields NaN.
        averagePrice = ((AppGlobals.AppUtils.getNavigator().calculateRating(AppGlobals.AppUtils.getNavigator().getRatingValue(category), priceVal, basePrice) * count) + (averagePrice * this.count)) / (this.count + count);

        totalPrice = totalPrice.add(priceVal.multiply(countVal));
        // Double.toString keeps the decimal form of the base price; setScale(2) without a rounding
        // mode throws ArithmeticException when more than two nonzero decimals remain, e.g. 1.999.
        totalBasePrice = totalBasePrice.add(new BigDecimal(Double.toString(basePrice)).setScale(2).multiply(countVal));
        this.count += count;

        // Like getCountFor, this unboxes the stored count, so a category absent from the map
        // throws NullPointerException.
        countsByCategory.put(category, countsByCategory.get(category) + count);
    }

    public int getCount() {
        return count;
    }

    public double getAveragePrice() {
        return averagePrice;
    }

    public int getTotalSmileys() {
        return getCount();
    }

    public double getRating() {
        return getAveragePrice();
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public BigDecimal getTotalBasePrice() {
        return totalBasePrice;
    }

    public int getCountFor(OfferBase.RatingLevel category) {
        return countsByCategory.get(category);
    }
}
