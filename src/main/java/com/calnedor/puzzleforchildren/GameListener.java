/*
 * Declares the game's event callbacks; each hands over the PlaybackCallback involved, and
 * animation events also carry a selected piece index and event type.
 */
package com.calnedor.puzzleforchildren;

import app.puzzle.ui.PlaybackCallback;

public interface GameListener {
    void onAnimationEvent(PlaybackCallback cb, int selectedPiece, GameImageView.AnimationEventType pieceInfo);

    void onPieceEvent(PlaybackCallback cb);

    void onStopped(PlaybackCallback cb);

    void onPause(PlaybackCallback cb);

    void onResume(PlaybackCallback cb);

    void onDestroy(PlaybackCallback cb);

    void onFrameChanged(PlaybackCallback cb);
}
