/*
 * Shows a market's offers as an expandable RecyclerView list, grouped either by rating level or by
 * super-category. The constructor's offers are copied into allItems. rebuildFilteredItems narrows
 * them into filteredItems by store filter, favourites and empty-date flags. regroupItems then
 * splits the sorted filteredItems into the insertion-ordered groupedItems map, and
 * notifyDataSetChanged redraws. An offer whose secondary id is "Sonderaktion" is kept out of the
 * map and shown as an extra first group without children, which shifts every other group position
 * by one. rebuildFilteredItems has to run before setSortMode or any binding call, because they all
 * read filteredItems directly.
 */
package selrilix.android.sparpionierbase.market;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.MarketOffers.MarketOffer;
import selrilix.android.sparpionierbase.ads.OfferBase.RatingLevel;
import selrilix.android.sparpionierbase.ads.SearchResult.SearchResultOffer;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListEntry;
import selrilix.android.sparpionierbase.shoppinglist.ShoppingListStore;
import selrilix.android.sparpionierbase.views.ExpandableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The adapter is its own Comparator, so setSortMode passes this to Collections.sort, and the
 * ordering follows the current sortMode.
 */
public abstract class MarketAdapter extends ExpandableAdapter<RecyclerView.ViewHolder, MarketAdapter.ItemViewHolder> implements Comparator<MarketOffer> {

    /**
     * This is a private copy of the constructor's list. setSortMode sorts it in place, and it is
     * never filtered itself.
     */
    private List<MarketOffer> allItems;
    /**
     * This is the subset of allItems that passes the active filters, in allItems' order. Each
     * rebuild replaces it with a new list, and it is null until rebuildFilteredItems first runs.
     */
    private List<MarketOffer> filteredItems;
    /**
     * LinkedHashMap keeps keys in insertion order, which is the sorted order, so groupPosition can
     * index its keySet. In SMILEY mode the keys are RatingLevel names; in CATEGORY mode they are
     * super-category strings.
     */
    private LinkedHashMap<String, List<MarketOffer>> groupedItems;
    private MarketDetailFragment fragment;
    /**
     * These flags are read by rebuildFilteredItems. A subclass that writes them directly instead
     * of using the setters must rebuild itself.
     */
    protected boolean favouritesOnly = false;
    protected boolean withoutDescription = false;

    public enum RatingStyle {
        SMILEY, CATEGORY
    }

    /**
     * While this is null, regroupItems creates no groups, so only a "Sonderaktion" group can
     * appear.
     */
    private RatingStyle sortMode = null;

    @Override
    public int compare(MarketOffer object1, MarketOffer object2) {
        return compareItems(object1, object2);
    }

    protected MarketAdapter(MarketDetailFragment fragment, List<MarketOffer> items ) {
        super(true);
        this.fragment = fragment;
        allItems = new ArrayList<MarketOffer>(items);
    }

    protected MarketDetailFragment getFragment()
    {
        return this.fragment;
    }

    /**
     * The call does nothing if the mode is unchanged. Otherwise it re-sorts both lists and
     * regroups. In SMILEY mode every group is expanded, because a legend header's click opens a
     * status dialog instead of toggling its group.
     */
    public void setSortMode(RatingStyle sortMode) {
        if(this.sortMode == null || !this.sortMode.equals(sortMode)) {
            this.sortMode = sortMode;
            Collections.sort(allItems,this);
            Collections.sort(filteredItems, this);
            regroupItems();
            notifyDataSetChanged();
            if(this.sortMode == RatingStyle.SMILEY) {
                expandAll();
            }
        }
    }

    @Override
    protected long getGroupId(int groupPosition) {
        // Each group id is the hash of its key string; the special group uses the hash of
        // "Sonderaktion".
        return groupPosition(groupPosition).hashCode();
    }

    @Override
    protected long getChildId(int groupPosition, int childPosition) {
        String key = groupPosition(groupPosition);
        // Each child id is the hash of the offer's secondary id, so it stays the same when
        // regrouping moves the row.
        return groupedItems.get(key).get(childPosition).getOfferSecId().hashCode();
    }

    /**
     * A "Sonderaktion" offer sorts before anything else, so after sorting it sits at index 0 of
     * filteredItems. groupPosition, getGroupCount, getGroupViewType and getChildCount only look
     * there for it.
     */
    public int compareItems(MarketOffer o1, MarketOffer o2) {

        if (o1.getOfferSecId().equals("Sonderaktion")) {
            return -1;
        }
        if (o2.getOfferSecId().equals("Sonderaktion")) {
            return 1;
        }

        if (sortMode.equals(RatingStyle.SMILEY)) {
            return compareByRatingThenName(o1,o2);
        } else if (sortMode.equals(RatingStyle.CATEGORY)) {
            return compareByCategoryThenName(o1,o2);
        }
        return 0;
    }

    /**
     * Swapping the arguments orders levels by descending enum ordinal. For example, an offer at
     * ordinal 2 sorts before one at ordinal 0. Equal levels fall back to a case-sensitive
     * ascending comparison of the article text.
     */
    public int compareByRatingThenName(MarketOffer o1, MarketOffer o2) {
        if (o1.getRatingLevel().equals(o2.getRatingLevel())) {
            return o1.getArticleText().compareTo(o2.getArticleText());
        }

        return o2.getRatingLevel().compareTo(o1.getRatingLevel());
    }
    /**
     * Super-categories are ordered ascending by String.compareTo. Within one category, offers are
     * ordered by rating and then by name, so CATEGORY groups appear alphabetically.
     */
    public int compareByCategoryThenName(MarketOffer o1, MarketOffer o2) {
        if (o1.getSuperCategory().equals(o2.getSuperCategory())) {
            return compareByRatingThenName(o1,o2);
        }
        return o1.getSuperCategory().compareTo(o2.getSuperCategory());
    }

    /**
     * This maps an adapter group index to a groupedItems key. For example, with a special offer
     * first and keys [A, B], index 0 gives "Sonderaktion", 1 gives A and 2 gives B; without the
     * special offer, index 0 gives A. The keySet is copied into a new list on each call.
     */
    public String groupPosition(int groupPosition) {
        if(!filteredItems.isEmpty() && filteredItems.get(0).getOfferSecId().equals("Sonderaktion")) {
            if(groupPosition == 0) {
                return "Sonderaktion";
            } else {
                groupPosition--;
            }
        }
        ArrayList<String> keys = new ArrayList<String>(groupedItems.keySet());
        return keys.get(groupPosition);
    }

    /**
     * These view type ids only need to be distinct; onCreateViewHolder throws for any other value.
     */
    private final static int TYPE_CHILD   = 1;
    private final static int TYPE_CAT_HEADER = 3;
    private final static int TYPE_SMI_LEGEND = 2;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // TYPE_CHILD serves both offer rows and the special group row, so both get an
        // ItemViewHolder, and bindGroupViewHolder casts to it.
        if(viewType == TYPE_CHILD) {
            View view = inflater.inflate(R.layout.marketdetail_list_row, parent, false);
            viewHolder = new ItemViewHolder(view);
        } else if (viewType == TYPE_SMI_LEGEND) {
            View view = inflater.inflate(R.layout.marketdetail_smiley_legend, parent, false);
            viewHolder = new SmileyLegendViewHolder(view);
        } else if (viewType == TYPE_CAT_HEADER) {
            View view = inflater.inflate(R.layout.marketdetail_category_legend, parent, false);
            viewHolder = new CategoryViewHolder(view);
        }else {
            throw new IllegalArgumentException();
        }
        return viewHolder;
    }

    @Override
    protected int getGroupViewType(int groupPosition) {
        // The unchecked get(0) is only reached when getGroupCount is above 0, which requires a
        // non-empty filteredItems.
        if ( groupPosition == 0 && filteredItems.get(0).getOfferSecId().equals("Sonderaktion")) {
            return TYPE_CHILD; // special offer is no legend!
        } else if ( this.sortMode == RatingStyle.SMILEY) {
            return TYPE_SMI_LEGEND; // smiley legend
        } else {
            return TYPE_CAT_HEADER; // category header
        }
    }

    @Override
    protected int getChildViewType(int groupPosition, int childPosition) {
        return TYPE_CHILD; // regular list item
    }

    @Override
    protected void bindGroupViewHolder(RecyclerView.ViewHolder holder, int groupPosition) {
        // The special group is drawn as an offer row with a percent icon. A click on it calls
        // trackScreen with the market's secondary id.
        if(groupPosition == 0 && filteredItems.get(0).getOfferSecId().equals("Sonderaktion")) {
            // special offer
            MarketOffer marketOffer = filteredItems.get(0);
            final ItemViewHolder viewHolder = (ItemViewHolder)holder;
            // Offer rows and the special row share recycled ItemViewHolders. For that reason, each
            // bind sets text colour, subtitle visibility and background explicitly;
            // bindChildViewHolder resets the colour to black.
            viewHolder.titleText.setTextColor(AppUtils.getColor(R.color.primary_color));
            viewHolder.titleText.setText(marketOffer.getArticleText());
            viewHolder.subtitleText.setVisibility(View.GONE);
            viewHolder.emotionImage.setVisibility(View.VISIBLE);
            viewHolder.emotionImage.setImageResource(R.drawable.prozent);
            viewHolder.innerLayout.setBackgroundResource(R.drawable.list_pressed_selector_white);
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MarketAdapter.this.fragment.trackScreen(MarketAdapter.this.fragment.getMarketSecId());
                }
            });
        } else if ( this.sortMode == RatingStyle.SMILEY) {
            // smiley header
            final SmileyLegendViewHolder viewHolder = (SmileyLegendViewHolder) holder;

            // In SMILEY mode, regroupItems stores RatingLevel.name() as the key, so valueOf turns
            // it back into the level.
            final RatingLevel level = RatingLevel.valueOf(groupPosition(groupPosition));

            if (level == null) {
                viewHolder.emotionImage.setImageDrawable(null);
            } else {
                viewHolder.emotionImage.setImageResource(AppUtils.getNavigator().getEmotionDrawableRes(level));
                viewHolder.descriptionText.setText(AppUtils.getEmotionLegendRes(level));
            }
            // Only position 0 hides the separator. When the special group is present, the first
            // legend sits at position 1 and shows one.
            if (groupPosition == 0) {
                viewHolder.separator.setVisibility(View.GONE);
            } else {
                viewHolder.separator.setVisibility(View.VISIBLE);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogManager.showStatusDialog(false);
                }
            });
        } else {
            // category header
            final CategoryViewHolder viewHolder = (CategoryViewHolder) holder;
            // category names
            final String category = groupPosition(groupPosition);
            viewHolder.titleText.setText(category);
            // The indicator icon reflects whether the group is expanded at the moment it is bound.
            if (isGroupExpanded(groupPosition)) {
                viewHolder.indicatorImage.setImageResource(R.drawable.ic_action_collapse);
            } else {
                viewHolder.indicatorImage.setImageResource(R.drawable.ic_action_expand);
            }
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click on a category header expands or collapses that group.
                    toggleGroup(groupPosition);
                }
            });
            // show separator?
            if (groupPosition == 0) {
                viewHolder.separator.setVisibility(View.GONE);
            } else {
                viewHolder.separator.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * This binds one offer row. A click sends the offer's secondary id to trackEvent. Cached
     * offers get the light background. Other rows alternate transparent and grey by childPosition,
     * which restarts at 0 in each group.
     */
    protected void bindChildViewHolder(ItemViewHolder viewHolder, int groupPosition, int childPosition) {
        // offer row
        final String group = groupPosition(groupPosition);
        // The row's offer is found through the same key that getChildCount used, so positions line
        // up.
        final MarketOffer offer = groupedItems.get(group).get(childPosition);

        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MarketAdapter.this.fragment.trackEvent(offer.getOfferSecId());
            }
        });

        // show separator always here
        viewHolder.separator.setVisibility(View.VISIBLE);

        // try set captions
        viewHolder.titleText.setText(offer.getArticleText());
        // The subtitle is hidden first and shown, in bold, only when the date is non-empty. This
        // is needed because a recycled holder may still show the previous offer's date.
        viewHolder.subtitleText.setVisibility(View.GONE);
        String text2 = offer.getDate();
        if(!"".equals(text2)) {
            viewHolder.subtitleText.setText(text2);
            viewHolder.subtitleText.setVisibility(View.VISIBLE);
            viewHolder.subtitleText.setTypeface(Typeface.DEFAULT_BOLD);
        }
        viewHolder.titleText.setTextColor(Color.BLACK);

        RatingLevel level = offer.getRatingLevel();
        viewHolder.emotionImage.setVisibility(View.VISIBLE);
        // A null rating clears the image, so a recycled row shows no earlier icon.
        if (level == null) {
            viewHolder.emotionImage.setImageDrawable(null);
        } else {
            viewHolder.emotionImage.setImageResource(AppUtils.getNavigator().getEmotionDrawableRes(level));
        }
        // set background selector
        if (fragment.isOfferCached(offer.getOfferSecId())) {
            // offer cache status
            viewHolder.innerLayout.setBackgroundResource(R.drawable.list_pressed_selector_light);
        } else if (childPosition % 2 == 0) {
            // even row
            viewHolder.innerLayout.setBackgroundResource(R.drawable.list_pressed_selector_trans);
        } else {
            // odd row
            viewHolder.innerLayout.setBackgroundResource(R.drawable.list_pressed_selector_grey);
        }
    }

    @Override
    protected int getChildCount(int groupPosition) {
        // The special group never has children, whether it is collapsed or expanded.
        if ( groupPosition == 0 && filteredItems.get(0).getOfferSecId().equals("Sonderaktion")) {
            return 0;
        }
        String group = groupPosition(groupPosition);
        int itemCount = groupedItems.get(group).size();
        return itemCount;
    }

    @Override
    protected int getGroupCount() {
        // The +1 counts the special group. For example, a special offer plus offers at three
        // rating levels gives 4 groups.
        if(!filteredItems.isEmpty() && filteredItems.get(0).getOfferSecId().equals("Sonderaktion")) {
            return groupedItems.keySet().size()+1;
        }
        return groupedItems.keySet().size();
    }

    /**
     * Returning null disables store filtering. Otherwise an offer is kept only if its secondary id
     * equals some entry's secondary id.
     */
    protected abstract List<SearchResultOffer> getStoreFilter();

    /**
     * This walks allItems once and ANDs together each active criterion. It then tells the fragment
     * to show either an empty-list message or the list, and finally regroups and redraws.
     */
    protected void rebuildFilteredItems() {
        Resources res = fragment.getActivity().getResources();
        filteredItems = new ArrayList<MarketOffer>();

        // The favourites list is fetched once, before the loop, and reused for every offer.
        List<ShoppingListEntry> favouriteEntries = ShoppingListStore.getInstance().getFavouriteList();
        for (MarketOffer offer : allItems) {
            boolean potentialMatch = true;
            if (getStoreFilter()!=null) {
                potentialMatch = matchesStoreFilter(offer.getOfferSecId());
            }
            if (favouritesOnly) {
                // Favourites match the offer's refId against entry codes, while the store filter
                // matches the secondary id.
                potentialMatch = potentialMatch & isInShoppingList(favouriteEntries,offer.getRefId());
            }
            if (withoutDescription) {
                // With this flag set, only offers whose date is exactly the empty string are kept.
                potentialMatch = potentialMatch & "".equals(offer.getDate());
            }
            if (potentialMatch) {
                filteredItems.add(offer);
            }
        }
        // This stays true when no entry in the favourite list has type FAVOURITE, including when
        // the list is empty. In that case a message specific to favourites is chosen.
        boolean notAnyIsFavourite = true;
        for(ShoppingListEntry entry : ShoppingListStore.getInstance().getFavouriteList()) {
            notAnyIsFavourite = notAnyIsFavourite & (entry.getType()!= ShoppingListEntry.EntryType.FAVOURITE);
        }
        if (filteredItems.isEmpty() && favouritesOnly && notAnyIsFavourite) {
                fragment.showInformation(
                        res.getString(R.string.filter_empty_list_title),
                        String.format(res.getString(R.string.filter_empty_top_fav_list), res.getString(R.string.activity_shoppinglist_number_favourites) )
                );
        } else if (filteredItems.isEmpty()) {
            fragment.showInformation(
                    res.getString(R.string.filter_empty_list_title),
                    res.getString(R.string.filter_empty_list)
            );
        } else {
            fragment.showList();
        }
        regroupItems();
        notifyDataSetChanged();
        if(this.sortMode == RatingStyle.SMILEY) {
            expandAll();
        }
    }

    /**
     * This starts a new group whenever an offer's key differs from the previous item's, or the
     * previous item was the special offer, or the offer is the first item. It relies on
     * filteredItems being sorted by that key. A key seen again later would put a fresh list that
     * replaces the earlier one. Example: levels [A, A, B] give {A: [o0, o1], B: [o2]}.
     */
    private void regroupItems() {
        groupedItems = new LinkedHashMap<String, List<MarketOffer>>();
        for (int i=0; i < filteredItems.size();++i) {
            MarketOffer offer = filteredItems.get(i);
            if (offer.getOfferSecId().equals("Sonderaktion")) {
                // dont put special offers in mappings, its always the first item
            } else {
                if (RatingStyle.SMILEY.equals(sortMode)) {
                    if (i==0 || filteredItems.get(i-1).getOfferSecId().equals("Sonderaktion") || !filteredItems.get(i-1).getRatingLevel().equals(offer.getRatingLevel())) {
                        groupedItems.put(offer.getRatingLevel().name(), new ArrayList<MarketOffer>());
                    }
                    groupedItems.get(offer.getRatingLevel().name()).add(offer);
                }
                if (RatingStyle.CATEGORY.equals(sortMode)) {
                    if (i==0 || filteredItems.get(i-1).getOfferSecId().equals("Sonderaktion") || !filteredItems.get(i-1).getSuperCategory().equals(offer.getSuperCategory())) {
                        groupedItems.put(offer.getSuperCategory(), new ArrayList<MarketOffer>());
                    }
                    groupedItems.get(offer.getSuperCategory()).add(offer);
                }
            }
        }

    }

    /**
     * This is a linear scan comparing refId to each entry's code. A null refId always yields
     * false.
     */
    protected boolean isInShoppingList(List<ShoppingListEntry> favourites, String refId) {
        if (refId!=null) {
            for(ShoppingListEntry entry : favourites) {
                if (refId.equals(entry.getCode())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * This is a linear scan over the store filter, and getStoreFilter is called again each time. A
     * null id yields false.
     */
    protected boolean matchesStoreFilter(String refId) {
        if (refId!=null) {
            for(SearchResultOffer entry : getStoreFilter()) {
                if (refId.equals(entry.getOfferSecId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The call is a no-op when the value is unchanged; otherwise it refilters, regroups and
     * redraws. setWithoutDescription works the same way.
     */
    public void setFavouritesOnly(boolean favouritesOnly) {
        if (favouritesOnly != this.favouritesOnly) {
            this.favouritesOnly = favouritesOnly;
            rebuildFilteredItems();
        }
    }
    public boolean isFavouritesOnly() {
        return favouritesOnly;
    }

    public void setWithoutDescription(boolean withoutDescription) {
        if (withoutDescription != this.withoutDescription) {
            this.withoutDescription = withoutDescription;
            rebuildFilteredItems();
        }
    }
    public boolean isWithoutDescription() {
        return withoutDescription;
    }


    /**
     * This holder is used for group headers in CATEGORY mode: a title, an expand/collapse
     * indicator and a separator.
     */
    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final ImageView indicatorImage;
        public final View separator;

        public CategoryViewHolder(View view) {
            super(view);
            titleText = (TextView)view.findViewById(R.id.text);
            indicatorImage = (ImageView)view.findViewById(R.id.group_indicator);
            separator = view.findViewById(R.id.separator);
        }
    }
    /**
     * This holder is used for group headers in SMILEY mode: an emotion icon, its legend text and a
     * separator.
     */
    private static class SmileyLegendViewHolder extends RecyclerView.ViewHolder {
        public final ImageView emotionImage;
        public final TextView descriptionText;
        public final View separator;

        public SmileyLegendViewHolder(View view) {
            super(view);
            emotionImage = (ImageView)view.findViewById(R.id.emotion);
            descriptionText = (TextView)view.findViewById(R.id.description);
            separator = view.findViewById(R.id.separator);
        }
    }
    /**
     * This holder is public because it is the superclass's child holder type. It is shared by
     * offer rows and the special group row.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleText;
        public final TextView subtitleText;
        public final ImageView emotionImage;
        public final View innerLayout;
        public final View separator;

        public ItemViewHolder(View view) {
            super(view);
            separator = view.findViewById(R.id.separator);
            titleText = (TextView) view.findViewById(R.id.text1);
            subtitleText = (TextView) view.findViewById(R.id.text2);
            emotionImage = (ImageView) view.findViewById(R.id.emotion);
            innerLayout = view.findViewById(R.id.inner_layout);
        }
    }
}
