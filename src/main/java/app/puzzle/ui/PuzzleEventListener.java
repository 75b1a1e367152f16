package app.puzzle.ui;

import com.calnedor.puzzleforchildren.GameLoopThread;

/**
 * Receives events from {@link GameLoopThread}.
 */
public interface PuzzleEventListener {

    void onPuzzleStarted(GameLoopThread loop);

    void onPieceMoved(GameLoopThread loop);

    void onPuzzleSolved(GameLoopThread loop);

    void onPuzzleReset(GameLoopThread loop);
}
