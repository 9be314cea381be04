/*
 * Drives search suggestions for an AutoCompleteTextView. Typed text goes to a
 * DelayedAutoCompleteRequest, and its responses fill a SuggestionView. Suggestions appear either
 * in the field's own dropdown (when suggestionList is null) or in a separate RecyclerView. In
 * dropdown mode the watcher also handles the field's item clicks, taps and focus changes; in list
 * mode, item clicks come from the SuggestionView. Choosing a suggestion writes it into the field
 * through setQueryText, which sets suppressChange so the resulting text change clears the
 * suggestions instead of starting a new search.
 */
package selrilix.android.sparpionierbase.offer;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.network.general.DelayedAutoCompleteRequest;
import selrilix.android.sparpionierbase.api.ResponseListener;
import selrilix.android.sparpionierbase.views.supportive.TextItemAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SearchTextWatcher implements TextWatcher {
	private DelayedAutoCompleteRequest searchLoader;
	private AutoCompleteTextView textView;
	private SuggestionView suggestionAdapter;
	private RecyclerView suggestionList;
	private String lastText = "";
	private boolean hasFocus = true;
	private boolean suppressChange = false;
	private boolean acceptClicks = true;
	private boolean showAllOnEmpty;

	public SearchTextWatcher(AutoCompleteTextView textView, RecyclerView suggestionList, final SuggestionView suggestionView,
							 boolean showAllOnEmpty, DelayedAutoCompleteRequest searchLoader, final SelectionCallback callback) {
		this.textView = textView;
		this.suggestionAdapter = suggestionView;
		this.suggestionList = suggestionList;
		this.showAllOnEmpty = showAllOnEmpty;
		this.searchLoader = searchLoader;

		// Dropdown mode: item clicks come from the AutoCompleteTextView's own adapter, and the
		// dropdown is closed after a selection.
		if (this.suggestionList == null) {
			this.textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (!acceptClicks) {
						return;
					}
					String text = ((TextView) view).getText().toString();
					setQueryText(text);
					SearchTextWatcher.this.searchLoader.setQuery(null);
					SearchTextWatcher.this.textView.dismissDropDown();
					callback.onSelected();
				}
			});
		} else {
			// List mode: the SuggestionView supplies item clicks. SuggestionArrayAdapter throws
			// from setOnItemClickListener, so it can only be used in dropdown mode.
			suggestionView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View container, int position, long id) {
					if (!acceptClicks) {
						return;
					}
					String text = ((TextView) container).getText().toString();
					setQueryText(text);
					SearchTextWatcher.this.searchLoader.setQuery(null);
					callback.onSelected();
				}
			});
		}
		// In dropdown mode a tap or a focus gain reruns search on the trimmed text. Losing focus
		// is recorded so the next search call clears the suggestions.
		if (this.suggestionList == null) {
			this.textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String text = SearchTextWatcher.this.textView.getText().toString().trim();
					SearchTextWatcher.this.search(text);
				}
			});

			this.textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					SearchTextWatcher.this.hasFocus = hasFocus;
					if (!hasFocus) return;
					String text = SearchTextWatcher.this.textView.getText().toString().trim();
					SearchTextWatcher.this.search(text);
				}
			});
		}

		SearchTextWatcher.this.searchLoader.setListener(new ResponseListener<List<String>>() {
			private Handler handler = new Handler();
			@Override
			public void onSuccess(List<String> response, boolean fromCache) {
				// Cached and null responses are ignored, so only fresh suggestions replace the
				// list.
				if (fromCache || response == null) {
					return;
				}

				// ignore item clicks for a short time after the suggestions changed
				acceptClicks = false;
				// Earlier timers are cancelled so only the latest 400 ms delay turns clicks back
				// on. For example, two responses 300 ms apart keep clicks off until 400 ms after
				// the second.
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						acceptClicks = true;
					}
				}, 400);
				suggestionAdapter.replaceAll(response);
				if (response.size() > 0 && !response.get(0).equals(SearchTextWatcher.this.textView.getText().toString())) {
					// Setting the same text fires onTextChanged, but search returns early because
					// the text equals lastText, so no new request starts.
					SearchTextWatcher.this.textView.setTextKeepState(SearchTextWatcher.this.textView.getText());
				}
				if (SearchTextWatcher.this.suggestionList == null && SearchTextWatcher.this.hasFocus) {
					SearchTextWatcher.this.textView.showDropDown();
				}
			}

			@Override
			public void onFailure(String error, boolean fromCache) {
			}
		});
		// With showAllOnEmpty, the stored history is the initial suggestion list before anything
		// is typed.
		if (showAllOnEmpty) {
			suggestionView.replaceAll(OfferSearchFragment.loadHistory());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void attach() {
		textView.addTextChangedListener(this);
	}

	public void detach() {
		textView.removeTextChangedListener(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String text = s.toString();
		search(text);
	}

	private void search(String text) {
		// suppressChange is a one-shot flag: the first call after setQueryText resets it. That
		// call, or any call while the field lacks focus, clears the suggestions instead of
		// searching.
		if (suppressChange || !hasFocus) {
			suppressChange = false;
			suggestionAdapter.clear();
			if (suggestionList == null) {
				textView.dismissDropDown();
			}
			return;
		}
		// lastText starts as "", so an empty first change does nothing, and repeated identical
		// text never sends a second query.
		if (text.equals(lastText)) {
			return;
		}

		lastText = text;
		// The query is updated even for text shorter than 2 characters; only the shown suggestions
		// depend on the length.
		searchLoader.setQuery(text);

		// With fewer than 2 characters the list is emptied: "a" gives no suggestions and closes
		// the dropdown, while "" with showAllOnEmpty shows the history instead.
		if (text.length() < 2) {
			suggestionAdapter.replaceAll(new ArrayList<String>());
		}

		if (showAllOnEmpty && text.isEmpty()) {
			suggestionAdapter.replaceAll(OfferSearchFragment.loadHistory());
			if (suggestionList == null) {
				textView.showDropDown();
			}
		} else if (text.length() < 2) {
			if (suggestionList == null) {
				textView.dismissDropDown();
			}
		}
	}

	public void setQueryText(String text) {
		// The flag must be set before setText, because setText calls onTextChanged right away and
		// that call consumes the flag.
		suppressChange = true;
		this.textView.setText(text);
		int len = this.textView.getText().length();
		// The cursor moves to the end of the chosen text and the soft keyboard is hidden.
		this.textView.setSelection(len, len);
		this.textView.setSelected(false);
		InputMethodManager imm = (InputMethodManager) textView.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(textView.getWindowToken(), 0);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	public interface SelectionCallback {
		void onSelected();
	}

	/**
	 * An ArrayAdapter-based SuggestionView for the dropdown, where every change calls
	 * notifyDataSetChanged.
	 */
	public static class SuggestionArrayAdapter extends ArrayAdapter implements SuggestionView {
		public SuggestionArrayAdapter(Context context, int resource) {
			super(context, resource);
		}

		@Override
		public void clear() {
			super.clear();
			this.notifyDataSetChanged();
		}

		@Override
		public void add(Object object) {
			addString((String) object);
		}

		public void addString(String object) {
			super.add(object);
			this.notifyDataSetChanged();
		}

		public void addAllItems(Collection<String> data) {
			for (String item : data) {
				super.add(item);
			}
			this.notifyDataSetChanged();
		}

		@Override
		public void replaceAll(Collection<String> data) {
			// super.clear is used so that only the notification at the end of addAllItems fires,
			// not the one in this class's clear.
			super.clear();
			addAllItems(data);
		}

		@Override
		public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
			throw new RuntimeException("Not implemented!");
		}
	}

	public interface SuggestionView {
		void setOnItemClickListener(AdapterView.OnItemClickListener listener);
		void replaceAll(Collection<String> data);
		void clear();
	}

	public static class SuggestionListAdapter extends TextItemAdapter<String> implements SuggestionView {
		public SuggestionListAdapter(int rowLayoutId) {
			super(rowLayoutId);
		}

		@Override
		public void replaceAll(Collection<String> data) {
			// The list is cleared and refilled, then notifyDataSetChanged is called once after
			// both steps.
			this.clearItems(false);
			this.addAll(data, false);
			this.notifyDataSetChanged();
		}
	}
}
