/*
 * Routes every touch that reaches this layout to a pluggable TouchController instead of the
 * framework's normal child dispatch. The layout holds the controller only through a weak
 * reference, so the caller must keep it alive elsewhere; once it is collected, dispatch reports
 * events as unconsumed. Two controllers are provided: one keeps a lock-guarded list of views with
 * a per-view enable flag, the other keeps a weakly held array filtered by clickability. Both
 * hit-test down and up events against each view's global visible rectangle, starting from the last
 * entry, shift the event into that view's coordinates, and send every move to all eligible views.
 */
package com.calnedor.puzzleforchildren;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class GlobalTouchController extends FrameLayout {
    /**
     * Weak, so this layout never keeps a controller alive; setTouchController has to run before
     * the first touch, since every touch override reads this reference.
     */
    private WeakReference<TouchController> touchController;

    public GlobalTouchController(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * super is never called, so children get events only through the controller. Returning false
     * for a down event tells the parent this view did not take the gesture, so later events of
     * that gesture are not sent here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        TouchController t=touchController.get();
        if(t!=null)
            return t.dispatchTouchEvent(e);
         return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        TouchController t=touchController.get();
        if(t!=null)
            return t.shouldIntercept(e);
        return false;
    }


    /**
     * Falls back to FrameLayout's own handling once the controller has been collected.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e){
        TouchController t=touchController.get();
        if(t!=null)
            return t.handleTouchEvent(e);
        return super.onTouchEvent(e);
    }


    /**
     * Each call wraps the controller in a new weak reference, replacing any earlier one.
     */
    public void setTouchController(TouchController touchController) {
        this.touchController = new WeakReference<>(touchController);
    }



    /**
     * dispatchTouchEvent receives each event the layout dispatches; shouldIntercept and
     * handleTouchEvent back the intercept and fallback hooks.
     */
    public static interface TouchController{
        boolean dispatchTouchEvent(MotionEvent e);
        boolean shouldIntercept(MotionEvent e);
        boolean handleTouchEvent(MotionEvent e);
    }


    /**
     * Keeps views in insertion order and treats the last added as the topmost. The list and the
     * enable map are changed and read only under lock, so views can be added or toggled from
     * another thread while events are dispatched.
     */
    public static class ViewListTouchController implements TouchController{
        private final Object lock = new Object();
        private List<View> views=new ArrayList<View>();
        /**
         * A view with no entry here, or with false, is skipped by every dispatch branch.
         */
        private Map<View,Boolean> viewEnabled=new HashMap<>();
        /**
         * Checked before taking the lock; while false, dispatch returns false without touching any
         * view.
         */
        private AtomicBoolean enabled= new AtomicBoolean(true);
        @Override
        public boolean handleTouchEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean shouldIntercept(MotionEvent e) {
            return true;
        }



        /**
         * Adding the same view twice leaves two list entries but one map entry, so a move reaches
         * it twice; removeTouchableView then drops the first entry and the map entry, and the
         * leftover list entry is skipped because its flag is gone.
         */
        public void addTouchableView(View v,boolean enable){
            synchronized (lock) {
                views.add(v);
                viewEnabled.put(v,enable);
            }
        }

        /**
         * Returns the previous state, so a caller can restore it afterwards.
         */
        public boolean setEnabled(boolean b){
            return enabled.getAndSet(b);
        }

        /**
         * Forwards the event to the enabled views, shifted into each view's own coordinates.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent e) {
            if(!enabled.get())
                return false;
            synchronized (lock) {
                    if (views == null)
                        return false;
                // Once enabled, the method returns true for every action, including ones no branch
                // forwards such as cancel, so the caller sees the whole gesture as consumed.
                int action = e.getActionMasked();
                Rect rect = new Rect();
                View underlyingView = null;
                int pointerIndex = -1;
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        pointerIndex = e.getActionIndex();
                        // These are in this layout's coordinates while getGlobalVisibleRect gives
                        // window coordinates, so hits line up when the layout sits at the window
                        // origin.
                        int x = (int) e.getX(pointerIndex);
                        int y = (int) e.getY(pointerIndex);
                        // Tries the topmost view first and stops at the first view whose dispatch
                        // returns true, so views beneath it never see the down.
                        for (int i = views.size() - 1; i >= 0; i--) {
                                underlyingView = views.get(i);
                                if (underlyingView != null) {
                                    Boolean e1=viewEnabled.get(underlyingView);
                                    if(e1==null || !e1)
                                        continue;
                                    if (underlyingView.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
                                        // Makes the view's visible top-left the origin: with a
                                        // rect at left 200, top 50, a touch at (230, 80) arrives
                                        // at (30, 30).
                                        float dx = -rect.left;
                                        float dy = -rect.top;
                                        e.offsetLocation(dx, dy);
                                        boolean dispatched = underlyingView.dispatchTouchEvent(e);
                                        // Undoes the shift before the next candidate, since the
                                        // same event object is reused for every view and by the
                                        // caller.
                                        e.offsetLocation(-dx, -dy);
                                        if (dispatched)
                                            break;
                                    }
                                }
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_UP:
                        pointerIndex = e.getActionIndex();
                        int upX = (int) e.getX(pointerIndex);
                        int upY = (int) e.getY(pointerIndex);
                        // Ups use the same hit test as downs, so a pointer lifted over a different
                        // view than the one it pressed reaches that other view.
                        for (int i = views.size() - 1; i >= 0; i--) {
                                underlyingView = views.get(i);
                                if (underlyingView != null) {
                                    Boolean e1=viewEnabled.get(underlyingView);
                                    if(e1==null || !e1)
                                        continue;
                                    if (underlyingView.getGlobalVisibleRect(rect) && rect.contains(upX, upY)) {
                                        float dx = -rect.left;
                                        float dy = -rect.top;
                                        e.offsetLocation(dx, dy);
                                        boolean dispatched = underlyingView.dispatchTouchEvent(e);
                                        e.offsetLocation(-dx, -dy);
                                        if (dispatched)
                                            break;
                                    }
                                }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE: {
                        // Moves skip the position check and the early break: each enabled view
                        // with a visible rect gets the event whatever any view returns, so a view
                        // dragged away from the pointer keeps receiving it.
                        for (int i = views.size() - 1; i >= 0; i--) {

                                underlyingView = views.get(i);

                                if (underlyingView != null ) {
                                    Boolean e1=viewEnabled.get(underlyingView);
                                    if(e1==null || !e1)
                                        continue;
                                    if (underlyingView.getGlobalVisibleRect(rect)) {
                                        float dx = -rect.left;
                                        float dy = -rect.top;
                                        e.offsetLocation(dx, dy);
                                        underlyingView.dispatchTouchEvent(e);
                                        e.offsetLocation(-dx, -dy);
                                    }
                                }
                        }
                        break;
                    }
                }
                return true;
            }
        }

        public boolean removeTouchableView(View v) {
            synchronized (lock) {
                // List.remove drops only the first occurrence; the result tells whether the view
                // was in the list.
                viewEnabled.remove(v);
                return views.remove(v);
            }
        }

        public void setViewEnabled(View v,boolean enabled) {
            synchronized (lock) {
                // Only registered views can be toggled; an unknown view is ignored rather than
                // added.
                Boolean e=viewEnabled.get(v);
                if(e==null)
                    return;
                if(enabled==e)
                    return;
                viewEnabled.put(v,enabled);
            }
        }
    }

    /**
     * Same forwarding as ViewListTouchController, but over a caller-owned array without locking,
     * with isClickable checked at event time in place of an enable map.
     */
    public static class ViewArrayTouchController implements TouchController{
       /**
        * If the array is collected, dispatch returns false; elements the caller changes in the
        * array are seen on the next event.
        */
       public WeakReference<View[]> views;
       /**
        * Created by setViews, so setViews has to run before setEnabled or the first event; each
        * setViews call also switches the controller back on.
        */
       private AtomicBoolean enabled;
        @Override
        public boolean handleTouchEvent(MotionEvent e) {
            return false;
        }

        @Override
        public boolean shouldIntercept(MotionEvent e) {
            return true;
        }

        public boolean setEnabled(boolean b){
           return enabled.getAndSet(b);
        }
        public void setViews(View[] v){
            views=new WeakReference<View[]>(v);
            enabled=new AtomicBoolean(true);
        }

        /**
         * Forwards the event to the clickable views, shifted into each view's own coordinates.
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent e) {
            if(!enabled.get())
                return false;
            View[] views=this.views.get();
            if(views==null)
                return false;
            int action=e.getActionMasked();
            Rect rect=new Rect();
            View underlyingView=null;
            int pointerIndex=-1;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    pointerIndex=e.getActionIndex();
                    int x=(int) e.getX(pointerIndex);
                    int y=(int) e.getY(pointerIndex);
                    // Later array entries count as on top and are tried first.
                    for(int i=views.length-1;i>=0;i--) {
                        underlyingView = views[i];
                        if (underlyingView != null  && underlyingView.isClickable()) {
                            if (underlyingView.getGlobalVisibleRect(rect) && rect.contains(x, y)) {
                                float dx = -rect.left;
                                float dy = -rect.top;
                                e.offsetLocation(dx, dy);
                                boolean dispatched = underlyingView.dispatchTouchEvent(e);
                                e.offsetLocation(-dx, -dy);
                                if (dispatched)
                                    break;
                            }
                        }
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    pointerIndex = e.getActionIndex();
                    int upX =  (int) e.getX(pointerIndex);
                    int upY = (int) e.getY(pointerIndex);
                    for(int i=views.length-1;i>=0;i--) {
                        underlyingView = views[i];
                        if (underlyingView != null  && underlyingView.isClickable()) {
                            if (underlyingView.getGlobalVisibleRect(rect) && rect.contains(upX, upY)) {
                                float dx = -rect.left;
                                float dy = -rect.top;
                                e.offsetLocation(dx, dy);
                                boolean dispatched = underlyingView.dispatchTouchEvent(e);
                                e.offsetLocation(-dx, -dy);
                                if (dispatched)
                                    break;
                            }
                        }
                    }
                    break;
                // As in the list controller, moves go to every clickable view with a visible rect,
                // ignoring position and return values.
                case MotionEvent.ACTION_MOVE: {
                    for (int i = views.length - 1; i >= 0; i--) {

                        underlyingView = views[i];

                        if (underlyingView != null  && underlyingView.isClickable()) {
                            if (underlyingView.getGlobalVisibleRect(rect)) {
                                float dx = -rect.left;
                                float dy = -rect.top;
                                e.offsetLocation(dx, dy);
                                underlyingView.dispatchTouchEvent(e);
                                e.offsetLocation(-dx, -dy);
                            }
                        }
                    }
                    break;
                }
            }
            return true;
        }


    }
}
