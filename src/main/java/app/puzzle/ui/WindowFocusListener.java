package app.puzzle.ui;

/**
 * Callback interface for window focus transitions.
 */
public interface WindowFocusListener {

    /**
     * Called when window focus changes.
     *
     * @param hasFocus true when focus is gained
     */
    void onWindowFocusChanged(boolean hasFocus);
}
