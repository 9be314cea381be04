/*
 * Fixed set of listing kinds, with each constant overriding getId to return its own integer code.
 * The seventeen constants from Category to MarketDetailFilter return 0 to 16, matching their
 * ordinals. NOT_SPECIFIED returns 100 although its ordinal is 17, so code that stores or compares
 * these numbers must use getId rather than ordinal().
 */
package selrilix.android.sparpionierbase.ads;

public enum ListingType {
		Category {@Override
		public int getId() {return 0;}},
		Cloud  {@Override
		public int getId() {return 1;}},
		Micro  {@Override
		public int getId() {return 2;}},
		Nonsense  {@Override
		public int getId() {return 3;}},
		NoOfferFound  {@Override
		public int getId() {return 4;}},
		NoOfferInCategoryFound {@Override
		public int getId() {return 5;}},
		ProdAd {@Override
		public int getId() {return 6;}},
		SimilarCategory {@Override
		public int getId() {return 7;}},
		SimilarOffer {@Override
		public int getId() {return 8;}},
		ShoppingList {@Override
		public int getId() {return 9;}},
		SonstwoGuenstiger {@Override
		public int getId() {return 10;}},
		SuggestionList {@Override
		public int getId() {return 11;}},
		TypeIn {@Override
		public int getId() {return 12;}},
		ShoppingListOwnNote {@Override
		public int getId() {return 13;}},
		FavouriteListFavourite {@Override
		public int getId() {return 14;}},
		FavouriteListSearchQuery {@Override
		public int getId() {return 15;}},
		MarketDetailFilter {@Override
		public int getId() {return 16;}},

        /**
         * Code 100 lies apart from the 0–16 range, so a new constant given the next code, 17, does
         * not collide with it.
         */
        NOT_SPECIFIED {@Override
		public int getId() {return 100;}};

	/**
	 * Abstract, so the compiler rejects any new constant that does not supply its own getId body.
	 */
	public abstract int getId();
}
