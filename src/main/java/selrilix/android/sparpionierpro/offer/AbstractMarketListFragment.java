package selrilix.android.sparpionierpro.offer;

/**
 * Märkte eines Suchergebnisses.
 */
public class AbstractMarketListFragment extends selrilix.android.sparpionierbase.offer.AbstractMarketListFragment {
}
