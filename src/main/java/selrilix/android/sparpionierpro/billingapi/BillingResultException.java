/*
 * Checked exception wrapping a BillingResult, whose message becomes the exception message; the
 * constructors taking an int and a message build that result first.
 */
package selrilix.android.sparpionierpro.billingapi;

public class BillingResultException extends Exception {

	BillingResult result;
	
	public BillingResultException(BillingResult r) {
		this(r, null);
	}
	
	public BillingResultException(int response, String message) {
		this(new BillingResult(response, message));
	}

	public BillingResultException(BillingResult r, Exception cause) {
		// r must not be null, since its message is read here before the field is assigned.
		super(r.getMessage(), cause);
		result = r;
	}
	
	public BillingResultException(int response, String message, Exception cause) {
		this(new BillingResult(response, message), cause);
	}
	
	public BillingResult getResult() { return result; }
	
}
