/*
 * Callback receiving a view together with a Rect of its bounds.
 */
package app.puzzle.ui;

import android.graphics.Rect;
import android.view.View;

public interface ViewBoundsListener {

    void onBoundsComputed(View view, Rect bounds);
}
