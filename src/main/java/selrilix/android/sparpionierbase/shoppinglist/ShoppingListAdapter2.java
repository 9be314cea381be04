/*
 * RecyclerView adapter that shows the shopping list's OfferEntry items as rows of one layout,
 * drawing own notes and offers in two different ways. sortEntries groups entries by kind and, for
 * offers, by shop. bindViewHolder relies on that order to show a shop header only where the shop
 * differs from the row above. Row buttons open dialogs whose answers remove entries through
 * ItemListAdapter, which records sync changes, and bought offers also update the savings
 * statistics in ShoppingListStore. A data observer passes each list change on to the fragment's
 * hints.
 */
package selrilix.android.sparpionierbase.shoppinglist;

import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import selrilix.android.sparpionierbase.R;
import selrilix.android.sparpionierbase.ads.OfferBase;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.ScreenSource;
import selrilix.android.sparpionierbase.dialog.DialogManager;
import selrilix.android.sparpionierbase.dialog.OfferCountDialog;
import selrilix.android.sparpionierbase.dialog.QuestionDialog;
import selrilix.android.sparpionierbase.dialog.QuestionDialog2;
import selrilix.android.sparpionierbase.main.AppGlobals;
import selrilix.android.sparpionierbase.module.OfferOpener;

import java.util.Comparator;

public class ShoppingListAdapter2 extends ItemListAdapter<RecyclerView.ViewHolder, OfferEntry> {
    /**
     * Resolved once when the class loads, so the application context must already be available
     * then.
     */
    private static final String basePriceLabel = AppGlobals.AppUtils.getAppContext()
            .getResources()
            .getString(R.string.activity_shoppinglist_base_prize);

    /**
     * Shared by all instances and used only by sortEntries.
     */
    private final static Comparator<OfferEntry> sortOrder =
            new Comparator<OfferEntry>() {
                @Override
                public int compare(OfferEntry c1, OfferEntry c2) {
                    // Entries compare first by kind in enum declaration order; offers then by shop
                    // and then by text, other kinds by text alone. E.g. two offers from different
                    // shops order by shop name even if their texts would order the other way.
                    if (c1.getKind() == c2.getKind()) {
                        if (c1.getKind() == OfferEntry.EntryKind.OFFER) {
                            if (c1.getShop().equals(c2.getShop())) {
                                return c1.getText().compareTo(c2.getText());
                            } else {
                                return c1.getShop().compareTo(c2.getShop());
                            }
                        }
                        return (c1.getText()).compareTo(c2.getText());
                    } else {
                        return (c1.getKind()).compareTo(c2.getKind());
                    }
                }
            };

    /**
     * Told of each data change, and used for price formatting and string lookup while binding.
     */
    private final ShoppingListFragment fragment;

    private OfferOpener navigator;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored: every row uses the same layout and holder class, which is what
        // makes the cast in onBindViewHolder hold.
        return this.createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bindViewHolder((ShoppingListAdapter2.ItemViewHolder) holder, position);
    }

    /**
     * Every callback in the object registered below runs the superclass behaviour first and then
     * calls fragment.updateShoppingListHints(), so the fragment is told of each change.
     */
    public ShoppingListAdapter2(ShoppingListFragment fragment, OfferOpener navigator) {
        // Must come before registering the observer, since RecyclerView.Adapter.setHasStableIds
        // throws IllegalStateException once the adapter has observers.
        this.setHasStableIds(true);
        this.fragment = fragment;
        this.navigator = navigator;
        super.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                ShoppingListAdapter2.this.fragment.updateShoppingListHints();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                ShoppingListAdapter2.this.fragment.updateShoppingListHints();
            }

            @Override
            public void onItemRangeInserted(int fromPosition, int toPosition) {
                super.onItemRangeInserted(fromPosition, toPosition);
                ShoppingListAdapter2.this.fragment.updateShoppingListHints();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                ShoppingListAdapter2.this.fragment.updateShoppingListHints();
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // Entries need distinct instance ids, since RecyclerView uses them to match rows across
        // notifyDataSetChanged.
        return ((OfferEntry) this.getItem(position)).getInstanceId();
    }

    public ShoppingListAdapter2.ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, as RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.shoppinglist_item, parent, false);
        // create ViewHolder
        return new ShoppingListAdapter2.ItemViewHolder(view);
    }

    @SuppressWarnings("all")
    public void bindViewHolder(ShoppingListAdapter2.ItemViewHolder viewHolder, int position) {
        // Holders are recycled, so every view whose visibility, margin or listener differs between
        // the two entry kinds is set again below.
        viewHolder.emptySpace.setVisibility(View.GONE);
        final OfferEntry entry = (OfferEntry) this.getItem(position);
        viewHolder.marketName.setVisibility(View.GONE);
        viewHolder.marketSeparator.setVisibility(View.GONE);
        // A header shows on the first row and wherever the shop differs from the row above, e.g.
        // shops A, A, B give headers on rows 0 and 2; this yields one header per shop only while
        // the list stays sorted.
        if (position == 0 || entry.getShop().compareTo(((OfferEntry) this.getItem(position - 1)).getShop()) != 0) {
            viewHolder.marketName.setText(entry.getShop());
            viewHolder.marketName.setVisibility(View.VISIBLE);
            viewHolder.marketSeparator.setVisibility(View.VISIBLE);
        }
        viewHolder.primaryText.setTextColor(Color.BLACK);
        viewHolder.primaryText.setText(entry.getText());
        // Own notes: removal is a plain yes/no question, and the row shows no price, details or
        // base price.
        if (entry.getKind() == OfferEntry.EntryKind.OWN_ENTRY) {
            viewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuestionDialog.QuestionDialogListener dialogListener = new QuestionDialog.QuestionDialogListener() {
                        @Override
                        public void onAccept() {
                            // remove records code 17 when sync is on, then drops the entry.
                            ShoppingListAdapter2.this.remove(entry);
                            DialogManager.dismissCurrent();
                        }

                        @Override
                        public void onDeny() {
                            DialogManager.dismissCurrent();
                        }
                    };
                    DialogManager.showProductDialog(R.string.dialog_shoppinglist_remove_own_entry_title,
                            R.string.dialog_shoppinglist_remove_own_entry_question,
                            R.string.dialog_yes,
                            R.string.dialog_shoppinglist_remove_entry_cancel,
                            dialogListener);
                }
            });
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a note searches listings for its text.
                    AppGlobals.AppUtils.getNavigator().getListingOpener().search(
                            ListingType.ShoppingListOwnNote,
                            entry.getText());
                }
            });
            LinearLayout.LayoutParams params = ((LinearLayout.LayoutParams) viewHolder.closeButton.getLayoutParams());
            // Moves the close button 20 dp down for notes; the offer branch sets the top margin
            // back to 0 because a holder can be reused for either kind.
            params.setMargins(params.leftMargin, AppGlobals.AppUtils.dpToPx(20.0F), params.rightMargin, params.bottomMargin);
            viewHolder.priceLayer.setVisibility(View.GONE);
            viewHolder.basePriceText.setVisibility(View.GONE);
            viewHolder.emotionImage.setImageResource(R.drawable.pfeil_nach_links);
            viewHolder.secondaryText.setVisibility(View.GONE);
            viewHolder.tertiaryText.setVisibility(View.GONE);
            viewHolder.emotionImage.setVisibility(View.VISIBLE);
            viewHolder.noteText.setVisibility(View.GONE);
        } else {
            viewHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    QuestionDialog2.QuestionListener dialogListener = new QuestionDialog2.QuestionListener() {
                        @Override
                        public void onAccept() {
                            // Bought: the entry is removed with code 18 and then added to the
                            // savings statistics.
                            ShoppingListAdapter2.this.removeItem(entry, true);
                            ShoppingListStore.getInstance().updateSparBilanz(entry);
                            DialogManager.dismissCurrent();
                        }

                        @Override
                        public void onDeny() {
                            // Not bought: removed with code 17, leaving the statistics untouched.
                            ShoppingListAdapter2.this.remove(entry);
                            DialogManager.dismissCurrent();
                        }
                    };
                    DialogManager.showBoughtDialog(R.string.dialog_shoppinglist_remove_entry_title,
                            R.string.dialog_shoppinglist_remove_entry_question,
                            R.string.dialog_shoppinglist_remove_entry_bought,
                            R.string.dialog_shoppinglist_remove_entry_not_bought,
                            dialogListener);
                }
            });
            ((LinearLayout.LayoutParams) viewHolder.closeButton.getLayoutParams()).topMargin = 0;
            // Offer rows never show the progress bar.
            viewHolder.progressBar.setVisibility(View.GONE);
            viewHolder.priceText.setText(fragment.formatPrice(entry));
            // The count format string is filled with the entry's rank.
            viewHolder.countText.setText(
                    String.format(fragment.getString(R.string.activity_shoppinglist_count), entry.getRank()));
            // Detail text is trimmed and hidden when nothing remains.
            if (entry.getDetail().trim().equals("")) {
                viewHolder.secondaryText.setVisibility(View.GONE);
            } else {
                viewHolder.secondaryText.setText(entry.getDetail().trim());
                viewHolder.secondaryText.setVisibility(View.VISIBLE);
            }
            // The period line takes the entry's own text colour.
            viewHolder.tertiaryText.setText(entry.getPeriod());
            viewHolder.tertiaryText.setTextColor(entry.getTextColor());
            viewHolder.tertiaryText.setVisibility(View.VISIBLE);
            // getThumbnail supplies the base price text; null or empty hides that line.
            if (entry.getThumbnail() == null || entry.getThumbnail().equals("")) {
                viewHolder.basePriceText.setVisibility(View.GONE);
            } else {
                SpannableString sb = new SpannableString(basePriceLabel + ": " + entry.getThumbnail());
                // Bold covers the label and the colon right after it: with a label of length 10
                // the span is characters 0 to 10.
                sb.setSpan(new StyleSpan(Typeface.BOLD), 0, basePriceLabel.length()+1, 0);
                viewHolder.basePriceText.setText(sb);
                viewHolder.basePriceText.setVisibility(View.VISIBLE);
            }
            OfferBase.RatingLevel imageType = entry.getImageType();
            // Without a rating level the image is cleared, so a recycled row does not keep the
            // previous entry's icon.
            if (imageType == null) {
                viewHolder.emotionImage.setImageDrawable(null);
            } else {
                viewHolder.emotionImage.setImageResource(AppGlobals.AppUtils.getNavigator().getRatingImage(imageType));
            }
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the product's offers by category and name, with
                    // ScreenSource.ShoppingList as the source.
                    ShoppingListAdapter2.this.navigator.startLoad(
                            entry.getCategory(),
                            entry.getProductName(),
                            ScreenSource.ShoppingList.toString(),
                            false,
                            null);
                }
            });
            viewHolder.emotionImage.setVisibility(View.VISIBLE);
            viewHolder.priceLayer.setVisibility(View.VISIBLE);
            viewHolder.priceLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The price area opens the count dialog; after an add the whole list is
                    // redrawn, which also reaches the fragment through the observer's onChanged.
                    DialogManager.showShoppingListDialog(entry, new OfferCountDialog.OfferCountDialogListener() {
                        @Override
                        public void onAdded() {
                            ShoppingListAdapter2.this.notifyDataSetChanged();
                        }
                    });
                }
            });
            // The note line appears only for entries whose isVisible() is false.
            if (entry.isVisible()) {
                viewHolder.noteText.setVisibility(View.GONE);
            } else {
                viewHolder.noteText.setVisibility(View.VISIBLE);
            }
        }
    }

    public void sortEntries() {
        // Call after adding entries so bindViewHolder draws one header per shop.
        this.sort(sortOrder);
    }

    /**
     * Looks up each row view once per holder; priceText and countText are searched inside
     * priceLayer, so the layout must nest them in it.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        final public TextView primaryText;
        final public TextView secondaryText;
        final public TextView tertiaryText;
        final public TextView marketName;
        final public View marketSeparator;
        final public TextView basePriceText;
        final public TextView noteText;
        final public ImageView emotionImage;
        final public TextView priceText;
        final public View priceLayer;
        final public ImageView closeButton;
        final public TextView countText;
        final public ProgressBar progressBar;
        final public View emptySpace;

        public ItemViewHolder(View view) {
            super(view);
            primaryText = (TextView) view.findViewById(R.id.shoppingListText1);
            secondaryText = (TextView) view.findViewById(R.id.shoppingListText2);
            tertiaryText = (TextView) view.findViewById(R.id.shoppingListText3);
            marketName = (TextView) view.findViewById(R.id.shoppingListMarketName);
            marketSeparator = view.findViewById(R.id.shoppingListMarketSeparator);
            basePriceText = (TextView) view.findViewById(R.id.shoppingListGrundpreis);
            noteText = (TextView) view.findViewById(R.id.shoppingListHinweis);
            emotionImage = (ImageView) view.findViewById(R.id.shoppingListEmotion);
            priceLayer = view.findViewById(R.id.shoppingListPriceLayer);
            priceText = (TextView) priceLayer.findViewById(R.id.shoppingListPrice);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBarHasOffers);
            closeButton = (ImageView) view.findViewById(R.id.shoppingListClose);
            countText = (TextView) priceLayer.findViewById(R.id.shoppingListCount);
            emptySpace = view.findViewById(R.id.shoppingListEmptySpace);
        }
    }
}
