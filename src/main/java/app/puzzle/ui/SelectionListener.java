package app.puzzle.ui;

import timer.IdleTimer;

/**
 * Notified when an IdleTimer is selected or deselected.
 */
public interface SelectionListener {

    void onPuzzleSelected(IdleTimer puzzle);

    void onPuzzleDeselected(IdleTimer puzzle);
}
