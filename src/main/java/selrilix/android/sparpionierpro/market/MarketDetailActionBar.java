/*
 * Header view for the market detail screen: it gives the base view its layout and its title,
 * rating and star view ids, and opens the market rating dialog with the clicked company id and
 * rating.
 */
package selrilix.android.sparpionierpro.market;

import selrilix.android.sparpionierbase.market.MarketItemView;
import selrilix.android.sparpionierpro.R;
import selrilix.android.sparpionierpro.dialogs.DialogHelper;

public class MarketDetailActionBar extends MarketItemView {

    public MarketDetailActionBar() {
        super(R.layout.actionbar_marketdetail, R.id.marketdetail_title,
                R.id.marketdetail_marktbewertung_rating, R.id.marketdetail_marktbewertung_stern);
    }

    @Override
    protected void onItemClicked(String companyId, String rating) {
        DialogHelper.showMarketRating(companyId, rating);
    }
}
