package selrilix.android.sparpionierpro.billingapi;

/**
 * Outcome of a billing operation: the store's response code (0 = OK) or one of the negative codes
 * of {@link BaseBillingController} (e.g. -1005 = user cancelled), with a message.
 */
public class BillingResult {

	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		// The code is appended to the text, e.g. "User canceled. (response: -1005)"; getMessage
		// and toString both include it.
		this.message = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return response == BaseBillingController.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public int getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "BillingResult: " + message;
	}
}
