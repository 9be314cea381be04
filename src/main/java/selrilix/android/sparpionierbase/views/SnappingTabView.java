/*
 * Shows a horizontally scrolling row of text tabs created in code. Tabs are added one at a time,
 * and their views are kept in order in tabViews. Selecting a tab styles it and smooth-scrolls it
 * toward the center, clamped to the content. onMeasure stretches the padding so that tabs narrower
 * than the view fill its full width; otherwise fixed padding is applied. A click selects the tab
 * and then notifies the listener.
 */
package selrilix.android.sparpionierbase.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Snappable tab control
 */
public class SnappingTabView extends HorizontalScrollView {

    /**
     * Both values are in pixels, default to 16dp and 10dp, and can be overridden by XML
     * attributes. In edit mode they stay 0.
     */
    private int textSize;
    private int tabPadding;
    private LinearLayout tabContainer;
    /**
     * Stays -1 until setSelectedTab runs.
     */
    private int selectedIndex = -1;
    private TabChangedListener tabChangedListener;
    private List<String> tabTitles = new ArrayList<>();
    private List<TextView> tabViews = new ArrayList<>();

    public SnappingTabView(Context context) {
        super(context);
        initialize(null);
    }

    public SnappingTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    public SnappingTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(attrs);
    }

    private void initialize(AttributeSet attrs) {
        if (!isInEditMode()) {
            textSize = AppUtils.dpToPx(16.0F);
            tabPadding = AppUtils.dpToPx(10.0F);
        }

        // XML attributes are read only outside edit mode and only when given; otherwise the dp
        // defaults above stand.
        if (!isInEditMode() && attrs != null) {
            TypedArray typedArray =
                    getContext().obtainStyledAttributes(attrs, R.styleable.SnappingTabView, 0, 0);
            if (typedArray.hasValue(R.styleable.SnappingTabView_text_size)) {
                textSize = typedArray.getDimensionPixelSize(R.styleable.SnappingTabView_text_size,
                        AppUtils.dpToPx(16.0F));
            }
            if (typedArray.hasValue(R.styleable.SnappingTabView_tab_padding)) {
                tabPadding = typedArray.getDimensionPixelSize(R.styleable.SnappingTabView_tab_padding,
                        AppUtils.dpToPx(10.0F));
            }
            typedArray.recycle();
        }

        tabContainer = new LinearLayout(getContext());
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        tabContainer.setLayoutParams(params);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabContainer);

        setHorizontalScrollBarEnabled(false);
    }

    /**
     * Append a tab to the end of the list
     */
    public void addTab(String text) {
        tabTitles.add(text);
        final TextView tabView = new TextView(getContext());
        tabView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        tabView.setText(text);
        tabView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The index is looked up at click time, so it follows the tab's current place in
                // tabViews.
                final int index = tabViews.indexOf(tabView);
                setSelectedTab(index);
                if (tabChangedListener != null) {
                    tabChangedListener.onTabSelected(index, tabView.getText().toString());
                }
            }
        });
        styleTab(tabView, false);
        tabViews.add(tabView);
        tabContainer.addView(tabView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass yields the tab widths, updateTabPadding then changes their padding, and
        // the second pass measures again with that padding.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateTabPadding();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Make tabs take up more space if original view is wide
     */
    private void updateTabPadding() {
        // Create data of original tab sizes
        final int[] originalSize = new int[tabViews.size()];

        int originalWidth = 0;
        for (int i = 0; i < tabViews.size(); i++) {
            View tab = tabViews.get(i);
            // take padding out of calculation
            originalSize[i] = tab.getMeasuredWidth() - tab.getPaddingLeft() - tab.getPaddingRight();
            // include padding
            originalWidth += originalSize[i] + (tabPadding * 2);
        }
        // Example: 3 tabs with text widths 100, 120 and 80 and a tabPadding of 10 give 300+60+20 =
        // 380.
        originalWidth += tabPadding * 2;

        // Need padding?
        if (originalWidth < getMeasuredWidth() && !tabViews.isEmpty()) {
            // Get sum of widths
            int contentWidth = 0;
            for (int width : originalSize) {
                contentWidth += width;
            }

            // Add new padding to build full width of screen
            final int newPadding = (getMeasuredWidth() - contentWidth) / tabViews.size() / 2;
            for (View tab : tabViews) {
                tab.setPadding(newPadding, 0, newPadding, 0);
            }
        } else {
            for (int i = 0; i < tabViews.size(); i++) {
                // The first tab gets 2p on the left, each gap between tabs gets 2p+p, and the last
                // tab gets p on the right. A single tab gets 2p left and p right.
                tabViews.get(i).setPadding(i == 0 ? tabPadding * 2 : tabPadding, 0,
                        i == tabViews.size() - 1 ? tabPadding : tabPadding * 2, 0);
            }
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Highlight the tab with the given index and scroll it to the center
     */
    public void setSelectedTab(int index) {
        // Unstyle all
        for (TextView tab : tabViews) {
            styleTab(tab, false);
        }

        // get current left
        int left = 0;
        for (int i = 0; i < index; i++) {
            // Tab widths include their padding and the tabs sit side by side, so this sum is the
            // selected tab's left edge. Widths are 0 before layout, and index must be a valid
            // position.
            left += tabViews.get(i).getWidth();
        }
        // center item
        final TextView selectedTab = tabViews.get(index);
        // Example: three 200px tabs, a 300px view and index 2 give 400-(300-200)/2 = 350. The
        // maximum is 600-300 = 300, so the result is clamped to 300.
        left -= (getWidth() - selectedTab.getWidth()) / 2;
        if (left < 0) {
            left = 0;
        } else if (left > tabContainer.getWidth() - getWidth()) {
            left = tabContainer.getWidth() - getWidth();
        }
        // Style and scroll
        styleTab(selectedTab, true);
        smoothScrollTo(left, 0);

        // No listener call here; the listener is notified only from a tab click.
        selectedIndex = index;
    }

    private void styleTab(TextView tab, boolean isSelected) {
        // Bold white marks the selected tab; normal dark grey marks the others.
        tab.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        tab.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(),
                isSelected ? R.color.white : R.color.darker_grey));
    }

    public void setOnTabChangedListener(TabChangedListener listener) {
        // A single listener; a later call replaces the earlier one.
        tabChangedListener = listener;
    }

    /**
     * Tab change callback interface
     */
    public interface TabChangedListener {

        public void onTabSelected(int index, String title);
    }

}
