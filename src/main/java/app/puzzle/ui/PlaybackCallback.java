package app.puzzle.ui;

/**
 * Media controls handed to a player owner.
 */
public interface PlaybackCallback {

    void start();

    void pause();

    void seekTo(long pos);

    void stop();

    void restart();

    void release();

    void mute();
}
