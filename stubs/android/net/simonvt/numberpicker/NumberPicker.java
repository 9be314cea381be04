// Stand-in for net.simonvt.numberpicker.NumberPicker (SimonVT android-numberpicker, a backport of the
// Android 4.2 picker published only as an apklib, not served). Built on the platform picker with the
// members OfferCountDialog calls: a divider setter and a value-change listener of its own type.
package net.simonvt.numberpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The platform picker draws its own theme-coloured divider and offers no setter for it.
     */
    public void setDivider(Drawable divider) {
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(listener == null ? null : new android.widget.NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                listener.onValueChange(NumberPicker.this, oldVal, newVal);
            }
        });
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }
}
