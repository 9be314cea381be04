/*
 * Outcome callbacks; whetherStale flags replies older than one already delivered, and onResponse
 * forwards to onSuccess.
 */
package selrilix.android.sparpionierbase.api;

public interface ResponseListener<TResponse> {

	public void onSuccess(TResponse response, boolean whetherStale);
	public void onFailure(String message,     boolean whetherStale);

	default void onResponse(TResponse response, boolean whetherStale) { onSuccess(response, whetherStale); }
	
}
