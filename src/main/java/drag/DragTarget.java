package drag;

import android.view.View;

/**
 * A place a dragged piece can be dropped on.
 */
public interface DragTarget {
    boolean acceptDrop(DragPiece source, float x, float y, int xOffset, int yOffset, View view, int id);

    void onDrop(DragPiece source, int offsetX, int offsetY, int touchX, int touchY, View view, Object context);

    int getId();
}
