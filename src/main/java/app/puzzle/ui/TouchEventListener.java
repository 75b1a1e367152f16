/*
 * Callbacks receiving the raw MotionEvent for touch-down and touch-up.
 */
package app.puzzle.ui;

import android.view.MotionEvent;

public interface TouchEventListener {

    void onTouchDown(MotionEvent event);

    void onTouchUp(MotionEvent event);
}
