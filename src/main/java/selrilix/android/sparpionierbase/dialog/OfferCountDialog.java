/*
 * Lets the user pick a purchase quantity for an OfferEntry and add it to the ShoppingListStore,
 * with a total price that updates as the quantity changes. The constructor reads a bundle size
 * from the item's detail text and builds the picker's selectable quantities as multiples of it. It
 * also takes the unit price or parses it, then wires the picker, close and add views. The picker's
 * change listener keeps the count field and the total text in step, and the add handler writes
 * that count into the item's rank before storing it. createForActivity passes the current count
 * and unit price on, so a dialog rebuilt for a new activity keeps the selection.
 */
package selrilix.android.sparpionierbase.dialog;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.simonvt.numberpicker.NumberPicker;
import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.shoppinglist.OfferEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;

/**
 * With this dialog you choose a count and <b>add an</b> {@link OfferEntry} to your shopping list.
 * The dialog shows the article text, price, base price, detail and the resulting total price.
 * The user adds the item to the shopping list by hitting the ADD button, which stores it in the {@link ShoppingListStore}
 */
public class OfferCountDialog extends BaseDialog {
    /**
     * The entry being shown; the add handler overwrites its rank with the chosen count.
     */
    private OfferEntry item;
    /**
     * The actual quantity, taken from the values array, not the picker index.
     */
    private int count;
    private OfferCountDialogListener listener;
    /**
     * Price per piece used for the total; kept so createForActivity can hand it on without parsing
     * again.
     */
    private BigDecimal unitPrice;

    /**
     * Uses the item's current rank as the count and parses the unit price from the item.
     */
    public OfferCountDialog(Activity activity, OfferEntry item, OfferCountDialogListener listener) {
        this(activity, item, item.getRank(), null, null, listener);
    }

    public OfferCountDialog(Activity activity, OfferEntry item, CancelCallback cancelCallback) {
        this(activity, item, item.getRank(), null, cancelCallback, null);
    }

    /**
     * A count of -1 preselects the first quantity; a null unitPrice makes the constructor parse it
     * from the item's getUrl text.
     */
    public OfferCountDialog(Activity activity, OfferEntry item, int count, BigDecimal unitPrice, CancelCallback cancelCallback, OfferCountDialogListener listener) {
        super(activity, R.style.DialogTheme);
        setContentView(R.layout.dialog_changeoffercount);

        this.item = item;
        this.listener = listener;

        int singlePurchase = 1;
        // When the trimmed detail is exactly this phrase followed by digits, with optional dots
        // around it, those digits become the bundle size; otherwise quantities step by one.
        Pattern pat = Pattern.compile("\\.*STÜCKPREIS BEIM KAUF VON (\\d+)\\.*");
        Matcher mat = pat.matcher(this.item.getDetail().trim());
        if(mat.matches()) {
            singlePurchase = Integer.parseInt(mat.group(1));
        }

        // Quantities are multiples of the bundle size up to 100: size 3 gives 33 entries (3, 6,
        // ... 99), size 1 gives 100 entries (1 to 100).
        final String values[] = new String[100/singlePurchase];
        for(int i=0;i<values.length;i++) {
            values[i] = Integer.toString((i+1)*singlePurchase);
        }

        NumberPicker np = (NumberPicker)findViewById(R.id.numberPicker);
        np.setFocusable(true);
        np.setFocusableInTouchMode(true);
        np.setDivider(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.primary_color)));
        // Picker values are 1-based indexes into values, so value v shows values[v - 1].
        np.setMinValue(1);
        np.setMaxValue(values.length);

        final TextView totalPriceView = (TextView)findViewById(R.id.dialog_changeoffercount_gesamtpreis);

        // either initialize with the parsed price, or with the given one
        if (unitPrice == null) {
            this.unitPrice = AppUtils.parsePrice(this.item.getUrl());
        } else {
            this.unitPrice = unitPrice;
        }

        // preselect the given count, rounded up to the next selectable value
        if (count == -1) {
            np.setValue(1);
        } else {
            // Ceiling division picks the index whose quantity is the smallest multiple at or above
            // count: count 7 with size 3 gives (7 + 2) / 3 = 3, which shows 9.
            np.setValue((count + singlePurchase - 1) / singlePurchase);
        }

        // Reads the quantity back through the picker so count matches what is displayed.
        this.count = Integer.parseInt(values[np.getValue() - 1]);
        np.setDisplayedValues(values);

        TextView articleTextView = (TextView) findViewById(R.id.PD_articeltext_textView);
        articleTextView.setText(this.item.getText());
        TextView priceTextView = (TextView) findViewById(R.id.PD_price_textView);
        priceTextView.setText(this.item.getUrl().trim());
        TextView price2TextView = (TextView) findViewById(R.id.PD_price_basePrice);
        price2TextView.setText("(" + this.item.getThumbnail() + ")");
        price2TextView = (TextView) findViewById(R.id.PD_price2_textView);
        // Emptiness is tested on the untrimmed detail, while the shown text is trimmed.
        if(this.item.getDetail().isEmpty()) {
            price2TextView.setVisibility(View.GONE);
        } else {
            price2TextView.setText(this.item.getDetail().trim());
            price2TextView.setVisibility(View.VISIBLE);
        }

        ImageView emotion = (ImageView)findViewById(R.id.PD_emotion_imageView);
        if(this.item.getImageType() == null) {
            emotion.setImageDrawable(null);
        } else {
            emotion.setImageResource(AppUtils.getNavigator().getImageResource(this.item.getImageType()));
        }

        findViewById(R.id.PD_articeltext_info_imageView).setVisibility(View.GONE);
        // INVISIBLE keeps the price icon's space in the layout, unlike GONE above.
        findViewById(R.id.PD_price_info_imageView).setVisibility(View.INVISIBLE);

        final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(Locale.GERMANY);
        // The total is unitPrice times count, formatted as German euro currency and inserted into
        // the HTML string resource; 1.99 times 3 gives 5.97.
        totalPriceView.setText(Html.fromHtml(String.format(getActivity().getString(R.string.dialog_addoffertosl_gesamtpreis), currencyFormat.format(this.unitPrice.multiply(new BigDecimal(this.count))))));

        np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // newVal is a picker index, so the quantity comes from values[newVal - 1].
                OfferCountDialog.this.count = Integer.parseInt(values[newVal-1]);
                totalPriceView.setText(Html.fromHtml(String.format(getActivity().getString(R.string.dialog_addoffertosl_gesamtpreis), currencyFormat.format(OfferCountDialog.this.unitPrice.multiply(new BigDecimal(OfferCountDialog.this.count))))));
            }
        });

        ImageView cancel = (ImageView) findViewById(R.id.dialog_changeoffercount_close);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogManager.dismissCurrent();

                // The callback is read at click time, so the setCancelCallback call below still
                // applies to this button.
                CancelCallback cancel = getCancelCallback();
                if (cancel != null) {
                    cancel.onCancelled(getActivity());
                }

            }
        });
        // With a null callback, back press only dismisses and cancelling calls nothing.
        setCancelCallback(cancelCallback);


        findViewById(R.id.dialog_addoffertosl_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen count is stored as the entry's rank before the entry goes to the
                // store.
                OfferCountDialog.this.item.setRank(OfferCountDialog.this.count);
                ShoppingListStore.getInstance().addItem(OfferCountDialog.this.item);

                // Dismisses before notifying the listener, the same order as the close path.
                DialogManager.dismissCurrent();
                if (OfferCountDialog.this.listener != null) {
                    OfferCountDialog.this.listener.onAdded();
                }
            }
        });

    }

    @Override
    public BaseDialog createForActivity(Activity newActivity) {
        return new OfferCountDialog(newActivity, item, count, unitPrice, getCancelCallback(), listener);
    }

    /**
     * Listener that is passed to the constructor.
     * The method {@link #onAdded()} will be called when the users clicks on "add".
     */
    public interface OfferCountDialogListener {
        void onAdded();
    }
}
