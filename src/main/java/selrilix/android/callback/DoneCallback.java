/*
 * Single no-argument notification that an operation has finished.
 */
package selrilix.android.callback;

public interface DoneCallback {
    void onDone();
}
