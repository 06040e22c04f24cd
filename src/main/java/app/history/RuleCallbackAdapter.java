package app.history;

/**
 * Holds the fragment that receives history list callbacks.
 */
public final class RuleCallbackAdapter implements HistoryAdapter.Callback {
    public final HistoryFragment fragment;

    public RuleCallbackAdapter(HistoryFragment fragment) { this.fragment = fragment; }
}
