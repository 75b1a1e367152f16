package app.puzzle.ui;

import drag.DragPiece;

/**
 * Notified when a DragPiece is selected or deselected.
 */
public interface SelectionListener {

    void onPuzzleSelected(DragPiece puzzle);

    void onPuzzleDeselected(DragPiece puzzle);
}
