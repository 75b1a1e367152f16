package com.calnedor.puzzleforchildren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.draglogic.JakeDragLayer;

import app.puzzle.ui.SelectionListener;

import java.util.ArrayList;
import java.util.List;

import drag.DragController;
import drag.DragPiece;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DragAndDropTest implements ProductCallback, SelectionListener {
    private final List<Product2> loaded = new ArrayList<>();
    private int selected;
    private int deselected;

    @Override
    public void onPieceDropped(Product2 product) {
        loaded.add(product);
    }

    @Override
    public void onPuzzleSelected(DragPiece puzzle) {
        selected++;
    }

    @Override
    public void onPuzzleDeselected(DragPiece puzzle) {
        deselected++;
    }

    private static void touch(JakeDragLayer layer, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        layer.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void drag(JakeDragLayer layer, float fromX, float fromY, float toX, float toY) {
        touch(layer, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(layer, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2);
        touch(layer, MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void aPieceIsTakenOnlyByItsOwnTargetWithinTheRadius() {
        Context cx = RuntimeEnvironment.getApplication();
        JakeDragLayer layer = new JakeDragLayer(cx, null);
        DragController controller = new DragController(cx);
        layer.setDragController(controller);
        layer.setNonDragController(new GlobalTouchController.ViewListTouchController());

        View[] views = new View[2];
        for (int i = 0; i < 2; i++) {
            views[i] = new View(cx);
            layer.addView(views[i]);
            views[i].layout(i * 100, 500, i * 100 + 100, 600);
            controller.addTarget(new Product2(this, i, new Rect(400 + i * 200, 100, 500 + i * 200, 200), 30));
            DragPiece piece = new DragPiece(views[i], this, i);
            piece.setScale(1.5f, 1.5f);
            controller.addPiece(piece);
        }

        drag(layer, 150, 550, 460, 150);
        assertEquals("piece 1 on the target of piece 0", 0, loaded.size());
        assertEquals(0f, views[1].getTranslationX(), 0f);
        assertEquals("returned to its size in the tray", 1f, views[1].getScaleX(), 0f);

        drag(layer, 50, 550, 500, 190);
        assertEquals("50 px from the centre is out of reach", 0, loaded.size());

        drag(layer, 50, 550, 470, 160);
        assertEquals(1, loaded.size());
        assertSame(controller.getTargets().get(0), loaded.get(0));
        assertEquals(View.GONE, views[0].getVisibility());
        assertEquals(3, selected);
        assertEquals(3, deselected);

        touch(layer, MotionEvent.ACTION_DOWN, 5, 5);
        touch(layer, MotionEvent.ACTION_UP, 5, 5);
        assertEquals("a touch beside the pieces picks nothing up", 3, selected);
    }
}
