package app.history;

public abstract class FlushIntervalOptions {
    /**
     * The valid team flush intervals, in minutes.
     */
    public static final int[] flushIntervals = {1, 5, 10, 15, 30, 60};

    /**
     * AI is provided officially in this build; there is no own key to fill in.
     */
    public static boolean isOwnKeyAvailable() {
        return false;
    }
}
