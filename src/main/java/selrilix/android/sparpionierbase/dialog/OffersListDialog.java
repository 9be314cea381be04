/*
 * Shows a translucent, title-less dialog that lists special offers under a title, followed by one
 * extra row showing a string resource. The constructor inflates the layout and stores its
 * arguments. It then loads that string into headerText and attaches an inner adapter. While
 * building rows, the adapter reads the offer list, headerText and showHeaders from the enclosing
 * dialog. When showHeaders is set, a market header appears wherever the market changes from the
 * previous offer. The close icon and the button both call DialogManager.dismissCurrent, and
 * createForActivity builds an equal dialog for another activity from the stored fields.
 */
package selrilix.android.sparpionierbase.dialog;

import selrilix.android.sparpionierbase.R;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.ads.SpecialOffers.SpecialOffer;

import java.util.List;

public class OffersListDialog extends BaseDialog {
    private String title;
    private List<SpecialOffer> offers;
    /**
     * When true, offers get market headers; when false, the first offer's separator is hidden
     * instead.
     */
    private boolean showHeaders;

    /**
     * Maps the offer list to rows. The count includes one trailing row after the offers, which
     * shows headerText instead of an offer.
     */
    private class OffersAdapter implements ListAdapter {
        private List<SpecialOffer> offers;

        public OffersAdapter(List<SpecialOffer> offers) {
            this.offers = offers;
        }

        @Override
        public int getCount() {
            // One more than the number of offers: with 3 offers, positions 0 to 2 are offers and
            // position 3 is the headerText row.
            return offers.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return getOffer(position);
        }

        public SpecialOffer getOffer(int position) {
            return offers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getItemViewType(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView, so a new view is inflated only when none is
            // passed in.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.specialoffers_item, parent, false);
            }

            TextView header = (TextView) convertView.findViewById(R.id.header);
            View separator = convertView.findViewById(R.id.separator);
            TextView text = (TextView) convertView.findViewById(R.id.text);

            // Both views are reset first because a recycled row may still carry the visibility set
            // for another position.
            separator.setVisibility(View.VISIBLE);
            header.setVisibility(View.GONE);

            // The position equal to the offer count is the trailing row: it shows only headerText,
            // with the separator visible and no header.
            if (position == offers.size()) {
                text.setText(headerText);
            } else {
                SpecialOffer so = getOffer(position);
                // Without headers, the first offer has nothing above it to separate from, so its
                // separator is hidden.
                if (!showHeaders && position == 0) {
                    separator.setVisibility(View.GONE);
                }
                // A header appears at the first offer and wherever the market differs from the
                // previous offer's. With markets A, A, B, this gives headers at positions 0 and 2.
                // Only neighbours are compared, so offers of one market share a header only when
                // they are adjacent in the list.
                if (showHeaders && (position == 0 || !so.getMarket().equals(getOffer(position - 1).getMarket()))) {
                    header.setVisibility(View.VISIBLE);
                    header.setText(so.getMarket());
                }
                // Row text is the description followed by the validity range in parentheses, with
                // the two dates joined by "bis".
                text.setText(so.getDescription() + " (" + so.getValidFrom() + " bis " + so.getValidTill() + ")");
            }

            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return offers.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Text of the trailing row; it is set in the constructor before the adapter is attached, and
     * getView reads it.
     */
    private final CharSequence headerText;

    public OffersListDialog(Activity activity, String title, List<SpecialOffer> offers, boolean showHeaders) {
        super(activity, android.R.style.Theme_Translucent_NoTitleBar);
        this.title = title;
        this.offers = offers;
        this.showHeaders = showHeaders;
        setContentView(R.layout.dialog_specialofferslist);

        ((TextView)findViewById(R.id.dialogSpecialOffersListTitle)).setText(this.title);
        ListView list = (ListView)findViewById(R.id.dialogSpecialOffersListList);

        headerText = activity.getText(R.string.dialog_special_offers);

        // The adapter gets the same list object that is kept for createForActivity.
        list.setAdapter(new OffersAdapter(this.offers));
        // One listener serves both the close icon and the bottom button.
        View.OnClickListener l = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogManager.dismissCurrent();
                }
            };

        ((ImageView)findViewById(R.id.dialogSpecialOffersListClose)).setOnClickListener(l);
        ((TextView)findViewById(R.id.dialogSpecialOffersListButton)).setOnClickListener(l);
    }

    /**
     * Builds a new dialog bound to the given activity from the stored title, offers and header
     * flag.
     */
    @Override
    public BaseDialog createForActivity(Activity activity) {
        return new OffersListDialog(activity, title, offers, showHeaders);
    }
}
