package drag;

import android.view.View;

import app.puzzle.ui.SelectionListener;

import java.lang.ref.WeakReference;

/**
 * A draggable piece: its view, the listener told when it is picked up and let go, its index, and
 * the scale its view takes while it is held.
 */
public class DragPiece {
    private final WeakReference<View> viewReference;
    final SelectionListener owner;
    final int index;
    private float scaleX = 1f;
    private float scaleY = 1f;

    public DragPiece(View view, SelectionListener owner, int index) {
        this.viewReference = new WeakReference<>(view);
        this.owner = owner;
        this.index = index;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public WeakReference<View> getViewReference() {
        return viewReference;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }
}
