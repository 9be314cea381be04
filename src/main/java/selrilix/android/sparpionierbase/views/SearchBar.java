/*
 * Connects a search text field, an optional search button and a microphone button, looked up by
 * id, to a SearchListener. Suggestions are shown either in a given RecyclerView or in the text
 * field's own dropdown. They are fetched by an offer or favourite request, chosen by mode, and
 * coordinated by a SearchTextWatcher. Each user action ends in one listener callback.
 */
package selrilix.android.sparpionierbase.views;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.module.SpeechRecognizerHelper;
import selrilix.android.sparpionierbase.offer.SearchTextWatcher;
import selrilix.android.sparpionierbase.offer.SearchTextWatcher.SelectionCallback;
import selrilix.android.sparpionierbase.offer.SearchTextWatcher.SuggestionArrayAdapter;
import selrilix.android.sparpionierbase.offer.SearchTextWatcher.SuggestionListAdapter;
import selrilix.android.sparpionierbase.offer.SearchTextWatcher.SuggestionView;
import selrilix.android.sparpionierbase.network.general.AutoCompleteFavouriteRequest;
import selrilix.android.sparpionierbase.network.general.AutoCompleteOfferRequest;
import selrilix.android.sparpionierbase.network.general.DelayedAutoCompleteRequest;
import selrilix.android.sparpionierbase.views.supportive.ClickThrottle;

/**
 * Search field with search and microphone buttons
 */
public class SearchBar {
	private AutoCompleteTextView searchText = null;
	private ImageView searchButton;
	private ImageView microButton;
	private SearchTextWatcher suggestionController;
	
	public enum SearchMode {
		SEARCH,
		FAVOURITE
	}



	
	public interface SearchListener {
		void onSearchSubmitted(String query);
		void onSearchClicked(String query);
		void onVoiceResult(String query);
		void onSuggestionSelected(String query);
	}

	/**
	 * start attaches and stop detaches the suggestion watcher; call them in pairs around the time
	 * the bar is in use.
	 */
	public void start() {
		suggestionController.attach();
	}
	
	public void stop() {
		suggestionController.detach();
	}
	
	public AutoCompleteTextView getSearchText() {
		return this.searchText;
	}
	
	/**
	 * Looks up the views in the activity. doNotConsumeEditorAction is inverted here: true makes
	 * the editor listener return false.
	 */
	public SearchBar( Activity activity, CharSequence hint, String language, SearchListener searchListener, boolean doNotConsumeEditorAction, boolean showListImmediately, RecyclerView recyclerView, SearchMode searchMode ) {
		this.searchText = (AutoCompleteTextView)activity.findViewById(R.id.autocomplete_text);
		this.searchButton = (ImageView)activity.findViewById(R.id.search_button);
		this.microButton = (ImageView)activity.findViewById(R.id.micro_button);	

		setup(activity, hint, language, searchListener, !doNotConsumeEditorAction, showListImmediately, recyclerView, searchMode);
	}
	
	/**
	 * Looks up the views under rootView. It always uses dropdown suggestions and SEARCH mode.
	 */
	public SearchBar( View rootView, Activity activity, CharSequence hint, String language, SearchListener searchListener, boolean doNotConsumeEditorAction, boolean showListImmediately ) {
		this.searchText = (AutoCompleteTextView)rootView.findViewById(R.id.autocomplete_text);
		this.searchButton = (ImageView)rootView.findViewById(R.id.search_button);
		this.microButton = (ImageView)rootView.findViewById(R.id.micro_button);	

		setup(activity, hint, language, searchListener, !doNotConsumeEditorAction, showListImmediately, null, SearchMode.SEARCH);
	}	
	
	private void setup( final Activity activity, CharSequence hint, final String language, final SearchListener searchListener, final boolean consumeEditorAction, boolean showListAlways, RecyclerView recyclerView, SearchMode searchMode ) {
		final SuggestionView suggestionView;
		// With a RecyclerView, suggestions go to a list adapter there. Otherwise an array adapter
		// feeds the field's dropdown.
		if(recyclerView != null) {
			final SuggestionListAdapter adapter = new SuggestionListAdapter(R.layout.autocomplete_item);
			suggestionView = adapter;
			recyclerView.setAdapter(adapter);
		} else {
			final SuggestionArrayAdapter adapter = new SuggestionArrayAdapter(activity, R.layout.one_line_string);
			suggestionView = adapter;
			searchText.setAdapter(adapter);
		}
		searchText.setHint(hint);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Every editor action submits the current text, whatever its actionId or key
				// event.
				searchListener.onSearchSubmitted(v.getText().toString());
				return consumeEditorAction;
			}
		});
		DelayedAutoCompleteRequest filterRequest;
		// Any mode other than SEARCH uses the favourite request.
		if(searchMode == SearchMode.SEARCH) {
			filterRequest = new AutoCompleteOfferRequest();
		} else {
			filterRequest = new AutoCompleteFavouriteRequest();
		}
		this.suggestionController = new SearchTextWatcher(searchText, recyclerView, suggestionView, showListAlways, filterRequest, new SelectionCallback() {
			@Override
			public void onSelected() {
				// Reports whatever text the field holds when the selection callback fires.
				searchListener.onSuggestionSelected(searchText.getText().toString());
			} });
		
		// Only the search button is optional. The microphone button is used without a null check,
		// so the layout must contain micro_button.
		if(searchButton != null) {
			searchButton.setOnClickListener(new View.OnClickListener() {
		        public void onClick(View v) {
		        	// The watcher gets the query text before the listener is told, in both the
		        	// button and voice paths.
		        	suggestionController.setQueryText(searchText.getText().toString());
		            searchListener.onSearchClicked(searchText.getText().toString());			        
		            }
		        });
		}
		
		microButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Recognition starts only when acquireThrottle returns false.
				if (ClickThrottle.acquireThrottle() == false) {
					SpeechRecognizerHelper.startRecognition(activity, language, new SpeechRecognizerHelper.SpeechResultCallback() {
						@Override
						public void onResult(boolean success, String query) {
							// A failed recognition or an empty result is dropped without any
							// callback.
							if(success && query.equals("") == false) {
								suggestionController.setQueryText(query);
								searchListener.onVoiceResult(query);
							}
						}
					});
				}
			}
		});
	}
}
