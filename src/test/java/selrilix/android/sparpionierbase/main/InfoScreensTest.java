/*
 * Robolectric tests that open the FAQ, licences and both feature screens through `open` and read
 * what their expandable lists render by asking each list's adapter for group and child views
 * directly. Each test compares the shown texts with the string arrays in the resources. The
 * feature-page tests also check the store button and the smiley rows.
 */
package selrilix.android.sparpionierbase.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import selrilix.android.sparpionierbase.R;

/** FAQ, used libraries and the feature pages the drawer opens. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /**
     * setup() runs create, start and resume so the layout and list adapters exist; the activity is
     * then paused and stopped but not destroyed, and the tests keep querying its views and
     * resources.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        controller.pause().stop();
        return activity;
    }

    /** The text of one answer as the list shows it. */
    private static String child(ExpandableListView list, int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // With a null convert view the adapter inflates a fresh row, so the text can be read
        // without the group being expanded; only child 0 of the group is read.
        View row = adapter.getChildView(group, 0, true, null, list);
        // Expects the child layout to hold a TextView with the id dropdown_description; otherwise
        // this throws instead of returning.
        return ((TextView) row.findViewById(R.id.dropdown_description)).getText().toString();
    }

    @Test
    public void faqShowsAnswersWithTheEditionsDifferences() {
        FAQActivity faq = open(FAQActivity.class, new Intent(RuntimeEnvironment.getApplication(), FAQActivity.class));
        ExpandableListView list = (ExpandableListView) faq.findViewById(R.id.activity_expandablelistview);
        String[] questions = faq.getResources().getStringArray(R.array.activity_faq_questions);
        // One group per entry of the questions array.
        assertEquals(questions.length, list.getExpandableListAdapter().getGroupCount());
        // Group 0 must show the plain description, so entry 0 of the differences array must leave
        // it unreplaced for this test to pass.
        assertEquals(faq.getResources().getStringArray(R.array.activity_faq_descriptions)[0], child(list, 0));
        // a non-empty entry of the differences array replaces the answer
        assertEquals(faq.getResources().getStringArray(R.array.activity_faq_descriptions_differences)[4], child(list, 4));
    }

    @Test
    public void licencesResolveBackReferences() {
        LicencesActivity licences = open(LicencesActivity.class, new Intent(RuntimeEnvironment.getApplication(), LicencesActivity.class));
        ExpandableListView list = (ExpandableListView) licences.findViewById(R.id.activity_expandablelistview);
        String[] names = licences.getResources().getStringArray(R.array.licences_licencename);
        // Entry 1 of the name array is the marker "€0€" rather than a name of its own.
        assertEquals("€0€", names[1]);
        // Group 1 shows the text of entry 0 in place of the marker, while group 2 in the next line
        // shows its own entry unchanged.
        assertEquals(names[0], child(list, 1));
        assertEquals(names[2], child(list, 2));
    }

    @Test
    public void movePageOffersTheMoveAppInTheStore() {
        // Both feature pages are held as FeatureActivity, so the two tests read the same view ids.
        FeatureActivity move = open(MoveFeaturesActivity.class, MoveFeaturesActivity.createIntent(RuntimeEnvironment.getApplication()));
        assertEquals(move.getString(R.string.sparpionier_move),
                ((TextView) move.findViewById(R.id.activity_appfeatures_appname)).getText().toString());
        View button = move.findViewById(R.id.get_pro_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals("market://details?id=de.selrilix.sparpioniermove", shadowOf(move).getNextStartedActivity().getDataString());
        // group 1 shows the smileys under the smiley title
        ExpandableListView list = (ExpandableListView) move.findViewById(R.id.profeatures_listview);
        // Group header of index 1, inflated the same way as the child rows in `child`.
        View head = list.getExpandableListAdapter().getGroupView(1, true, null, list);
        assertEquals("Smiley-Bewertung", ((TextView) head.findViewById(R.id.dropdown_headline_title)).getText().toString());
    }

    @Test
    public void proPageHidesTheBuyButtonInThePro() {
        FeatureActivity pro = open(ProFeaturesActivity.class, ProFeaturesActivity.createIntent(RuntimeEnvironment.getApplication()));
        // GONE rather than INVISIBLE, so the button takes no room on the Pro page.
        assertEquals(View.GONE, pro.findViewById(R.id.get_pro_button).getVisibility());
        ExpandableListView list = (ExpandableListView) pro.findViewById(R.id.profeatures_listview);
        View smileys = list.getExpandableListAdapter().getChildView(1, 0, true, null, list);
        // the smiley page shows the five smileys side by side
        android.view.ViewGroup row = (android.view.ViewGroup) ((android.view.ViewGroup) smileys.findViewById(R.id.smileyInfoEmoticons)).getChildAt(0);
        // Counts the children of the first child of smileyInfoEmoticons, which must be the row
        // container.
        assertEquals(5, row.getChildCount());
    }
}
