package selrilix.android.sparpionierbase.module;

/**
 * For Modules, to define its own countable.
 */
public interface Countable {
    /**
     * Module-defined count. reset() restarts it.
     */
    int getCount();
    void reset();
}
