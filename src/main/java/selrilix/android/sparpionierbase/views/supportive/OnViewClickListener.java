package selrilix.android.sparpionierbase.views.supportive;

import android.view.View;

/**
 * Callback receiving a clicked view
 */
public interface OnViewClickListener {
    /**
     * Implementations get the view that was clicked.
     */
    void onViewClick(View view);
}
