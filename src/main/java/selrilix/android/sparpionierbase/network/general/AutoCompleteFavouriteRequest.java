/*
 * Debounced autocomplete request bound to the favourite suggestion endpoint; the timing logic
 * lives in the base class.
 */
package selrilix.android.sparpionierbase.network.general;

public class AutoCompleteFavouriteRequest extends DelayedAutoCompleteRequest {

    public AutoCompleteFavouriteRequest(){
        super("requestAutoCompleteFavourite2.php");
    }
}
