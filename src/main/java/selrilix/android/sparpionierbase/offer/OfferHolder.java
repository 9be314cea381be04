/*
 * Shows a ranked list of offers in a RecyclerView; subclasses decide how the offers are loaded.
 * onCreateView reads the list type, market, sort order and category arguments to build the title
 * and the query, and maps ranks 1 to 25 to drawables. It then hands a success callback and a
 * LoadingStateView to loadOffers, and after that starts the query through
 * getLoadingHandler().showLoading. If no location is known, a GPS dialog is shown instead of
 * starting the query. A successful response replaces offerList and is copied into the adapter by
 * refillAdapter. Each row marks offers found in visibilityTracker with a different background, and
 * a row click passes the offer to loadingTracker.
 */
package selrilix.android.sparpionierbase.offer;

import selrilix.android.sparpionierbase.R;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.ads.OfferRankingResponse;
import selrilix.android.sparpionierbase.ads.ScreenSource;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.GpsDialog;
import selrilix.android.sparpionierbase.location.GeoPlace;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.module.LoadingStateView;
import selrilix.android.sparpionierbase.module.OfferLoadingHandler;
import selrilix.android.sparpionierbase.module.OfferOpener;
import selrilix.android.sparpionierbase.views.supportive.SelectableListAdapter;

/**
 * Angebotsliste - zeigt Angebote in der Rangliste oder der des Marktes an
 */
public abstract class OfferHolder extends BaseFragment {

    /**
     * Kept on the instance, so the early-return path in onCreateView can reapply the title built
     * earlier.
     */
    private CharSequence title;
    private OfferSource listType;
    /**
     * Starts as a fresh response and is replaced as a whole in the success callback, never merged.
     */
    private OfferRankingResponse offerList = new OfferRankingResponse();
    private ProductHistory visibilityTracker = new ProductHistory();
    /**
     * Index i holds the resource id of drawable "platz" + (i + 1). getIdentifier yields 0 when no
     * such drawable exists.
     */
    private int[] rankIcons = new int[25];
    private OfferRankingAdapter adapter;
    private OfferOpener loadingTracker = new OfferOpener();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.createViewWithTitleRes(inflater, container, savedInstanceState, 1, R.layout.fragment_offerrankinglist, R.string.activity_offerrankinglist_title);
        // Marks seen offers; loaded here and saved again in onPause().
        visibilityTracker.load();

        // When isViewInflated() is false, none of the setup below runs: only the stored title is
        // reapplied and the existing rootView is returned.
        if (!isViewInflated()) {
            if (title != null) {
                activity.setTitle(title);
            }
            return rootView;

        } else {
            String category = null;
            String marketId = null;

            // valueOf throws if "offerRankingListType" is missing or does not name an OfferSource
            // constant.
            final OfferSource source = OfferSource.valueOf(getArguments().getString("offerRankingListType"));
            listType = source;

            //EXTRA: Markt S-ID
            if (getArguments().containsKey("marketID")) {
                marketId = getArguments().getString("marketID");
            }

            //EXTRA: Markt Name
            if (getArguments().containsKey("marketName")) {
                // The market title always uses the best-smiley text. If a category argument is
                // also present, the block below overwrites this title.
                title = getText(R.string.activity_offerrankinglist_title_best_smiley) + " (" + getArguments().getString("marketName") + ")";
            }

            //EXTRA: Sortierart (Smiley, Preis oder Grundpreis)
            OfferHolderListener listener = (OfferHolderListener) getArguments().getSerializable("orderPrice");
            // Without an "orderPrice" argument, the list is sorted by smiley.
            if (listener == null) {
                listener = OfferHolderListener.SMILEY;
            }

            //EXRTA: Kategoriename
            if (getArguments().containsKey("category")) {
                category = getArguments().getString("category");
                // This local int shadows the title field, which is why the assignment below writes
                // this.title. Example: PRICE with category "Milch" gives the best-price text
                // followed by " (Milch)".
                int title = 0;
                switch (listener) {
                    case SMILEY:
                        title = R.string.activity_offerrankinglist_title_best_smiley;
                        break;
                    case PRICE:
                        title = R.string.activity_offerrankinglist_title_best_price;
                        break;
                    case BASE_PRICE:
                        title = R.string.activity_offerrankinglist_title_base_price;
                        break;
                }
                String categoryName;
                // For SimilarOffers, the fixed similar-offers string replaces the category
                // argument in the title; the category itself is still used for the query.
                if (OfferSource.SimilarOffers.equals(source)) {
                    categoryName = getString(R.string.activity_offerrankinglist_similaroffers_title);
                } else {
                    categoryName = category;
                }

                this.title = getText(title) + " (" + categoryName + ")";
            }

            if (title != null) {
                activity.setTitle(title);
            }

            // Example: i = 0 resolves "drawable/platz1" and i = 24 resolves "drawable/platz25".
            for (int i = 0; i < rankIcons.length; i++) {
                String nameSubstring = "platz" + (i + 1);
                rankIcons[i] = getResources().getIdentifier("drawable/" + nameSubstring, null, activity.getPackageName());
            }

            bindAdView(R.id.fragment_offerrankinglist_adDisplay);

            final RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.offerRankingListList);
            listView.setHasFixedSize(true);
            listView.setLayoutManager(new LinearLayoutManager(activity));
            adapter = new OfferRankingAdapter();
            listView.setAdapter(adapter);

            final GeoPlace place = AppUtils.getLocation();
            // Final copies let the retry callback capture these values. A retry therefore reuses
            // the location taken at view creation, not a later one.
            final String category1 = category;
            final OfferHolderListener orderCopy = listener;
            final String marketCopy = marketId;

            LoadingStateView loadingStateView = new LoadingStateView(R.id.loading_overlay, R.id.reload_overlay, R.id.error_status, new LoadingStateView.RetryCallback() {
                @Override
                public void onRetry() {
                    getLoadingHandler().showLoading(place, source, category1, orderCopy, marketCopy);
                }
            });
            loadingStateView.bindViews(rootView);

            // loadOffers is called before the first showLoading, so the callback and loading view
            // are handed over first.
            loadOffers(new OfferLoadingHandler.OnResult() {
                @Override
                public void onSuccess(OfferRankingResponse response) {
                    // The response replaces the whole list; refillAdapter then rebuilds the
                    // adapter from it.
                    offerList = response;
                    refillAdapter();
                }

            }, loadingStateView);

            loadingTracker.openOfferOrDialog(true);
            // With no location, no query starts here; the dialog is shown instead, and closing it
            // calls trackPageEnd().
            if (place == null) {
                DialogManager.showGpsDialogWithCallback(getText(R.string.dialog_noplacegiven_title), getText(R.string.dialog_noplacegiven), false,
                        new GpsDialog.Callback() {
                    @Override
                    public void onClosed() {
                        trackPageEnd();
                    }
                });
                
            } else {
                getLoadingHandler().showLoading(place, source, category, listener, marketId);
            }

            return rootView;
        }
    }

    @Override
    public void onPause() {
        // Persists the seen-offer marks before the base class pauses.
        visibilityTracker.save();
        super.onPause();
    }

    /**
     * Clears the adapter first, so the rows always mirror exactly the current offerList.
     */
    protected void refillAdapter() {
        adapter.clear();
        for (SearchResult.SearchResultOffer offer : offerList.getOfferRankingList()) {
            adapter.addItem(offer);
        }
    }

    /**
     * Laden der Rangliste ausführen
     * @param callback - callback für ergebnis
     */
    protected abstract void loadOffers(OfferLoadingHandler.OnResult callback, LoadingStateView loadingStateView);

    protected abstract OfferLoadingHandler getLoadingHandler();

    /**
     * Empty hook that bindItem calls last, after all base binding, so a subclass can adjust the
     * finished row.
     */
    protected void onBindItem(View itemView, int position) {

    }

    protected class OfferRankingAdapter extends SelectableListAdapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItem(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only ever creates OfferViewHolder
            // instances.
            bindItem((OfferViewHolder)viewHolder, position);
        }

        public OfferViewHolder inflateItem(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offerrankinglist_item, parent, false);

            return new OfferViewHolder(v);
        }

        public void bindItem(OfferViewHolder holder, int i) {
            final SearchResult.SearchResultOffer offer = (SearchResult.SearchResultOffer) getItem(i);

            // The first row gets no separator above it; every other row shows one.
            if (i == 0) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }

            // Offers whose secure id is in visibilityTracker get the light pressed selector; the
            // others get the transparent one.
            if(visibilityTracker.containsItem(offer.getOfferSecId())) {
                holder.innerLayout.setBackgroundResource(R.drawable.list_pressed_selector_light);
            } else {
                holder.innerLayout.setBackgroundResource(R.drawable.list_pressed_selector_trans);
            }

            holder.articleText.setText(offer.getText1());
            holder.address.setText(offer.getText2());
            // An empty address hides its view, so no blank line is left in the row; the market
            // text below is handled the same way.
            if(offer.getText2().isEmpty()) {
                holder.address.setVisibility(View.GONE);
            } else {
                holder.address.setVisibility(View.VISIBLE);
            }

            holder.market.setText(offer.getText3());
            if(offer.getText3().isEmpty()) {
                holder.market.setVisibility(View.GONE);
            } else {
                holder.market.setVisibility(View.VISIBLE);
            }

            // Writing "".equals(...) first avoids calling a method on the date itself; an empty
            // date hides the validity view.
            if (!"".equals(offer.getDate())) {
                holder.validity.setText(offer.getDate());
                holder.validity.setVisibility(View.VISIBLE);
            } else {
                holder.validity.setVisibility(View.GONE);
            }

            holder.distance.setText(offer.getDistance());

            // Rows from index 25 on show no rank image.
            if (i < rankIcons.length) {
                holder.rankImage.setImageResource(rankIcons[i]);
            } else {
                holder.rankImage.setImageDrawable(null);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The click passes the market id, the offer id and this screen's ScreenSource
                    // name to the tracker.
                    loadingTracker.startLoad(offer.getMarketSecId(), offer.getOfferSecId(), ScreenSource.OfferRankingList.toString(), false, null);
                }
            });

            onBindItem(holder.itemView, i);
        }
    }

    /**
     * Looks up each row's child views once at inflation, so binding does not search the view tree
     * again.
     */
    private static class OfferViewHolder extends RecyclerView.ViewHolder {

        public final View separator;
        public final TextView address;
        public final TextView articleText;
        public final TextView validity;
        public final TextView distance;
        public final View innerLayout;
        public final ImageView rankImage;
        public final TextView market;

        public OfferViewHolder(View v) {
            super(v);

            separator = v.findViewById(R.id.productSeparator);
            address = (TextView) v.findViewById(R.id.anschrift);
            articleText = (TextView) v.findViewById(R.id.artikeltext);
            validity = (TextView) v.findViewById(R.id.gueltigkeitszeitraum);
            distance = (TextView) v.findViewById(R.id.productDistance);
            innerLayout = v.findViewById(R.id.productInnerLayout);
            rankImage = (ImageView) v.findViewById(R.id.platzierung);
            market = (TextView) v.findViewById(R.id.markt);

        }
    }

    /**
     * The sort order of the list; it is read from the "orderPrice" argument and selects the title
     * string.
     */
    public enum OfferHolderListener {
        SMILEY, PRICE, BASE_PRICE
    }
}
