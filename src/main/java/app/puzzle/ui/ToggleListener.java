/*
 * Single callback receiving a boolean on or off state.
 */
package app.puzzle.ui;

public interface ToggleListener {

    void onToggled(boolean on);
}
