/*
 * Abstract style that applies itself to a view, removes itself, and supplies color tables.
 */
package selrilix.android.sparpionierbase.dialog;

import android.view.View;

public abstract class ViewStyle {

    protected abstract void applyTo(View view);

    protected abstract void removeFrom(View view);

    protected abstract int[][] getColors();

    protected abstract int[][] getStateColors();
}
