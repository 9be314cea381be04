/*
 * Kinds of offer list; callers select them by name with valueOf.
 */
package selrilix.android.sparpionierbase.offer;

public enum OfferSource {
    SimilarOffers, Category, TopTen, Market
}
