/*
 * Debounced autocomplete request bound to the offer suggestion endpoint; the timing logic lives in
 * the base class.
 */
package selrilix.android.sparpionierbase.network.general;

public class AutoCompleteOfferRequest extends DelayedAutoCompleteRequest {

    public AutoCompleteOfferRequest(){
        super("requestAutoCompleteOffer_2hufre.php");
    }
}
