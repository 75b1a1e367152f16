package app.puzzle.ui;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * Touch listeners that implement various button behaviors.
 * TouchHighlightListener implements the "drag off element to not press" style
 * button functionality in which a button is only "pressed" if its released
 * when the finger is still touching the button. If the finger is the dragged
 * off the button it will unhighlight
 */
public abstract class TouchHighlightListener implements View.OnTouchListener {

    private boolean highlighted;
    /**
     * Id of the pointer being tracked, or -1 when none is.
     */
    private int activePointer;
    private Handler handler;
    /**
     * Delay in ms before the press tint shows. It is 0 unless setLongPressEnabled(true) is called.
     */
    private int longPressDelay;
    private boolean keepHighlight;
    private int pressColor;
    private int restoreColor;

    public TouchHighlightListener() {
        this(false);
    }

    public TouchHighlightListener(boolean keepHighlightOnRelease) {
        this.keepHighlight = keepHighlightOnRelease;
        highlighted = false;
        activePointer = -1;
        restoreColor = Color.TRANSPARENT;
        pressColor = 0x99000000;
        // Created on the constructing thread's looper, so delayed tints run on that thread.
        handler = new Handler();
    }

    /**
     * Applies the restore color filter to a view, if the view is not null.
     *
     * @param view target view
     * @param color color to apply
     */
    public static void clearColor(View view, int color) {
        // Unlike applyColor, a null view is tolerated here.
        if (view == null) {
            return;
        }
        Drawable drawable = null;
        // The background takes priority. An ImageView's own drawable is tinted only when there is
        // no background, and a view with neither is only invalidated.
        if (view.getBackground() != null) {
            drawable = view.getBackground();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (imageView.getDrawable() != null) {
                drawable = imageView.getDrawable();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        view.invalidate();
    }

    /**
     * Applies a color filter to a view.
     *
     * @param view target view
     * @param color color to apply
     */
    public static void applyColor(View view, int color) {
        Drawable drawable = null;
        if (view.getBackground() != null) {
            drawable = view.getBackground();
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (imageView.getDrawable() != null) {
                drawable = imageView.getDrawable();
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        view.invalidate();
    }

    public abstract void onTap();

    public void setPressColor(int pressColor) {
        this.pressColor = pressColor;
    }

    public void setRestoreColor(int restoreColor) {
        this.restoreColor = restoreColor;
    }

    /**
     * Enables or disables a delay before the press highlight is shown.
     *
     * @param enabled true to delay the highlight
     */
    public void setLongPressEnabled(boolean enabled) {
        longPressDelay = enabled ? 200 : 0;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                final Rect bounds = new Rect();
                Point offset = new Point();

                if (pointerIndex < 0) {
                    return false;
                }
                int xPos = (int) event.getX(pointerIndex);
                int yPos = (int) event.getY(pointerIndex);

                // The visible rect comes in window coordinates. Offsetting by the returned origin
                // makes it comparable with the event's view-local x and y.
                boolean gotOffset = view.getGlobalVisibleRect(bounds, offset);
                //global bounds are relative to window, so get coords relative to the view they
                //were requested from.
                bounds.offset(-offset.x, -offset.y);
                // If the view is partly clipped on the left, the rect is shifted to start at 0
                // with its width kept. For example, left=30, right=130 becomes left=0, right=100.
                if (gotOffset && bounds.left > 0) {
                    //shift the bounds so that they start at 0
                    bounds.right -= bounds.left;
                    bounds.left = 0;
                }

                // A touch outside the visible rect breaks out and returns false, so the view gets
                // no further events for this gesture.
                if (bounds.contains(xPos, yPos)) {
                    //pointer is inside the view: highlight and track the pointer id
                    highlighted = true;
                    activePointer = pointerId;

                    if (longPressDelay > 0) {
                        // Drops any pending delayed tint so that only the latest press applies
                        // one.
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                TouchHighlightListener.applyColor(view, pressColor);
                            }
                        }, longPressDelay);
                    } else {
                        applyColor(view, pressColor);
                    }
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves are consumed only while a pointer is tracked.
                if (activePointer == -1) {
                    //no pointer is being tracked
                    return false;
                }
                Rect pointerBounds = new Rect();
                Point pointerOffset = new Point();
                int previousPointerPos = event.findPointerIndex(activePointer);
                // If the tracked pointer is no longer in the event, the code falls through and
                // tracking is reset.
                if (previousPointerPos >= 0) {
                    int xPos2 = (int) event.getX(previousPointerPos);
                    int yPos2 = (int) event.getY(previousPointerPos);
                    boolean gotOffset2 = view.getGlobalVisibleRect(pointerBounds, pointerOffset);
                    pointerBounds.offset(-pointerOffset.x, -pointerOffset.y);
                    if (gotOffset2 && pointerBounds.left > 0) {
                        pointerBounds.right -= pointerBounds.left;
                        pointerBounds.left = 0;
                    }
                    // The pointer re-entered the view, so the tint is restored and tracking
                    // continues.
                    if (!highlighted && pointerBounds.contains(xPos2, yPos2)) {
                        highlighted = true;
                        applyColor(view, pressColor);
                        return true;
                    } else if (highlighted && !pointerBounds.contains(xPos2, yPos2)) {
                        //button has been dragged off. unhighlight and release stored id.
                        handler.removeCallbacksAndMessages(null);
                        clearColor(view, restoreColor);
                    } else {
                        //highlight state already matches the pointer position. nothing to do here
                        return true;
                    }
                }
                // Reached after dragging off or losing the pointer. Tracking ends, so a later
                // release does not fire onTap().
                highlighted = false;
                activePointer = -1;
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (pointerId != activePointer) {
                    //pointers other than the tracked one are ignored
                    return false;
                }

                // Cancels a pending delayed tint before the final tint is chosen.
                handler.removeCallbacksAndMessages(null);
                if (highlighted) {
                    onTap();
                    // keepHighlight=true re-applies the press tint after the tap. Otherwise it is
                    // cleared here.
                    if (keepHighlight) {
                        applyColor(view, pressColor);
                    } else {
                        clearColor(view, restoreColor);
                    }
                } else {
                    clearColor(view, restoreColor);
                }

                highlighted = false;
                activePointer = -1;
                return true;

            // A cancel never fires onTap().
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacksAndMessages(null);
                clearColor(view, restoreColor);

                highlighted = false;
                activePointer = -1;
                return true;

        }
        return false;
    }
}
