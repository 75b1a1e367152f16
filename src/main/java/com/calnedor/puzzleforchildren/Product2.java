/*
 * Represents a drop zone for a dragged puzzle piece. It accepts a dropped view only when the
 * view's id matches its own and the view's drawn center lies within a set radius of the zone's
 * center, then reports the drop to an owner callback; the view id also drives equality and
 * hashing.
 */
package com.calnedor.puzzleforchildren;

import android.graphics.Rect;
import android.view.View;

import java.lang.ref.WeakReference;

import drag.DragPiece;
import drag.DragTarget;

class Product2 implements DragTarget {
    final int viewId;
    private final int radius;
    final Rect bounds;
    /**
     * Held through a weak reference, so this target does not keep its owner reachable; onDrop
     * checks for a cleared reference before calling it.
     */
    private WeakReference<ProductCallback> callback;

    public Product2(ProductCallback callback, int viewId, Rect bounds, int radius) {
        this.callback = new WeakReference<>(callback);
        this.radius = radius;
        this.viewId = viewId;
        this.bounds = bounds;
    }

    // Accepts the drop only for the matching view when its center is within the radius of the target bounds' center
    @Override
    public boolean acceptDrop(DragPiece source, float x, float y, int xOffset, int yOffset, View view, int id) {
        boolean result = false;

        // Pieces dropped on a target with a different id are rejected before any geometry is
        // computed.
        if (viewId == id) {

            // Layout position plus translation gives where the view is currently drawn, which
            // matters when dragging moves it by translation. The float values are truncated to
            // ints when the hit box is built.
            float left = view.getLeft() + view.getTranslationX();
            float top = view.getTop() + view.getTranslationY();
            int width = view.getWidth();
            int height = view.getHeight();

            Rect hitBox = new Rect((int) left, (int) top, (int) (left + width), (int) (top + height));

            // Euclidean distance between centers. For example, bounds centered at (100,100) and a
            // 40x40 view drawn at (90,90) give a hit-box center of (110,110) and a distance of
            // about 14.1, so a radius of 20 accepts it and a radius of 10 rejects it.
            double distance = Math.sqrt(
                    Math.pow(bounds.centerX() - hitBox.centerX(), 2)
                            + Math.pow(bounds.centerY() - hitBox.centerY(), 2)
            );

            result = distance <= radius;
        }
        return result;
    }

    /**
     * Any DragTarget with the same id counts as equal, which matches hashCode returning that id.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof DragTarget && getId() == ((DragTarget) obj).getId();
    }

    @Override
    public void onDrop(DragPiece source, int offsetX, int offsetY, int touchX, int touchY, View view, Object context) {
        ProductCallback owner = callback.get();
        if (owner != null)
            owner.onPieceDropped(this);
    }

    @Override
    public int hashCode() {
        return getId();
    }

    @Override
    public int getId() {
        return viewId;
    }
}
