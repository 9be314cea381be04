package selrilix.android.sparpionierbase.views.supportive;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Pads the bottom of the footer by the app bar's total scroll range plus its current top offset,
 * so the footer follows the app bar while it scrolls.
 */
public class FooterBehaviour extends AppBarLayout.ScrollingViewBehavior {

    private AppBarLayout appBarLayout;

    public FooterBehaviour() {
        super();
    }

    public FooterBehaviour(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // The first dependency seen is kept and reused for every later call, even if a different
        // dependency is passed.
        if (appBarLayout == null) {
            appBarLayout = (AppBarLayout) dependency;
        }
        boolean superChange = super.onDependentViewChanged(parent, child, dependency);

        // getTotalScrollRange() plus getTop(), where getTop() is zero or negative; e.g. range 200
        // and top -50 gives 150, and fully collapsed gives 0.
        int height = getScrollOffset(appBarLayout);
        boolean paddingChange = false;
        if (height != child.getPaddingBottom()) {
            paddingChange = true;
        }

        // Padding and a new layout are requested only when the value differs, so repeated
        // callbacks with an unchanged offset cost nothing.
        if (paddingChange) {
            // Apply offset adjustments
            child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), height);
            child.requestLayout();
        }
        // True when either the padding or the base behaviour moved the child.
        return paddingChange || superChange;
    }

    private int getScrollOffset(AppBarLayout appBarLayout) {
        return appBarLayout.getTotalScrollRange() + appBarLayout.getTop();
    }
}
