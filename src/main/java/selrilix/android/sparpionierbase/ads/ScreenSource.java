/*
 * Plain list of screen sources with no fields or methods, so only the names and ordinals tell them
 * apart.
 */
package selrilix.android.sparpionierbase.ads;

public enum ScreenSource {
    OfferRankingList,
    ShoppingList,
    OfferSearchResult,
    MarketDetail,
    Widget,
    Move
}
