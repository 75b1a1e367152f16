/*
 * Each callback receives the GameLoopThread that raised it: finish, advance, pause or resume, and
 * tick.
 */
package app.puzzle.ui;

import com.calnedor.puzzleforchildren.GameLoopThread;

/**
 * Receives events from {@link GameLoopThread}.
 */
public interface PuzzleEventListener {

    void onLoopFinished(GameLoopThread loop);

    void onLoopAdvanced(GameLoopThread loop);

    void onLoopPausedOrResumed(GameLoopThread loop);

    void onTick(GameLoopThread loop);
}
