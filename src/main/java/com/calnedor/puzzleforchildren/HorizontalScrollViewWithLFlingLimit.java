/*
 * Replaces HorizontalScrollView's own touch handling with a hand-rolled drag, fling and tap
 * detector that reports to a TouchEventListener. Every event is fed to a VelocityTracker; downs
 * remember the scroll position and pointer, moves scroll by the largest horizontal pointer step,
 * and ups either count as a tap or try a fling capped at flingLimit. setTapListener has to be
 * called before the first touch, since the down and move paths call the listener directly.
 */
package com.calnedor.puzzleforchildren;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.HorizontalScrollView;

import app.puzzle.ui.TouchEventListener;

public class HorizontalScrollViewWithLFlingLimit extends HorizontalScrollView {
    public int touchSlop;
    private VelocityTracker velocityTracker;
    private int minFlingVelocity;
    private int maxFlingVelocity;
    /**
     * Set by every down, including extra pointers, so only the most recently pressed pointer can
     * end in a tap.
     */
    private int activePointerId = -1;
    /**
     * Last x per pointer id; unknown ids read as 0 and lifted pointers are stored as -1.
     */
    private SparseIntArray pointerLastX;

    private int scrollStartX;
    private int doubleTapSlop;
    private long tapTime = -1;
    private int flingLimit;
    private long lastEventTime = 1001;
    private TouchEventListener tapListener;

    public
    HorizontalScrollViewWithLFlingLimit(Context context,  AttributeSet attrs) {
        super(context, attrs);
        initScroll(context);
    }

    private void cancelGesture() {
        velocityTracker.recycle();
        velocityTracker = null;
        resetTapState();
        pointerLastX.clear();
    }

    private void resetTapState() {
        tapTime = -1;
        activePointerId = -1;
    }

    /**
     * Runs the custom handler but always returns false, so the event counts as unconsumed and
     * children are never dispatched to.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        onTouchEvent(e);
        return false;
    }

    /**
     * Flings in the opposite direction of {@code velocityX}, clamped to the fling limit.
     */
    @Override
    public void fling(int velocityX) {
        // VelocityTracker gives positive x when the finger moves right, which should move content
        // toward lower scrollX. With velocityX 5000 and a flingLimit of 2800, velocity becomes
        // -5000 and is clamped to -2800.
        int velocity = -velocityX;
        if(velocity>flingLimit){
            velocity=flingLimit;
        }else
        if(velocity<-flingLimit){
            velocity=-flingLimit;
        }
        super.fling(velocity);
    }

    private void onTapDown(MotionEvent event, int pointerIndex, int pointerId) {
        resetTapState();
        setTapState(pointerId, event.getEventTime());
        lastEventTime = event.getEventTime();
        pointerLastX.put(pointerId, (int) event.getX(pointerIndex));
        tapListener.onTouchDown(event);
    }

    private void onTapUp(MotionEvent event, int pointerIndex,
            final int pointerId) {
        if (!isTap(pointerId, pointerIndex, event)) {
            tryFling(pointerId, event);
        }

        pointerLastX.put(pointerId, -1);

    }

    /**
     * Reads the fling and slop settings from the view configuration.
     */
    private void initScroll(Context context) {
        updateFlingLimit();
        this.scrollStartX = 0;
        pointerLastX = new SparseIntArray();
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Scaled by six, so a fling needs a far faster release than the platform minimum.
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 6;
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // Adding 0.5 before truncating rounds: a slop of 24 px gives 24 * 0.15 + 0.5 = 4.1, so 4.
        touchSlop = (int) (configuration.getScaledTouchSlop() * 0.15f+ 0.5f);
        doubleTapSlop = (int) (configuration.getScaledDoubleTapSlop() * 0.15f+ 0.5f);
    }

    private boolean isTap(int pointerId, int pointerIndex, MotionEvent event) {
        boolean isTap = false;
        // Scroll distance since the last down; a tap needs the lifted pointer to be the active one
        // and this distance below doubleTapSlop.
        final int deltaX = Math.abs(getScrollX() - scrollStartX);
        // Check for tap.
        if (pointerId == activePointerId && deltaX < doubleTapSlop) {
             isTap = true;
        }
        final TouchEventListener listener=this.tapListener;
        // A tap is reported through onTouchDown and clears the tap state; anything else goes to
        // onTouchUp.
        if (listener != null && isTap) {

            this.activePointerId = -1;
            this.tapTime = -1;
            listener.onTouchDown(event);
        }else
            listener.onTouchUp(event);
        return isTap;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Obtained lazily because tryFling and cancelGesture recycle it and set it to null.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);
        boolean handled = false;
        final int action = e.getActionMasked();
        final int pointerIndex = e.getActionIndex();
        final int pointerId = e.getPointerId(pointerIndex);

        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                scrollStartX = getScrollX();
                onTapDown(e, pointerIndex, pointerId);
                handled = true;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP: {
                onTapUp(e, pointerIndex, pointerId);
                handled=true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int pointerCount = e.getPointerCount();
                int maxDx = 0;
                int p;
                for (p = 0; p < pointerCount; p++) {
                    final int id = e.getPointerId(p);
                    final int lastX = pointerLastX.get(id);
                    final int currentX = (int) e.getX(p);
                    // Keeps the signed step of largest magnitude: a pointer going from 300 to 280
                    // gives dx 20, scrolled as (int)(20 * 1.42) = 28 px toward higher scrollX.
                    int dx = lastX - currentX;
                    if (Math.abs(dx) > Math.abs(maxDx)) {
                        maxDx = dx;
                    }
                    pointerLastX.put(id, currentX);
                }

                // No scroll when three seconds or more passed since the previous down or move,
                // though positions and the time are still updated.
                if (e.getEventTime() - lastEventTime < 3000) {
                    if (Math.abs(maxDx) > touchSlop) {
                        smoothScrollBy((int) (maxDx*1.42f), 0);
                        tapListener.onTouchUp(e);
                    } else

                        tapListener.onTouchDown(e);
                }
                lastEventTime = e.getEventTime();
                handled = true;

                break;
            }
            case MotionEvent.ACTION_CANCEL:
                // The tracker is non-null here because it is obtained at the top of this method.
                cancelGesture();
                handled = true;
                break;
        }

        return handled;
    }


    private void setTapState(int pointerId, long timestamp) {
        this.activePointerId = pointerId;
        this.tapTime = timestamp;
    }

    private boolean tryFling(int pointerId, MotionEvent event) {
        boolean didFling = false;
        // Units of 1000 give pixels per second, capped at the platform maximum before the
        // comparison with minFlingVelocity.
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
        final float velocityX = velocityTracker.getXVelocity(pointerId);
        if (Math.abs(velocityX) > minFlingVelocity) {
            fling((int) velocityX);
            didFling = true;
            tapListener.onTouchUp(event);
        }
        // Recycled on each up that is not a tap, so velocity history restarts with the next event,
        // even in the middle of a multi-pointer gesture.
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        return didFling;
    }



    /**
     * Called from the constructor after super, so getContext is available. A maximum of 8000 px/s
     * gives a limit of 2800.
     */
    private void updateFlingLimit() {
        final int maximumFlingVelocity = ViewConfiguration.get(getContext())
                .getScaledMaximumFlingVelocity();
        this.flingLimit = (int) (maximumFlingVelocity * 0.35f);
    }
    public void setTapListener(TouchEventListener tapListener) {
        this.tapListener = tapListener;
    }
}
