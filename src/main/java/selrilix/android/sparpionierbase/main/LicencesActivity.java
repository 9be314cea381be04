/*
 * Lists third-party libraries with their licence names in an expandable list, letting one licence
 * entry reuse another's text by index.
 */
package selrilix.android.sparpionierbase.main;

import selrilix.android.sparpionierbase.R;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ExpandableListView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import selrilix.android.sparpionierbase.module.DropdownExpandableAdapter;

public class LicencesActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expandablelistview);
		ToolbarNavigator.create(this);

		CharSequence[] questions = getResources().getTextArray(R.array.licences_libraries);
		CharSequence[] description = getResources().getTextArray(R.array.licences_licencename);

		// A description that is exactly €n€ is replaced by the description at index n, e.g. "€0€"
		// at index 3 copies the text of entry 0; entries are resolved in order, so a reference to
		// a later index copies that entry's unresolved text.
		Pattern pattern = Pattern.compile("€(\\d+)€");
		// Descriptions are walked by the library count, so the licence array must be at least as
		// long as the library array.
		int arraySize = questions.length;

		for (int i = 0; i < arraySize; i++) {
			Matcher matcher = pattern.matcher(description[i]);

			if (matcher.matches()) {
				description[i] = description[Integer.parseInt(matcher.group(1))];
			}
		}

		// ExpandableListView initialisieren
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.activity_expandablelistview);

		// Adapter zuweisen
		adapter = new DropdownExpandableAdapter(this, questions, description, listView, null);

		listView.setAdapter(adapter);
	}

	DropdownExpandableAdapter adapter;

}
