package app.puzzle.ui;

/**
 * A completion animation that its tweens report stages to.
 */
public interface SpriteBase {
    void onAnimationEvent(int stage);
}
