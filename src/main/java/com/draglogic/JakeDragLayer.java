package com.draglogic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.calnedor.puzzleforchildren.GlobalTouchController;

import drag.DragController;

/**
 * The layer that holds a puzzle's pieces and targets. Touches that pick up or move a piece go to
 * its drag controller; every other touch goes to its non-drag controller, which forwards it to
 * the views registered with it.
 */
public class JakeDragLayer extends FrameLayout {
    private DragController dragController;
    private GlobalTouchController.ViewListTouchController nonDragController;

    public JakeDragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController dragController) {
        this.dragController = dragController;
    }

    public void setNonDragController(GlobalTouchController.ViewListTouchController nonDragController) {
        this.nonDragController = nonDragController;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (dragController != null && dragController.onTouchEvent(e)) {
            return true;
        }
        if (nonDragController != null) {
            return nonDragController.dispatchTouchEvent(e);
        }
        return super.dispatchTouchEvent(e);
    }
}
