package com.calnedor.puzzleforchildren;

import app.puzzle.ui.PlaybackCallback;

/**
 * Each event receives the playback callback it concerns.
 */
public interface GameListener {
    void onPieceTouched(PlaybackCallback cb, int selectedPiece, GameImageView.PieceInfo pieceInfo);

    void onStart(PlaybackCallback cb);

    void onStop(PlaybackCallback cb);

    void onPause(PlaybackCallback cb);

    void onRestart(PlaybackCallback cb);

    void onRelease(PlaybackCallback cb);

    void onMute(PlaybackCallback cb);
}
