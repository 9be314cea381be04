/*
 * Shows a price as four DigitViews in a row: three full-height digits followed by a half-height
 * fourth aligned to the top. setValue extracts each digit by scaling the value by a power of ten,
 * and onLayout resizes the digits whenever the view height changes by posting runnables that apply
 * shared layout params. In edit mode no digits are created.
 */
package selrilix.android.sparpionierbase.gasoline;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;

public class GasolinePriceView extends LinearLayout {
	private Context context;
	
	/**
	 * Height used for the last sizing; 0 forces sizing on the first layout.
	 */
	private int lastHeight = 0;
	
	private PriceRunnable[] placers;
	private DigitView[] digits;
	
	/**
	 * One params object is shared by the three full digits, so a single width and height change
	 * covers all of them once reapplied.
	 */
	private LayoutParams digitParams, halfDigitParams;
	
	public GasolinePriceView(Context context) {
		super(context);
		this.context = context;
		initViews();
	}
	
	public GasolinePriceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initViews();
	}
	
	/**
	 * Digit i is (int)(value times 10^i) mod 10, e.g. 1.375 gives 1, 3, 7, 5, the last in the
	 * small slot; for values of 10 or more the first slot shows only the last integer digit.
	 */
	public void setValue(float value) {
		for(int i = 0; i < 4; i++) {
			float factor = power(10, i);
			int digitValue = ((int) (factor * value)) % 10;
			digits[i].setValue(digitValue);
		}
	}
	
	public void setColor(int color) {
		for(int i = 0; i < 4; i++)
			digits[i].setColor(color);
	}
	
	private void initViews() {
		if(!isInEditMode()) {
			this.setOrientation(LinearLayout.HORIZONTAL);
			this.setGravity(Gravity.TOP);
			
			// Sizes start at 0 and are filled in by onLayout once the height is known; full digits
			// get a 2 dp right margin.
			digitParams = new LinearLayout.LayoutParams(0, 0);
			digitParams.setMargins(0, 0, AppUtils.dpToPx(2.0F), 0);

			halfDigitParams = new LinearLayout.LayoutParams(0, 0);
			
			placers = new PriceRunnable[4];
			digits = new DigitView[4];
			
			for(int i = 0; i < 3; i++) {
				digits[i] = new DigitView(context);
				// Placeholder digits shown until setValue is called.
				digits[i].setValue(8);
				addView(digits[i]);
				
				placers[i] = new PriceRunnable(digits[i], digitParams);
			}
			
			digits[3] = new DigitView(context);
			digits[3].setValue(9);
			addView(digits[3]);
			
			placers[3] = new PriceRunnable(digits[3], halfDigitParams);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		
		if(!isInEditMode()) {
			int h = getHeight();
			
			if(h != lastHeight) {
				lastHeight = h;
				
				// Width follows a 1.65 height-to-width ratio, e.g. height 66 px gives width 40 px,
				// and the fourth digit then gets 33 px by 20 px.
				int w = Math.round(h / 1.65f);
				digitParams.width = w;
				digitParams.height = h;
				
				// Params are applied through post, deferring the change until after this layout
				// pass.
				for(int i = 0; i < 3; i++)
					digits[i].post(placers[i]);
	
				h /= 2;
				w = Math.round(h / 1.65f);
				halfDigitParams.width = w;
				halfDigitParams.height = h;
				
				digits[3].post(placers[3]);
			}
		}
	}
	
	private class PriceRunnable implements Runnable {
		private View v;
		private LayoutParams p;
		
		public PriceRunnable(View v, LayoutParams p) {
			this.v = v;
			this.p = p;
		}
		
		@Override
		public void run() {
			v.setLayoutParams(p);
		}
	}
	
	/**
	 * Repeated multiplication, used here with whole exponents 0 to 3.
	 */
	private static float power(float f, float p) {
		float result = 1;
		
		for(int i = 0; i < p; i++)
			result *= f;
		
		return result;
	}
}
