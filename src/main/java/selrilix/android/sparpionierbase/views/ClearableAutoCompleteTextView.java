/*
 * Adds a tinted clear icon to an autocomplete field, drawn as the right compound drawable. The
 * icon shows only while the field is focused and holds text. The view is its own text watcher and
 * touch listener, so edits, focus changes and touches each recompute the icon. A touch release
 * over the icon empties the text and notifies the clear listeners.
 */
package selrilix.android.sparpionierbase.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.views.supportive.OnViewClickListener;

import java.util.ArrayList;
import java.util.List;

public class ClearableAutoCompleteTextView extends AppCompatAutoCompleteTextView implements TextWatcher, View.OnTouchListener {

    private static final int clearIconId = R.drawable.ic_clear;
    private final List<OnViewClickListener> clearListeners = new ArrayList<>();
    private Drawable clearIcon;
    private int clearButtonSize;

    public ClearableAutoCompleteTextView(Context context) {
        super(context);
        initClearButton();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClearButton();
    }

    public ClearableAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClearButton();
    }

    private void initClearButton() {
        int color = getTextColors().getDefaultColor();
        // Masking off the alpha makes opaque black, 0xFF000000, test as zero, so black text gets a
        // grey icon instead of an invisible black one.
        if ((color & 0xFFFFFF) == 0)
            color = AppUtils.getColor(R.color.text_grey);
        clearIcon = AppUtils.getTintedDrawable(clearIconId, color);

        // The icon edge is 1.3 times the text size, e.g. 40 px text gives a 52 px square; this
        // value is also the hit width used in onTouch.
        setClearButtonBounds((int) (getTextSize() * 1.3));
        setOnTouchListener(this);
        addTextChangedListener(this);
    }

    private void setClearButtonBounds(int iconSize) {
        clearButtonSize = iconSize;
        clearIcon.setBounds(0, 0, iconSize, iconSize);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The icon appears only with non-empty text and focus, and the other three drawable slots
        // are cleared.
        setCompoundDrawables(null, null, !s.toString().equals("") && hasFocus() ? clearIcon : null, null);
    }

    @Override
    public void beforeTextChanged(CharSequence buffer, int start, int count, int end) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean r = false;
        // Index 2 is the right drawable; while it is absent, touches return false and pass through
        // to normal handling.
        if (getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The hit strip sits just inside the right padding: with width 500, padding 16 and
                // icon 52, any x above 432 counts.
                if (event.getX() > getWidth() - getPaddingRight() - clearButtonSize) {
                    getText().clear();

                    for (OnViewClickListener listener : clearListeners)
                        listener.onViewClick(this);

                    setCompoundDrawables(null, null, null, null);
                    r = true;
                }
            }
        }
        return r;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && !getText().toString().equals(""))
            setCompoundDrawables(null, null, clearIcon, null);
        else
            setCompoundDrawables(null, null, null, null);
    }
}
