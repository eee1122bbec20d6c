/*
 * Tracks how far the pointer has moved along each axis since the press began, and leaves the
 * interception decision to ScrollView only while vertical travel is at least as large as
 * horizontal travel.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that does not intercept drags which are mostly horizontal
 */
public class VerticalScrollView extends ScrollView {
    /**
     * Summed absolute movement per axis since the last ACTION_DOWN, plus the previous pointer
     * position used to compute each step.
     */
    private float totalDx, totalDy;
    private float lastX, lastY;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean intercept = false;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                totalDy = 0;
                totalDx = 0;
                lastX = event.getX();
                lastY = event.getY();
                intercept = false;

                break;
            case MotionEvent.ACTION_MOVE:
                float currentX = event.getX();
                float currentY = event.getY();
                float dx, dy;
                dx = Math.abs(currentX - lastX);
                dy = Math. abs(currentY - lastY);
                totalDx += dx;
                totalDy += dy;
                lastX = currentX;
                lastY = currentY;

                // Re-checked on every move: steps of (5,2) then (4,3) total 9 against 5, so the
                // child keeps the gesture; if vertical travel later catches up, ScrollView may
                // still take over.
                if(totalDx > totalDy) {
                    intercept = false;
                    return intercept;
                }

                break;
            default:
                break;
        }

        // ACTION_DOWN and other events reach ScrollView so it can track the gesture for any later
        // interception.
        return super.onInterceptTouchEvent(event);
    }

    protected VerticalScrollView() {
        super(null);
    }

    public VerticalScrollView(Context context) {
        super(context);
    }

    public VerticalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
