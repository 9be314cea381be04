package selrilix.android.sparpionierbase.module;

/**
 * A sequence of delays, e.g. for retries. reset() starts it again.
 */
public interface DelaySequence {
    int next();
    void reset();

    /**
     * Returns the same as next(), so each call advances the sequence.
     */
    default int nextDelay() {
        return next();
    }
}
