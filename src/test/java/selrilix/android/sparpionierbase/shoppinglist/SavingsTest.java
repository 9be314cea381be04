/*
 * Checks SavingsActivity2 over purchases booked with updateSparBilanz. Two offers are booked
 * before the activity starts; each of the three period buttons must show them in the headline, and
 * the smiley row must show per-rating counts. Resetting through the question dialog must then
 * empty both the screen and the stored balance. The store singleton is cleared by reflection
 * beforehand, so the booked entries are the only data, and the activity is torn down after each
 * test.
 */
package selrilix.android.sparpionierbase.shoppinglist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.OfferBase;
import selrilix.android.sparpionierbase.main.SavingsActivity2;

/** The savings screen over what was bought from the list: periods and reset. */
@RunWith(RobolectricTestRunner.class)
public class SavingsTest {

    /**
     * Set by the test itself; close() dereferences it, so every test has to build the activity.
     */
    private ActivityController<SavingsActivity2> controller;

    @Before
    public void freshStore() throws Exception {
        Field store = ShoppingListStore.class.getDeclaredField("instance");
        store.setAccessible(true);
        // A null singleton makes getInstance create a new store, so earlier tests' bookings don't
        // count.
        store.set(null, null);
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    @Test
    public void boughtOffersShowPerPeriodAndResetAfterTheQuestion() {
        // what "bought" books for two offers taken from the list this week
        ShoppingListStore.getInstance().updateSparBilanz(new OfferEntry("o112", "m2", "Preisfuchs", "BUTTER", "", "",
                "31.12.2099", "1,99 €", "", OfferBase.RatingLevel.GOOD, 0.8, 2));
        // The last arguments are 2 and 1; the headline must contain 3, which matches their sum.
        ShoppingListStore.getInstance().updateSparBilanz(new OfferEntry("o101", "m1", "Frischemarkt", "KAFFEE", "", "",
                "31.12.2099", "4,99 €", "", OfferBase.RatingLevel.SUPER, 1.5, 1));
        controller = Robolectric.buildActivity(SavingsActivity2.class).setup();

        LinearLayout periods = (LinearLayout) controller.get().findViewById(R.id.activity_savings_change_period);
        // The first three children are the period buttons, and the headline is passed as the
        // assertion message so that a failure shows it.
        for (int i = 0; i < 3; i++) {
            periods.getChildAt(i).performClick();
            assertTrue(text(R.id.activity_savings_headline), text(R.id.activity_savings_headline).contains("3"));
        }
        LinearLayout smileys = (LinearLayout) controller.get().findViewById(R.id.activity_savings_emoticons);
        String counts = "";
        // Joins every smiley label with ";" so that both expected counts can be looked for in one
        // string.
        for (int i = 0; i < smileys.getChildCount(); i++) counts += ((TextView) smileys.getChildAt(i)).getText() + ";";
        assertTrue(counts, counts.contains(controller.get().getString(R.string.activity_savings_smileycount, 2)));
        assertTrue(counts, counts.contains(controller.get().getString(R.string.activity_savings_smileycount, 1)));

        controller.get().findViewById(R.id.activity_savings_reset).performClick();
        // The first idle lets the question dialog appear; the idle after accepting lets the reset
        // finish and the screen refresh.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogQuestionAccept).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(text(R.id.activity_savings_headline), text(R.id.activity_savings_headline).contains("0"));
        // After the reset the stored balance itself is empty for period 2, not only the screen.
        assertEquals(0, PeriodStats.forPeriod(ShoppingListStore.getInstance().getSparBilanz(), 2).getCount());
    }
}
