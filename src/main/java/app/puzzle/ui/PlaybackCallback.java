package app.puzzle.ui;

/**
 * A view driven by the game loop: made ready, ticked, told of the loop's pauses and let go.
 */
public interface PlaybackCallback {

    void start();

    void tick();

    void seekTo(long pos);

    void onLoopResumed();

    void recycle();

    void release();

    void onLoopPaused();
}
