package dbgdata;

import static org.robolectric.Shadows.shadowOf;
import android.app.AlarmManager;
import android.app.Application;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import java.util.Calendar;
import java.text.SimpleDateFormat;
import java.util.Locale;
import selrilix.android.sparpionierbase.ads.OfferBase;
import selrilix.android.sparpionierbase.shoppinglist.OfferEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;

@RunWith(RobolectricTestRunner.class)
public class DbgTest {
    @Test
    public void dbg() {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        String date = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN).format(day.getTime());
        ShoppingListStore store = ShoppingListStore.getInstance();
        boolean ok = store.addItem(new OfferEntry("Kaffee-Test", "Kaffee", "Frischemarkt", "Röstkaffee", "500 g", "", date, "", "",
                OfferBase.RatingLevel.GOOD, 1.5, 1));
        System.out.println("DBG added=" + ok + " list=" + store.getShoppingList().size() + " kind=" + store.getShoppingList().get(0).getKind() + " date=" + store.getShoppingList().get(0).getDate());
        System.out.println("DBG alarms=" + shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms());
    }
}
