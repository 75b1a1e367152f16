package app.puzzle.ui;

/**
 * Callback that receives a boolean result.
 */
public interface ResultCallback {
    /**
     * @param result result flag
     * @return a boolean result
     */
    boolean onResult(boolean result);
}
