/*
 * Shows the savings balance for one of three periods: the total count of rating-level icons, a
 * count for each level and a percentage score. onCreate builds the PeriodStats array from the
 * store's balance map and one text view per rating level, then wires the period buttons and the
 * reset dialog. showPeriod redraws everything from one PeriodStats, so loadPeriods and
 * createSmileyViews must run before its first call.
 */
package selrilix.android.sparpionierbase.main;

import selrilix.android.sparpionierbase.R;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import selrilix.android.sparpionierbase.ads.OfferBase.RatingLevel;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.QuestionDialog.QuestionDialogListener;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.shoppinglist.PeriodStats;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

public class SavingsActivity2 extends android.support.v7.app.AppCompatActivity {

	/**
	 * Index of the highlighted period button and of the shown entry in periods; it survives a
	 * reset, so the same period is redrawn.
	 */
	private int selectedIndex = 0;
	private PeriodStats[] periods;
	private HashMap<RatingLevel, TextView> smileyViews;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_savings);
		
		
		loadPeriods();
		createSmileyViews();

		showPeriod(periods[0]);
		
		final LinearLayout periodButtons = (LinearLayout) findViewById(R.id.activity_savings_change_period);
		
		// Only the first button is highlighted here, matching selectedIndex 0 and periods[0] shown
		// above.
		periodButtons.getChildAt(0).setBackgroundResource(R.drawable.button_with_padding);
		
		
		for (int i = 0; i < periodButtons.getChildCount(); i++) {
			final int index = i;
			periodButtons.getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click on the selected button does nothing; otherwise the old button is
					// inverted, the new one highlighted and the period at the same child index
					// shown.
					if (index != selectedIndex) {
						periodButtons.getChildAt(selectedIndex).setBackgroundResource(R.drawable.button_with_padding_invert);
						selectedIndex = index;
						periodButtons.getChildAt(index).setBackgroundResource(R.drawable.button_with_padding);
						
						AppLog.debug(this, "wechsle jetzt zu " + index);
						
						showPeriod(periods[index]);
					}
				}
			});
		}
		
		findViewById(R.id.activity_savings_reset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				DialogManager.showProductDialog(R.string.dialog_savings_reset_title, R.string.dialog_savings_reset_text, R.string.dialog_yes, R.string.dialog_no, new QuestionDialogListener() {
					@Override
					public void onAccept() {
						ShoppingListStore.getInstance().recalculateSparBilanz();
						// The PeriodStats objects were built from the old balance map, so they are
						// rebuilt after the recalculation before the selected period is redrawn.
						loadPeriods();
						showPeriod(periods[selectedIndex]);
						
						AppLog.info(this, "Sparbilanz zur\u00fcckgesetzt.");
						
						DialogManager.dismissCurrent();
					}

					@Override
					public void onDeny() {
						DialogManager.dismissCurrent();
					}
				});
			}
		});
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// DialogManager is bound to this activity only between onResume and onPause.
		DialogManager.detach();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		DialogManager.attach(this);
	}

	private void loadPeriods() {
		Map bilanz = ShoppingListStore.getInstance().getSparBilanz();
		
		periods = new PeriodStats[] {
			PeriodStats.forPeriod(bilanz, 0),
			PeriodStats.forPeriod(bilanz, 1),
			PeriodStats.forPeriod(bilanz, 2),
		};
	}
	
	protected void showPeriod(PeriodStats period) {
		
		TextView headline = (TextView) findViewById(R.id.activity_savings_headline);
		headline.setText(Html.fromHtml(getString(R.string.activity_savings_smileys_headline, period.getTotalSmileys())));
		
		// Looks up each view by the level keys that createSmileyViews stored from smileyTypes().
		for (RatingLevel level : AppUtils.getNavigator().smileyTypes()) {
			smileyViews.get(level).setText(getString(R.string.activity_savings_smileycount, period.getCountFor(level)));
		}
		
		BigDecimal percentPerPoint = new BigDecimal(100);
		// The rating goes through its decimal string and is cut, not rounded, to two places before
		// scaling by 100. For example, 0.4567 gives 0.45, then 45.00, shown as 45. Building from
		// the string keeps 0.29 as 0.29, not a binary value just below it that would truncate to
		// 28.
		BigDecimal rating = new BigDecimal(String.valueOf(period.getRating())).setScale(2, RoundingMode.DOWN);
		
		percentPerPoint = percentPerPoint.multiply(rating);
		
		TextView ratingView = (TextView) findViewById(R.id.activity_savings_rating);
		ratingView.setText(Html.fromHtml(getString(R.string.activity_savings_rating, percentPerPoint.intValue(), getString(R.string.activity_savings_rating_maxpoints))));
	}
	
	private void createSmileyViews() {
		LinearLayout smileyLayout = (LinearLayout) findViewById(R.id.activity_savings_emoticons);
		
		smileyViews = new HashMap<RatingLevel, TextView>();
		
		for (RatingLevel r : AppUtils.getNavigator().smileyTypes()) {
			
			// Inflated with the layout as parent but not attached, so its layout params apply and
			// the addView call below adds it once.
			TextView view = (TextView) LayoutInflater.from(this).inflate(R.layout.smiley_info, smileyLayout, false);
			// The value from getSmileyCount is used as the level's icon resource, drawn left of
			// the text with 10 dp of padding converted to pixels.
			view.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, AppUtils.getNavigator().getSmileyCount(r)), null, null, null);
			view.setCompoundDrawablePadding(AppUtils.dpToPx(10.0F));
			
			smileyViews.put(r, view);
			smileyLayout.addView(view);
		}
	}
}
