package selrilix.android.callback;

/**
 * Callback für Benachrichtigung über Fehler.
 */
public interface ErrorCallback {

    /**
     * Wird mit der aufgetretenen Exception aufgerufen.
     */
    void onError(Exception e);
}
