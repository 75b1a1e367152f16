/*
 * Fires onTap when the pointer last pressed on the view is lifted, and ignores releases of any
 * other finger. A cancel resets tracking and fires nothing. There is no bounds check, so lifting
 * the tracked finger anywhere counts as a tap. When highlightOnPress is set,
 * TouchHighlightListener's static applyColor tints the view on press. That tint is cleared to
 * transparent on release or cancel only if clearOnRelease is also set.
 */
package app.puzzle.ui;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

/**
 * Abstract touch listener that fires {@link #onTap()} when a tap is released.
 */
public abstract class PressHoldListener implements View.OnTouchListener {
    private int pressColor;
    private int restoreColor;
    private boolean clearOnRelease;
    /**
     * Fixed at construction. pressColor and restoreColor have no setters in this class, so the
     * tint colors always stay the ones set by the constructor.
     */
    private final boolean highlightOnPress;

    private boolean pressed;
    /**
     * Id of the tracked pointer, or -1 when none is tracked. Android pointer ids are not negative,
     * so an up event with nothing tracked is ignored.
     */
    private int activePointer;

    /**
     * Default: no highlight at all, only tap detection.
     */
    public PressHoldListener() {
        this(false, false);
    }

    public PressHoldListener(boolean highlightOnPress, boolean clearHighlightOnRelease) {
        this.clearOnRelease = clearHighlightOnRelease;
        this.highlightOnPress = highlightOnPress;
        pressed = false;
        activePointer = -1;
        restoreColor = Color.TRANSPARENT;
        pressColor = 0x99000000;
    }

    public abstract void onTap();

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            // A later finger takes over tracking, so only the last pressed pointer can fire
            // onTap().
            case MotionEvent.ACTION_POINTER_DOWN:
                pressed = true;
                activePointer = pointerId;

                if (highlightOnPress) {
                    TouchHighlightListener.applyColor(view, pressColor);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (pointerId != activePointer) {
                    //ignore secondary finger
                    return true;
                }

                if (pressed) {
                    onTap();
                }
                pressed = false;
                activePointer = -1;

                if (highlightOnPress && clearOnRelease) {
                    TouchHighlightListener.clearColor(view, restoreColor);
                }
                return true;

            // A cancel resets tracking without firing onTap().
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                activePointer = -1;
                if (highlightOnPress && clearOnRelease) {
                    TouchHighlightListener.clearColor(view, restoreColor);
                }
                return true;
        }
        // Other actions, such as ACTION_MOVE, return false and leave the event unconsumed.
        return false;
    }
}
