package selrilix.android.sparpionierpro.offer;

/**
 * "Angebot nicht gefunden": alle Ergebnisse und ähnliche Angebote auf zwei Seiten.
 */
public class OfferBlock extends selrilix.android.sparpionierbase.offer.OfferBlock {
}
