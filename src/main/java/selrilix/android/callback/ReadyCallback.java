package selrilix.android.callback;

/**
 * Callback für Benachrichtigung, dass etwas bereit für Benutzung ist.
 */
public interface ReadyCallback {

    /**
     * Wird aufgerufen, wenn bereit.
     */
    void onReady();

}
