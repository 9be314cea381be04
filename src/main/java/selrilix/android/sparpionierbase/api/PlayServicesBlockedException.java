/*
 * Checked exception for a token fetch that failed although a ping succeeded.
 */
package selrilix.android.sparpionierbase.api;

public class PlayServicesBlockedException extends Exception {
    public PlayServicesBlockedException() {
        super("Couldn't communicate with Play-Services, although online.");
    }
}
