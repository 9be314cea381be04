/*
 * Search handler singleton that turns a search result into the fragment that shows it. getInstance
 * creates the instance on first call, setting offerFactory from the page manager at the same time.
 * toDisplayItem maps the result's status to a listing type and asks the page group for a nested or
 * top-level fragment depending on recursive.
 */
package selrilix.android.sparpionierpro.module;

import selrilix.android.sparpionierbase.main.fragment.AppUtils;
import selrilix.android.sparpionierbase.main.fragment.BaseFragment;
import selrilix.android.sparpionierbase.ads.ListingType;
import selrilix.android.sparpionierbase.ads.SearchResult;
import selrilix.android.sparpionierbase.module.SearchHandler;

public class ProductResultModule extends SearchHandler {

    private ProductResultModule() {
    }

    public static SearchHandler getInstance() {
        if (instance == null) {
            offerFactory = AppUtils.getPageManager();
            instance = new ProductResultModule();
        }

        return instance;
    }

    @Override
    protected BaseFragment toDisplayItem(SearchResult item, boolean recursive) {
        BaseFragment display;

        // Stays null for statuses other than the three below, and the offer-list fragments then
        // receive a null type.
        ListingType listType = null;

        if (item.getStatus() == SearchResult.SearchStatus.SimilarOfferFound)
            listType = ListingType.SimilarOffer;
        else if (item.getStatus() == SearchResult.SearchStatus.SimilarCategorieFound)
            listType = ListingType.SimilarCategory;
        else if (item.getStatus() == SearchResult.SearchStatus.CategorieFound)
            listType = ListingType.Category;

        // Category statuses are checked before currentType, so a category result gets a category
        // fragment even when currentType is ProdAd; otherwise ProdAd gives a product-ad fragment
        // and anything else an offer list.
        if (item.getStatus().equals(SearchResult.SearchStatus.CategorieFound)
                || item.getStatus().equals(SearchResult.SearchStatus.SimilarCategorieFound)) {
            if (recursive) {
                display = AppUtils.getPageGroup().nestedCategoryFragment(item, listType);
            } else {
                display = AppUtils.getPageGroup().categoryFragment(item, listType);
            }
        } else if (ListingType.ProdAd.equals(currentType)) {
            if (recursive) {
                display = AppUtils.getPageGroup().nestedProductAdFragment(item, false);
            } else {
                display = AppUtils.getPageGroup().productAdFragment(item);
            }
        } else {
            if (recursive)
                display = AppUtils.getPageGroup().nestedOfferListFragment(item, listType);
            else
                display = AppUtils.getPageGroup().offerListFragment(item, listType);
        }

        return display;
    }
}
