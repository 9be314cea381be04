/*
 * Image view that shows one decimal digit by swapping in one of ten drawables named segment_0 to
 * segment_9, and can tint that image with a color.
 */
package selrilix.android.sparpionierbase.gasoline;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;

public class DigitView extends AppCompatImageView {
	private int[] segmentIds;
	private Context context;
	
	public DigitView(Context context) {
		super(context);
		this.context = context;
		loadSegments();
	}
	
	public void loadSegments() {
		segmentIds = new int[10];
		for(int i = 0; i < 10; i++) {
			String segmentName = "segment_" + i;
			segmentIds[i] = getResources().getIdentifier("drawable/" + segmentName, null, context.getPackageName());
		}
	}

	/**
	 * Values outside 0 to 9 are ignored and the previous image stays.
	 */
	public void setValue(int value) {
		if(value >= 0 && value <= 9)
			setImageResource(segmentIds[value]);
	}

	public void setColor(final int color) {
		setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}
}
