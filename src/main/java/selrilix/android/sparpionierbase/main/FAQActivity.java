/*
 * Shows the FAQ as an expandable list of questions with their answers, each group carrying the
 * help icon, under the shared toolbar.
 */
package selrilix.android.sparpionierbase.main;

import selrilix.android.sparpionierbase.R;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ExpandableListView;

import selrilix.android.sparpionierbase.module.DropdownExpandableAdapter;

public class FAQActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expandablelistview);
		// Must follow setContentView, because the navigator looks up the toolbar in the inflated
		// layout.
		ToolbarNavigator.create(this);
		CharSequence[] questions = getResources().getTextArray(R.array.activity_faq_questions);
		CharSequence[] descriptions = getResources().getTextArray(R.array.activity_faq_descriptions);
		CharSequence[] descriptionDifferences = getResources().getTextArray(R.array.activity_faq_descriptions_differences);
		// A non-empty entry in the differences array replaces the answer at the same index, while
		// empty entries keep the default text; the answers array must be at least as long as the
		// differences array.
		for (int i = 0; i < descriptionDifferences.length; i++) {
			if (descriptionDifferences[i].length() != 0) {
				descriptions[i] = descriptionDifferences[i];
			}
		}
		// ExpandableListView initialisieren
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.activity_expandablelistview);
		// Adapter zuweisen
		adapter = new DropdownExpandableAdapter(this, questions, descriptions, listView, Integer.valueOf(R.drawable.ic_action_help));
		listView.setAdapter(adapter);
	}

	DropdownExpandableAdapter adapter;

}
