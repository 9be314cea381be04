/*
 * Shows the FavouriteList items passed in the launch intent and returns the one the user taps. The
 * query text is appended to the title view, and the list is filled from the "START_PARAMETER"
 * extra. A tap writes the item as "RESULT" into the launch intent itself and finishes with
 * RESULT_OK. The cancel button and the toolbar home button both finish with RESULT_CANCELED.
 */
package selrilix.android.sparpionierpro.shoppinglist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.main.ToolbarNavigator;
import selrilix.android.sparpionierbase.ads.FavouriteList;
import selrilix.android.sparpionierpro.R;

/**
 * Handles a possible detail view for decision which favourite entry is the right one for the search query.
 * 
 */
public class FavouritePickerActivity extends AppCompatActivity {
	/**
	 * This extra is required; a null value fails at getFavouriteList below.
	 */
	private FavouriteList listParameter;
	private FavouriteList.FavouriteItem selectedEntry;
    private String favouriteTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourite_picker);
		ToolbarNavigator.create(this);
		final Intent intent = getIntent();

        // The leading space separates the appended query from the title text already in the view.
        // A missing extra appends " null".
        favouriteTitle=" "+intent.getStringExtra("FAVLISTITEM");
        ((TextView) findViewById(R.id.activity_favourite_picker_title)).append(favouriteTitle);
		listParameter = (FavouriteList) intent.getSerializableExtra("START_PARAMETER");
		
		final ListView view = (ListView)findViewById(R.id.activity_favourite_picker_list);
		
		final ArrayAdapter<FavouriteList.FavouriteItem> adapter = new ArrayAdapter<FavouriteList.FavouriteItem>(this, 
				R.layout.autocomplete_item, listParameter.getFavouriteList());
		view.setAdapter(adapter);
		view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the same list the adapter shows, so the two must stay in
				// step.
				selectedEntry = (FavouriteList.FavouriteItem) listParameter.getFavouriteList().get(position);
				// Returning the launch intent keeps its "FAVLISTITEM" extra. The caller reads it
				// back to find the entry that started the search.
				intent.putExtra("RESULT", selectedEntry);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
		
		final TextView cancel = (TextView) findViewById(R.id.activity_favourite_picker_button);
		cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Intent intent = getIntent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
			}
		});
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item){
        final boolean handled;
		// Toolbar up navigation is handled the same way as the cancel button.
		if (item.getItemId() == android.R.id.home) {
            final Intent intent = getIntent();
            setResult(Activity.RESULT_CANCELED, intent);
            finish();
            handled = true;
        } else
            handled = super.onOptionsItemSelected(item);

        return handled;
	}

}
