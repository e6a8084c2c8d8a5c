package app.ui.outline;

/**
 * Told by LengthLimitFilter when an input was cut at the limit.
 */
public interface LengthLimitCallback {
    /**
     * Takes no argument; the callback learns only that a cut happened.
     */
    void onLimitReached();
}
