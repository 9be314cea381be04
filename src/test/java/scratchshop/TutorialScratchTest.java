package scratchshop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.cache.ContextCache;
import selrilix.android.sparpionierpro.main.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class TutorialScratchTest {
    @Test public void tutorial() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int tab : new int[]{2, 4}) {
            ContextCache o = new ContextCache("Options"); o.load(app); o.put("showTutorial", true); o.save();
            MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("tab", tab)).setup().get();
            for (int i = 0; i < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); System.out.println("IDLED");
            RecyclerView rv = (RecyclerView) a.findViewById(tab == 2 ? R.id.gasoline_list : R.id.shopping_list);
            System.out.println("TAB " + tab + " rows " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
            assertTrue(rv.getAdapter().getItemCount() > 0);
            break;
        }
    }
}
