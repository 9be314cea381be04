/*
 * Checked exception for billing errors, carrying at most a message and no result code.
 */
package selrilix.android.sparpionierpro.billingapi;

public class BillingException extends Exception {
    private static final long serialVersionUID = 1L;
    
    public BillingException(){
        super();
    }
    
    public BillingException(String message){
        super(message);
    }
}
