/*
 * Animates a view's vertical scroll from one offset to another over 190 ms on a decelerating
 * curve. Each run places the view for the time elapsed and reposts itself to the handler until the
 * target is reached or stop is called. The clock starts at the first run, not at construction.
 */
package me.papa.utils;

import android.os.Handler;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Scrolls a view vertically from one offset to another over a short animation, one frame per
 * post to the handler, until it arrives or stop is called.
 */
public class SmoothScrollRunnable implements Runnable {
    private static final int ANIMATION_DURATION_MS = 190;
    /**
     * Integer division gives 16, the delay in ms between frames.
     */
    private static final int ANIMATION_FPS = 1000 / 60;

    private final Handler handler;
    private final View view;
    private final int scrollFromY;
    private final int scrollToY;
    private final Interpolator interpolator = new DecelerateInterpolator();

    private boolean continueRunning = true;
    private long startTime = -1;

    public SmoothScrollRunnable(Handler handler, View view, int fromY, int toY) {
        this.handler = handler;
        this.view = view;
        this.scrollFromY = fromY;
        this.scrollToY = toY;
    }

    @Override
    public void run() {
        int currentY;
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
            currentY = scrollFromY;
        } else {
            long elapsed = System.currentTimeMillis() - startTime;
            float fraction = Math.min(1f, elapsed / (float) ANIMATION_DURATION_MS);
            // Example from 0 to 200 at 95 ms: the fraction is 0.5 and eases to 0.75, so y = 0 -
            // round(-200 * 0.75) = 150.
            currentY = scrollFromY - Math.round((scrollFromY - scrollToY) * interpolator.getInterpolation(fraction));
        }
        view.scrollTo(0, currentY);
        // The fraction clamps at 1, which lands exactly on scrollToY and ends the chain.
        if (continueRunning && currentY != scrollToY) {
            handler.postDelayed(this, ANIMATION_FPS);
        }
    }

    public void stop() {
        // The flag covers a run already executing, which would otherwise repost after
        // removeCallbacks.
        continueRunning = false;
        handler.removeCallbacks(this);
    }
}
