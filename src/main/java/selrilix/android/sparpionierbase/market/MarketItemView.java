package selrilix.android.sparpionierbase.market;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;

/**
 * A clickable header view item showing a title and a value.
 */
public abstract class MarketItemView {
    //The item
    private View view;
    //Holds the title
    private TextView titleView;
    //Holds the value
    private TextView valueView;
    //The title
    private String title;
    //The value
    private Double value;

    /**
     * Creates a view item. You can specify layout and view ids.
     * @param layout
     * @param titleId
     * @param valueId
     * @param priceId
     */
    protected MarketItemView(int layout, int titleId, int valueId, int priceId) {
        // The view is inflated and bound here, so subclass methods may use it as soon as
        // construction is done.
        inflateAndBind(layout, titleId, valueId, priceId);
    }

    /**
     * Inflate the view and bind the ids.
     */
    private void inflateAndBind(int layout, int titleId, int valueId, int priceId) {
        // priceId is passed in but no view is bound to it.
        view = AppUtils.getResultListener().inflate(layout);
        titleView = (TextView) view.findViewById(titleId);
        valueView = (TextView) view.findViewById(valueId);
        attachClickListener();
    }

    /**
     * Attach a listener when the item is touched.
     */
    private void attachClickListener() {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is read from the displayed text, so the receiver gets the formatted
                // form, e.g. "3,5", or "" when no value is set.
                onItemClicked(title, valueView.getText().toString());
            }
        };
        view.setOnClickListener(listener);
    }

    /**
     * Formats the value. One decimal place and replaces '.' with ','.
     */
    private String formatValue() {
        // Rounds half up to one decimal and uses a comma separator, e.g. 3.46 -> 34.6 -> 35 -> 3.5
        // -> "3,5". Only called with a non-null value.
        return Double.toString(Math.round(value * 10) / 10.0).replace('.', ',');
    }

    /**
     * Set the value for the view item.
     * @param value
     */
    public void setValue(Double value) {
        this.value = value;
        if (this.value != null) {
            valueView.setText(formatValue());
        } else {
            valueView.setText("");
        }
    }

    /**
     * Set the title for the view item.
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
        if (this.title == null) {
            // Null is stored as "", so a click never passes a null title.
            this.title = "";
        }
        titleView.setText(this.title);
    }

    /**
     * Called when the item is clicked.
     * @param title
     * @param value
     */
    protected abstract void onItemClicked(String title, String value);

    /**
     * Attach the item to the parent.
     */
    public void attachToParent() {
        AppUtils.getResultListener().attach((ViewGroup) view);
    }
}
