/*
 * Tracks a touch gesture and classifies it by comparing two stored events. start records the first
 * event and obtains a VelocityTracker, onMove records the second and feeds the tracker, and reset
 * recycles the tracker. onMove must follow start, because it uses the tracker start creates.
 * getMotionIntent compares the positions of the two events.
 */
package me.papa.utils;

import android.view.MotionEvent;
import android.view.VelocityTracker;

public class MotionDetector {

    /**
     * Movement below 5 dp on both axes counts as no scroll.
     */
    private static final int touchSlop = DisplayManager.dipToPixel(5);
    private MotionEvent downEvent;
    private VelocityTracker velocityTracker;
    private MotionEvent upEvent;

    public final MotionIntent getMotionIntent() {
        MotionIntent intent = MotionIntent.UNKNOWN;
        if (upEvent != null && downEvent != null) {
            float dx = Math.abs(upEvent.getX() - downEvent.getX());
            float dy = Math.abs(upEvent.getY() - downEvent.getY());
            if (dx < (float) touchSlop && dy < (float) touchSlop) {
                return intent;
            } else if ((double) dx > (double) dy * 0.5) {
                return MotionIntent.HORIZONTAL_SCROLL;
            } else {
                return MotionIntent.VIRTICAL_SCROLL;
            }
        } else {
            return intent;
        }
    }

    public final void onMove(MotionEvent downEvent) {
        // obtain copies the event, since the framework may recycle the one passed in.
        this.downEvent = MotionEvent.obtain(downEvent);
        velocityTracker.addMovement(downEvent);
    }

    public final void reset() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    public final void start(MotionEvent upEvent) {
        if (velocityTracker != null) {
            reset();
        }

        this.upEvent = MotionEvent.obtain(upEvent);
        velocityTracker = VelocityTracker.obtain();
    }

    public VelocityTracker getVelocityTracker() {
        return velocityTracker;
    }

    public boolean isStarted() {
        return velocityTracker != null;
    }

    public enum MotionIntent {
        UNKNOWN,
        VIRTICAL_SCROLL,
        HORIZONTAL_SCROLL
    }
}
