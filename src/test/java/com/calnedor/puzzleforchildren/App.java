package com.calnedor.puzzleforchildren;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import drag.DragController;
import drag.DragPiece;
import drag.DragTarget;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app as Android starts it, with a finger on its screen.
 */
final class App {
    private static final List<App> OPEN = new ArrayList<>();
    final ActivityController<ParentActivity> controller;

    App() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        controller = Robolectric.buildActivity(ParentActivity.class).setup();
        OPEN.add(this);
        idle(0);
    }

    /**
     * Starts the app and goes from its splash through the puzzle-type screen's button.
     */
    static App throughPuzzleTypeScreen(int button) {
        App app = new App();
        idle(4000);
        app.tap(app.screen(SplashFragment.class).playButton);
        idle(1500);
        app.tap(app.screen().getView().findViewById(button));
        idle(1000);
        return app;
    }

    /**
     * Closes every app a test started, so that no screen's threads outlive the test.
     */
    static void closeAll() {
        for (App app : OPEN) {
            if (!app.activity().isDestroyed()) {
                app.controller.pause().stop().destroy();
            }
        }
        OPEN.clear();
        idle(0);
    }

    ParentActivity activity() {
        return controller.get();
    }

    BaseFragment screen() {
        return (BaseFragment) activity().getSupportFragmentManager().findFragmentByTag("FragID");
    }

    <T> T screen(Class<T> type) {
        return type.cast(screen());
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        activity().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * A private field of a screen, read the way a debugger would.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Drags the first pieces of the puzzle on screen, up to count, each onto its own target.
     */
    void placePieces(String piecesField, int count) {
        List<DragPiece> pieces = new ArrayList<>(field(screen(), piecesField));
        DragController controller = field(screen(), "dragController");
        View layer = screen().getView().findViewById(R.id.container);
        int[] at = new int[2];
        layer.getLocationInWindow(at);
        for (int index = 0; index < Math.min(count, pieces.size()); index++) {
            for (DragTarget target : new ArrayList<>(controller.getTargets())) {
                if (target.getId() == index) {
                    Rect bounds = ((Product2) target).bounds;
                    drag(pieces.get(index).getViewReference().get(), at[0] + bounds.exactCenterX(), at[1] + bounds.exactCenterY());
                }
            }
        }
    }

    static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[]{at[0] + view.getWidth() * view.getScaleX() / 2f, at[1] + view.getHeight() * view.getScaleY() / 2f};
    }

    void tap(View view) {
        float[] c = centre(view);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_UP, c[0], c[1]);
        idle(0);
    }

    /**
     * The level covers of the selector on screen, in level order.
     */
    List<ImageButton> covers() {
        ViewGroup row = screen().getView().findViewById(R.id.whole_piece_sel_parent);
        List<ImageButton> covers = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            covers.add((ImageButton) ((ViewGroup) row.getChildAt(i)).getChildAt(0));
        }
        return covers;
    }

    /**
     * Scrolls the cover of the level into the middle of the screen and taps it.
     */
    void tapCover(int index) {
        ImageButton cover = covers().get(index);
        View frame = (View) cover.getParent();
        ((View) frame.getParent().getParent()).scrollTo(frame.getLeft() + cover.getLeft() + cover.getWidth() / 2 - 568, 0);
        idle(100);
        tap(cover);
    }

    /**
     * Whether the cover shows its lock.
     */
    static boolean locked(ImageButton cover) {
        ViewGroup frame = (ViewGroup) cover.getParent();
        return frame.getChildCount() > 1 && frame.getChildAt(1).getVisibility() == View.VISIBLE;
    }

    void drag(View view, float toX, float toY) {
        float[] c = centre(view);
        touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
        touch(MotionEvent.ACTION_MOVE, (c[0] + toX) / 2, (c[1] + toY) / 2);
        touch(MotionEvent.ACTION_MOVE, toX, toY);
        touch(MotionEvent.ACTION_UP, toX, toY);
        idle(0);
    }
}
