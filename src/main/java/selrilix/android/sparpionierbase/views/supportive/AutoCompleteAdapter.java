/*
 * Feeds an AutoCompleteTextView with the display names of a list of GeoPlace objects and resizes
 * its dropdown whenever the data changes. The names are copied once at construction, so later
 * changes to the places list do not reach the adapter.
 */
package selrilix.android.sparpionierbase.views.supportive;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.location.GeoPlace;

import java.util.ArrayList;

public class AutoCompleteAdapter extends ArrayAdapter<String> {

    private static int itemLayout = R.layout.one_line_string;
    private Context context;
    private AutoCompleteTextView textView;

    public AutoCompleteAdapter(Context context, AutoCompleteTextView textView, ArrayList<GeoPlace> places) {
        // namesOf must be static because it runs inside the super call, before any field of this
        // adapter is set.
        super(context, itemLayout, namesOf(places));
        this.context = context;
        this.textView = textView;
    }

    /**
     * Limits the dropdown height to 100dp once more than two entries are shown.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // The count comes from whichever adapter the text view currently holds, not necessarily
        // this one.
        if (textView.getAdapter().getCount() > 2) {
            textView.setDropDownHeight(dpToPx(100));
        } else {
            textView.setDropDownHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        }
    }

    private int dpToPx(float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 100dp gives
        // 150.5, which becomes 150.
        return (int) (dp * scale + 0.5f);
    }

    private static ArrayList<String> namesOf(ArrayList<GeoPlace> places) {
        ArrayList<String> names = new ArrayList<>();
        for (GeoPlace place : places) {
            names.add(place.getDisplayName());
        }
        return names;
    }
}
