/*
 * Turns raw MotionEvents from one pointer into drag and fling callbacks. lastTouchX and lastTouchY
 * hold the position last reported, so each onDrag delta is measured from there. Before the slop is
 * crossed they stay at the down point, so the first drag delta includes the distance covered while
 * inside the slop. A VelocityTracker lives from ACTION_DOWN until UP or CANCEL. getActiveX and
 * getActiveY are the pointer lookups that subclasses in this package can replace.
 */
package me.papa.widget.photo.gesture;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Single-pointer drag and fling detection. A drag starts once the finger has moved past the touch
 * slop; after that every move is reported as a delta. Lifting the finger faster than the minimum
 * fling velocity reports a fling. This detector never scales.
 */
public class CupcakeGestureDetector implements GestureDetector {

    /**
     * May be null; every callback checks it first.
     */
    protected OnGestureListener listener;
    float lastTouchX;
    float lastTouchY;
    final float touchSlop;
    final float minimumVelocity;

    private VelocityTracker velocityTracker;
    private boolean dragging;

    public CupcakeGestureDetector(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Both thresholds come scaled for the screen density, in pixels.
        minimumVelocity = configuration.getScaledMinimumFlingVelocity();
        touchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void setOnGestureListener(OnGestureListener listener) {
        this.listener = listener;
    }

    float getActiveX(MotionEvent ev) {
        return ev.getX();
    }

    float getActiveY(MotionEvent ev) {
        return ev.getY();
    }

    @Override
    public boolean isScaling() {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Masking drops the pointer index bits; pointer down and up actions fall to the default
        // branch.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // Each gesture starts a new tracker seeded with the down point.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(ev);
                lastTouchX = getActiveX(ev);
                lastTouchY = getActiveY(ev);
                dragging = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final float x = getActiveX(ev);
                final float y = getActiveY(ev);
                final float dx = x - lastTouchX;
                final float dy = y - lastTouchY;
                if (!dragging) {
                    // Straight-line distance from the down point. Example: with touchSlop 8, a
                    // move of (6, 6) is about 8.49, so the drag starts and that whole delta is
                    // reported.
                    dragging = Math.sqrt(dx * dx + dy * dy) >= touchSlop;
                }
                if (dragging) {
                    if (listener != null) {
                        listener.onDrag(dx, dy);
                    }
                    lastTouchX = x;
                    lastTouchY = y;
                    // Only moves made during a drag feed the tracker.
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(ev);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                recycleVelocityTracker();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (dragging && velocityTracker != null) {
                    lastTouchX = getActiveX(ev);
                    lastTouchY = getActiveY(ev);
                    velocityTracker.addMovement(ev);
                    // A unit of 1000 gives pixels per second, the same unit as minimumVelocity.
                    velocityTracker.computeCurrentVelocity(1000);
                    final float vX = velocityTracker.getXVelocity();
                    final float vY = velocityTracker.getYVelocity();
                    // The view scrolls against the finger, so the velocities are reversed.
                    if (Math.max(Math.abs(vX), Math.abs(vY)) >= minimumVelocity && listener != null) {
                        listener.onFling(lastTouchX, lastTouchY, -vX, -vY);
                    }
                }
                // The tracker is released on every ACTION_UP, whether or not a fling was reported.
                recycleVelocityTracker();
                break;
            }
            default:
                break;
        }
        // Every event is consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
