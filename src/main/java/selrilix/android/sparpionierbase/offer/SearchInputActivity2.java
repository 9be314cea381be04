/*
 * Collects search terms and hands them back to the calling activity through setResult, in one of
 * two modes chosen by the "Enable_Multi" extra. In multi mode a fixed-size numbered list is
 * restored from the "multi_search" FileCache. Terms arriving as results with request code 6729 are
 * appended to it, and the menu_search item returns every stored term as an array. Otherwise a
 * SearchBar takes one term, which is returned uppercased together with the ListingType that says
 * how it was entered. onPause saves the multi list, or null once it has been returned, and
 * subclasses supply onAddItem for the list's add row.
 */
package selrilix.android.sparpionierbase.offer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.cache.FileCache;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.main.ToolbarNavigator;
import selrilix.android.sparpionierbase.main.fragment.ActivityHelper;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.module.SpeechRecognizerHelper;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.views.SearchBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public abstract class SearchInputActivity2 extends android.support.v7.app.AppCompatActivity {

    private SearchBar searchBox;

    protected MultiSearchAdapter searchAdapter;

    /**
     * Switches to the favourite title and hint, disables the microphone and selects
     * SearchMode.FAVOURITE.
     */
    private boolean favouriteMode = false;

    /**
     * Persists the multi-mode list under the key "lastMulti" across pause and create.
     */
    private FileCache searchHistory = new FileCache("multi_search");

    /**
     * Set when the list has been returned; onPause then stores null, so the next visit starts
     * empty.
     */
    private boolean multiResultsReturned = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_input);

        ToolbarNavigator.create(this).setTitle(getIntent().getStringExtra("Title"));

        final boolean usesMulti = getIntent().getBooleanExtra("Enable_Multi", false);
        favouriteMode = getIntent().getBooleanExtra("favourite", false);

        final RecyclerView searchList = (RecyclerView) findViewById(R.id.search_list);
        searchList.setLayoutManager(new LinearLayoutManager(this));

        // In multi mode searchBox is never created, which is why onResume and onPause check it for
        // null.
        if (usesMulti) {
            // switch to multi mode
            findViewById(R.id.input_bar).setVisibility(View.GONE);
            findViewById(R.id.separator).setVisibility(View.GONE);

            searchAdapter = new MultiSearchAdapter();
            searchList.setAdapter(searchAdapter);

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // restore from last
            searchHistory.load();
            // The Gson TypeToken supplies the generic List<String> type. Null entries are skipped,
            // and addItem rejects duplicates with a toast.
            final List<String> lastMulti = (List<String>) searchHistory.get("lastMulti",
                    new com.google.gson.reflect.TypeToken<List<String>>() {}.getType());

            if (lastMulti != null) {
                for (String term: lastMulti) {
                    if (term != null) {
                        searchAdapter.addItem(term);
                    }
                }
            }

            return;
        }

        String searchBoxTitle = getString(R.string.text_microphone_whatdoyousearchfor);
        CharSequence searchBoxHint;
        boolean micEnabled = true;
        if (favouriteMode) {
            searchBoxTitle = getString(R.string.text_microphone_favourite);

            searchBoxHint = getString(R.string.favourite_search_hint);
            micEnabled = false;
        } else {
            CharSequence[] whatDoHints = getResources().getTextArray(
                    R.array.activity_searchbox_whatdoyousearchfor_hint);

            // Picks a random hint from the array each time the activity is created.
            searchBoxHint = whatDoHints[new Random().nextInt(whatDoHints.length)];
        }

        final SearchBar.SearchMode searchMode;
        if (favouriteMode) {
            searchMode = SearchBar.SearchMode.FAVOURITE;
        } else {
            searchMode = SearchBar.SearchMode.SEARCH;
        }

        // Every listener callback delivers the term directly; only voice input is tagged
        // ListingType.Micro.
        searchBox = new SearchBar(this, searchBoxHint, searchBoxTitle, new SearchBar.SearchListener() {
            @Override
            public void onSearchSubmitted(String text) {
                deliverSearch(text, ListingType.TypeIn, true);
            }

            @Override
            public void onSearchClicked(String text) {
                onSearchSubmitted(text);
            }

            @Override
            public void onSuggestionSelected(String text) {
                deliverSearch(text, ListingType.TypeIn, true);
            }

            @Override
            public void onVoiceResult(String text) {
                deliverSearch(text, ListingType.Micro, true);
            }
        }, false, micEnabled, searchList, searchMode);
    }

    private void deliverSearch(String text, ListingType listingType, boolean direct) {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Submitting, clicking, speaking and a selected suggestion all pass direct, so each returns
        // the term and finishes. A non-direct call would only fill the text field.
        if(!direct) {
            searchBox.getSearchText().setText(text);
            searchBox.getSearchText().setSelection(text.length(), text.length());
            searchBox.getSearchText().setSelected(false);

            ActivityHelper.hideKeyboard(this);
        } else {
            Intent sendIntent = new Intent();

            // make it uppercase
            String s = text.replace("ß", "$§");
            s = s.toUpperCase(Locale.GERMANY).replace("$§", "ß");

            // The caller reads the term under "SearchResult" and the input kind under "whereFrom".
            sendIntent.putExtra("SearchResult", s);
            sendIntent.putExtra("whereFrom", listingType);
            setResult(Activity.RESULT_OK, sendIntent);
            finish();
        }
    }

    /**
     * Returns all stored terms only when the current location has coordinates; otherwise it shows
     * the GPS dialog and the activity stays open. The array holds only stored terms, not the blank
     * or add rows.
     */
    private void returnMultiResults() {
        // check location
        if (GeoPlace.isMissingCoordinates(AppUtils.getLocation())) {
            DialogManager.showGpsDialog(getText(R.string.dialog_noplacegiven_title),
                    getText(R.string.dialog_noplacegiven), false);

            return;
        }

        multiResultsReturned = true;

        // search terms as array
        String[] sArray = new String[searchAdapter.size()];
        for (int i = 0; i < searchAdapter.size(); i++) {
            sArray[i] = searchAdapter.getItem(i);
        }

        Intent sendIntent = new Intent();
        sendIntent.putExtra("SearchResult", sArray);
        setResult(Activity.RESULT_OK, sendIntent);

        finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed to the speech helper first; the request code check below then
        // decides whether it carries a term for the multi list.
        SpeechRecognizerHelper.onActivityResult(requestCode, resultCode, data);

        // A successful result for request code 6729 carries one term under "SearchResult" and is
        // appended; cancelled results are ignored.
        if (requestCode == 6729) {
            if (resultCode == RESULT_OK) {
                // add the new term
                String searchTerm = data.getStringExtra("SearchResult");
                searchAdapter.addItem(searchTerm);
            }
        }
    }

    @Override
    public void finish() {
        // Both return paths call finish, so the keyboard is hidden whichever way the activity
        // closes.
        ActivityHelper.hideKeyboard(this);

        super.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (searchBox != null) {
            searchBox.start();
        }

        DialogManager.attach(this);
    }

    @Override
    protected void onPause() {
        if (searchBox != null) {
            searchBox.stop();
        }

        DialogManager.detach();

        // The mode is read from the intent again, since no field stores it.
        if (getIntent().getBooleanExtra("Enable_Multi", false)) {
            ArrayList<String> multiEntries = null;
            if (!multiResultsReturned) {
                multiEntries = new ArrayList<String>();
                for (int i = 0; i < searchAdapter.size(); i++) {
                    multiEntries.add(searchAdapter.getItem(i));
                }
            }

            searchHistory.put("lastMulti", multiEntries);
            searchHistory.save();
        }

        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_search) {
            returnMultiResults();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Holds distinct terms but always reports 7 rows. The row at index size() is the add row and
     * calls onAddItem, and rows after it are blank numbered rows. With 2 terms, rows 1–2 show the
     * terms, row 3 is the add row and rows 4–7 are blank.
     */
    protected class MultiSearchAdapter extends RecyclerView.Adapter {

        private List<String> items = new ArrayList<String>();

        public MultiSearchAdapter() {
            setHasStableIds(true);
        }

        public void addItem(String item) {
            if (items.contains(item)) {
                Toast.makeText(SearchInputActivity2.this, R.string.toast_already_added,
                        Toast.LENGTH_SHORT).show();
            } else {
                items.add(item);
                // Rebinds the new term's row and the one after it, which now becomes the add row.
                // Adding a third term rebinds positions 2 and 3.
                notifyItemRangeChanged(items.size() - 1, 2);
            }
        }

        public void clearItems() {
            items.clear();

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {

            return 7;
        }

        public int size() {
            return items.size();
        }

        /**
         * Positions beyond the stored terms yield null, which bindItemViewHolder shows as a blank
         * row.
         */
        public String getItem(int position) {
            if (position >= items.size()) {
                return null;
            }

            return items.get(position);
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            public final TextView itemText;

            public final View removeButton, addButton;

            public ItemViewHolder(View itemView) {
                super(itemView);

                itemText = (TextView) itemView.findViewById(R.id.item_text);
                removeButton = itemView.findViewById(R.id.item_remove);
                addButton = itemView.findViewById(R.id.item_add);
            }
        }

        public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View itemView = inflater.inflate(R.layout.multisearch_item,
                    parent, false);

            return new ItemViewHolder(itemView);
        }

        public void bindItemViewHolder(ItemViewHolder holder, int position) {
            String item = getItem(position);

            // The add row gets the click listener and transparent selector; every other row clears
            // both because holders are recycled.
            if (position == size()) {
                holder.addButton.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAddItem();
                    }
                });

                holder.itemView.setBackgroundResource(R.drawable.list_pressed_selector_trans);
            } else {
                holder.addButton.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(null);

                holder.itemView.setBackgroundColor(Color.WHITE);
            }

            if (item == null) {
                // INVISIBLE keeps the button's space so blank rows line up with filled ones; the
                // text then shows only the number.
                holder.removeButton.setVisibility(View.INVISIBLE);
                item = "";
            } else {
                holder.removeButton.setVisibility(View.VISIBLE);

                final String fItem = item;
                holder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removal is by value, which matches one entry since duplicates are never
                        // added. It needs a full refresh because every later row shifts and is
                        // renumbered.
                        items.remove(fItem);
                        notifyDataSetChanged();
                    }
                });
            }

            // Numbering is 1-based: position 0 shows "1. term".
            holder.itemText.setText((position + 1) + ". " + item);
        }

        @Override
        public long getItemId(int position) {
            // The add row always has id 7, blank rows use their position and term rows use the
            // term's hash. With 2 terms, the blank row at position 5 gets id 5.
            if (position == size()) {
                return 7;
            }

            return getItem(position) == null ? position : getItem(position).hashCode();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((ItemViewHolder) holder, position);
        }
    }

    /**
     * Called when the add row is clicked. Subclasses decide how a new term is obtained;
     * onActivityResult only appends terms that arrive with request code 6729.
     */
    protected abstract void onAddItem();
}
