package com.calnedor.puzzleforchildren;

/**
 * Follows its owner's pause, resume and window focus events, and tells the owner each time it
 * becomes both resumed and focused. A fragment is made while its window already has focus, so
 * focus is assumed until a focus loss is reported.
 */
public class FocusStateTracker {

    public interface FocusListener {
        void onRunning();
    }

    public enum FocusState {
        pause, onresume_running, onWindowFocusChangedFocused, onWindowFocusChangedNotFocused
    }

    private final FocusListener listener;
    private boolean resumed;
    private boolean focused = true;
    private boolean paused;

    public FocusStateTracker(FocusListener listener) {
        this.listener = listener;
    }

    public void transition(FocusState state) {
        boolean wasRunning = resumed && focused;
        switch (state) {
            case pause:
                resumed = false;
                paused = true;
                break;
            case onresume_running:
                resumed = true;
                paused = false;
                break;
            case onWindowFocusChangedFocused:
                focused = true;
                break;
            case onWindowFocusChangedNotFocused:
                focused = false;
                break;
        }
        if (!wasRunning && resumed && focused) {
            listener.onRunning();
        }
    }

    public boolean isPaused() {
        return paused;
    }
}
