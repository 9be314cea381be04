package selrilix.android.callback;

import java.util.Map;

/**
 * Callback für Benachrichtigung, dass Daten bereit sind.
 */
public interface DataCallback {

    /**
     * Wird aufgerufen, wenn Daten bereit sind.
     */
    void onDataLoaded(Map<String, byte[]> data);

}
