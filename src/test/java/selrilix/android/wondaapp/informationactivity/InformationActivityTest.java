package selrilix.android.wondaapp.informationactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierpro.main.MainActivity;

/** The introduction the start shows once: welcome, pages of images and texts, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class InformationActivityTest {

    @Test
    public void walkthroughPagesAndContinuesToTheNextScreen() {
        ActivityController<Activity> caller = Robolectric.buildActivity(Activity.class).setup();
        Intent next = new Intent(caller.get(), MainActivity.class).putExtra("tab", 4);
        AppUtils.startInformationActivity(caller.get(), next);
        Intent intro = shadowOf(caller.get()).getNextStartedActivity();
        caller.pause().stop();

        ActivityController<InformationActivity> controller = Robolectric.buildActivity(InformationActivity.class, intro).setup();
        InformationActivity activity = controller.get();
        String[] titles = activity.getResources().getStringArray(R.array.intro_titles);
        assertEquals(activity.getString(R.string.app_name),
                ((TextView) activity.findViewById(R.id.moving_stuff_welcome_text)).getText().toString());

        // the continue text becomes usable after the welcome
        View go = activity.findViewById(R.id.moving_stuff_continue_text_view);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(go.isClickable());
        go.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sliding_information).getVisibility());
        assertEquals(titles.length, ((LinearLayout) activity.findViewById(R.id.sliding_information_circles)).getChildCount());
        TextView title = (TextView) activity.findViewById(R.id.sliding_information_big_text);
        assertEquals(titles[0], title.getText().toString());

        ((ViewPager) activity.findViewById(R.id.sliding_information_view_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(titles[2], title.getText().toString());

        activity.findViewById(R.id.sliding_information_continue).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(4, main.getIntExtra("tab", 0));
        assertTrue(activity.isFinishing());
    }
}
