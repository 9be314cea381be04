/*
 * Gives ViewStyle two fixed tables in which each row pairs a string resource id with an int.
 */
package selrilix.android.sparpionierpro.dialogs;

import android.view.View;

import selrilix.android.sparpionierbase.dialog.ViewStyle;
import selrilix.android.sparpionierpro.R;

public class InfoPointsDialog extends ViewStyle {

    @Override
    protected int[][] getStateColors() {
        // A new array is built on each call, so a caller can modify the returned rows without
        // affecting later calls.
        return new int[][]{
                {R.string.dialog_smileyinfo_analyse_punktP1, 1},
                {R.string.dialog_smileyinfo_analyse_punktP2, 2},
                {R.string.dialog_smileyinfo_analyse_punktP3, 7}
        };
    }

    @Override
    protected int[][] getColors() {
        // The trailing comma adds no row, so this table also has three entries.
        return new int[][]{
                {R.string.dialog_infoaboutsp_dasbietetsp_punktP1, 4},
                {R.string.dialog_infoaboutsp_dasbietetsp_punktP2, 5},
                {R.string.dialog_infoaboutsp_dasbietetsp_punktP3, 6},
        };
    }

    @Override
    protected void applyTo(View view) {
    }

    @Override
    protected void removeFrom(View view) {

    }
}
