/*
 * Tracks which finger drives single-pointer movement during multi-touch, so that coordinate reads
 * follow that finger rather than always pointer 0. onTouchEvent updates the active pointer id on
 * down, up, cancel and pointer-up, then recomputes that pointer's index in the current event
 * before passing the event to the superclass. getActiveX and getActiveY read coordinates at that
 * stored index. When the active finger lifts while another stays down, the remaining finger takes
 * over and the last touch position moves to it.
 */
package me.papa.widget.photo.gesture;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;

import me.papa.widget.photo.Compat;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class EclairGestureDetector extends CupcakeGestureDetector {

    private static final int INVALID_POINTER_ID = -1;

    /**
     * Pointer id whose coordinates are reported; it stays INVALID_POINTER_ID (-1) until the first
     * ACTION_DOWN and again after up or cancel.
     */
    private int activePointerId = -1;
    /**
     * Index of the active pointer inside the current event, recomputed on every onTouchEvent;
     * findPointerIndex yields -1 when the id is absent from the event.
     */
    private int activePointerIndex = 0;

    public EclairGestureDetector(Context context) {
        super(context);
    }

    @Override
    float getActiveX(MotionEvent ev) {
        float eventX = 0;

        // An out-of-range index, such as -1, makes the indexed read throw, so X falls back to the
        // event's first pointer.
        try {
            eventX = ev.getX(activePointerIndex);
        } catch (Exception e) {
            eventX = ev.getX();
        }

        return eventX;
    }

    @Override
    float getActiveY(MotionEvent ev) {
        float eventY = 0;

        // The same fallback as for X: a bad index reads the first pointer's Y.
        try {
            eventY = ev.getY(activePointerIndex);
        } catch (Exception e) {
            eventY = ev.getY();
        }

        return eventY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
            // The first finger down is always at index 0, so its id becomes the active one.
            activePointerId = ev.getPointerId(0);
            break;

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            activePointerId = INVALID_POINTER_ID;
            break;

        case MotionEvent.ACTION_POINTER_UP:
            // Index of the pointer that is lifting, taken from the action value.
            final int pointerIndex = Compat.getPointerIndex(ev.getAction());

            final int pointerId = ev.getPointerId(pointerIndex);

            if (pointerId == activePointerId) {
                // This was our active pointer going up. Choose a new active
                // pointer and adjust accordingly.
                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

                // Only indices 0 and 1 are considered: if index 0 lifts, index 1 takes over, and
                // otherwise index 0 does.
                activePointerId = ev.getPointerId(newPointerIndex);

                // Resetting the last touch to the new finger makes the next move delta start from
                // that finger, so the image does not jump by the distance between the two fingers.
                lastTouchX = ev.getX(newPointerIndex);
                lastTouchY = ev.getY(newPointerIndex);
            }
            break;
        }

        // Runs after the switch so that the index matches the id just chosen; with no active
        // pointer, id 0 is looked up instead.
        activePointerIndex = ev.findPointerIndex(activePointerId != INVALID_POINTER_ID ? activePointerId : 0);

        return super.onTouchEvent(ev);
    }

}
