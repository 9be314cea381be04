package selrilix.android.sparpionierbase.module;

/**
 * A delay sequence that increases exponentially up to a maximum.
 */
public class CappedExponentialSequence implements DelaySequence {

    private final int max;
    private final int initial;
    private final int factor;
    private int current;

    /**
     * Creates an exponential sequence with a maximum.
     * Doubles on each next() call.
     *
     * @param initialDelay Initial value.
     * @param max          Maximum value.
     */
    public CappedExponentialSequence(int initialDelay, int max) {
        this(initialDelay, max, 2);
    }

    /**
     * Creates an exponential sequence with a maximum.
     *
     * @param initialDelay Initial value.
     * @param max          Maximum value.
     * @param factor       Multiplication factor calculating next value.
     */
    public CappedExponentialSequence(int initialDelay, int max, int factor) {
        // A factor of 1 or less would never grow the delay, so it is rejected here.
        if (factor <= 1) {
            throw new RuntimeException("Exponent must be greater than one.");
        }
        this.current = initialDelay;
        this.initial = current;
        this.max = max;
        this.factor = factor;
    }

    @Override
    public int next() {
        // Returns the value before multiplying, so the first call yields the initial delay.
        // Example: 100, max 1000, factor 2 gives 100, 200, 400, 800, 1000, 1000.
        final int result = current;
        final int next = current * factor;
        // Once max is reached, later calls keep returning max.
        current = Math.min(next, max);
        return result;
    }

    @Override
    public void reset() {
        current = initial;
    }

}
