/*
 * Shows search-result offers as RecyclerView rows, with the offers themselves coming from
 * SelectableListAdapter's getItem. Each row is shaded by group: consecutive offers with the same
 * text1 form one group, and the groups alternate between a transparent and a grey background.
 * Offers whose sec id is in the ProductHistory filter get a light background instead. The second
 * line gets an optional bold best-result label, and the row also shows a validity line, the
 * distance and a rating icon. A rating legend is built into every holder but shown only on the
 * first row, and a row click hands the market id, offer id and result type to the OfferOpener.
 */
package selrilix.android.sparpionierbase.offer;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.OfferBase;
import selrilix.android.sparpionierbase.ads.ScreenSource;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.main.ProductInfo;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.module.OfferOpener;
import selrilix.android.sparpionierbase.views.supportive.SelectableListAdapter;

import java.util.Arrays;
import java.util.List;

public class OfferSearchResultAdapter extends SelectableListAdapter<RecyclerView.ViewHolder, SearchResult.SearchResultOffer> {

    /**
     * Checked on every bind; a match replaces the alternating group shade with the light
     * background.
     */
    private ProductHistory resultFilter;

    private OfferOpener offerClickHandler;

    OfferSearchResultAdapter(ProductHistory filter, OfferOpener offerClickHandler) {
        this.resultFilter = filter;
        this.offerClickHandler = offerClickHandler;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the hash of the offer's sec id string, so it follows the offer rather
        // than its position.
        return getItem(position).getOfferSecId().hashCode();
    }

    /**
     * Caches one row's views; the legend is filled once, when the holder is created, not on each
     * bind.
     */
    private static class ProductViewHolder extends RecyclerView.ViewHolder {

        public final TextView text1, text2, validity;

        public final ImageView emotion;

        public final TextView distance;

        public final ViewGroup legend;

        public final View innerLayout;

        public ProductViewHolder(View itemView) {
            super(itemView);

            text1 = (TextView) itemView.findViewById(R.id.productText1);
            text2 = (TextView) itemView.findViewById(R.id.productText2);
            validity = (TextView) itemView.findViewById(R.id.gueltigkeitszeitraum);

            emotion = (ImageView) itemView.findViewById(R.id.productEmotion);
            distance = (TextView) itemView.findViewById(R.id.productDistance);

            legend = buildLegend(itemView);
            innerLayout = itemView.findViewById(R.id.productInnerLayout);
        }
    }

    /**
     * Adds one legend entry per rating level to the productLegend group. The PRO edition adds an
     * icon only. The FREE edition adds an icon plus a text from offersearchresult_legend at the
     * same index, so that array needs at least as many entries as there are rating levels. Any
     * other edition adds nothing.
     */
    private static ViewGroup buildLegend(View itemView) {
        final Context context = itemView.getContext();

        final ViewGroup legend = (ViewGroup) itemView.findViewById(R.id.productLegend);

        List<OfferBase.RatingLevel> ratingLevels = AppUtils.getNavigator().getRatingLevels();

        String[] legendStrings = context.getResources().getStringArray(R.array.offersearchresult_legend);

        // The loop runs backwards and inserts each entry at index 1, so the entries end up in
        // forward order after child 0. For levels A, B, C the group goes [x,C], then [x,B,C], then
        // [x,A,B,C].
        for (int i = ratingLevels.size() - 1; i >= 0; i--) {
            if (AppUtils.getNavigator().getEdition() == ProductInfo.Edition.PRO) {
                ImageView icon = (ImageView) LayoutInflater.from(context)
                        .inflate(R.layout.icon_bewertung_smiley, legend, false);

                icon.setImageResource(AppUtils.getNavigator().getRatingIcon(ratingLevels.get(i)));
                legend.addView(icon, 1);
            } else if (AppUtils.getNavigator().getEdition() == ProductInfo.Edition.FREE) {
                // The inflated layout must be a ViewGroup with the image at child 0 and the text
                // at child 1.
                ViewGroup freeLegend = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.icon_bewertung_smiley,
                        legend, false);

                ((TextView)freeLegend.getChildAt(1)).setText(legendStrings[i]);
                ((ImageView)freeLegend.getChildAt(0)).setImageResource(AppUtils.getNavigator().getRatingIcon(ratingLevels.get(i)));

                legend.addView(freeLegend, 1);
            }
        }

        return legend;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ProductViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                R.layout.offersearchresult_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ProductViewHolder vh = (ProductViewHolder) holder;

        // Holders are reused, so validity is reset to hidden and only shown again below when there
        // is a date or a non-best offer.
        vh.validity.setVisibility(View.GONE);

        // Only position 0 shows the legend; other rows must hide it explicitly because a recycled
        // holder may have come from row 0.
        if (position == 0) {
            vh.legend.setVisibility(View.VISIBLE);
            vh.legend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogManager.showStatusDialog(false);
                }
            });
        } else {
            vh.legend.setVisibility(View.GONE);
        }

        final SearchResult.SearchResultOffer result = getItem(position);

        // calc current header group position
        int headerGroupNumber = 0;
        // Counts how often text1 changes between neighbours up to this position, which costs one
        // pass over all earlier items on every bind. For texts A, A, B, B, C, position 3 gives
        // group 1 (grey) and position 4 gives group 2 (transparent).
        for (int i = 1; i <= position; i++) {
            headerGroupNumber += !getItem(i - 1).getText1().equals(getItem(i).getText1()) ? 1 : 0;
        }

        if (headerGroupNumber % 2 == 0) {
            vh.innerLayout.setBackgroundResource(R.drawable.list_pressed_selector_trans);
        } else {
            vh.innerLayout.setBackgroundResource(R.drawable.list_pressed_selector_grey);
        }

        if (resultFilter.containsItem(result.getOfferSecId())) {
            vh.innerLayout.setBackgroundResource(R.drawable.list_pressed_selector_light);
        }

        vh.text1.setText(result.getText1());

        if (result.getResultType() != null) {
            String[] distanceYlopBests = vh.itemView.getContext().getResources().getStringArray(
                    R.array.activity_offersearchresult_distance);

            SearchResult.SearchResultOffer.ResultType[] resultTypes = new SearchResult.SearchResultOffer.ResultType[] {
                    SearchResult.SearchResultOffer.ResultType.RT_BestResultNear,
                    SearchResult.SearchResultOffer.ResultType.RT_BestResultNext,
                    SearchResult.SearchResultOffer.ResultType.RT_BestResultTotal
            };

            // The index into the three best-result types picks the label at the same index in
            // activity_offersearchresult_distance, so both must keep the same order.
            int resultTypeIdx = Arrays.asList(resultTypes).indexOf(result.getResultType());

            SpannableString spannableBest = new SpannableString(distanceYlopBests[resultTypeIdx] + ": "
                    + result.getText3() + "\n" + result.getText2());

            // The bold span covers the label plus its colon: for a 4-character label it spans
            // characters 0 to 5.
            spannableBest.setSpan(new StyleSpan(Typeface.BOLD), 0,
                    distanceYlopBests[resultTypeIdx].length() + 1, 0);

            vh.text2.setText(spannableBest);

        } else {
            vh.text2.setText(result.getText3() + "\n" + result.getText2());
        }


        // A date takes precedence over the extra text. Boolean.FALSE.equals means a null
        // isBestOffer shows neither.
        if (!TextUtils.isEmpty(result.getDate())) {
            vh.validity.setText(result.getDate());
            vh.validity.setVisibility(View.VISIBLE);
        } else if (Boolean.FALSE.equals(result.isBestOffer())) {
            vh.validity.setText(R.string.activity_searchresult_extratext);
            vh.validity.setVisibility(View.VISIBLE);
        }

        vh.distance.setText(result.getDistance());

        // A null emotion clears the image so a recycled row does not keep the previous offer's
        // icon.
        if (result.getEmotion() == null) {
            vh.emotion.setImageDrawable(null);
        } else {
            vh.emotion.setImageResource(AppUtils.getNavigator().getRatingIcon(
                    AppUtils.getNavigator().getRatingLevel(result.getEmotion())));
        }

        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offerClickHandler.startLoad(result.getMarketSecId(), result.getOfferSecId(),
                        ScreenSource.OfferSearchResult.toString(), false, result.getResultType());
            }
        });
    }
}
