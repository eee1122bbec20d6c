/*
 * Puts an OverScroller behind the ScrollerProxy methods. fling passes the overX and overY margins
 * through, so a fling may travel past its bounds by those amounts. All calls go straight to the
 * scroller except computeScrollOffset, which can advance the scroller one extra time when a
 * restart is pending.
 */
package me.papa.widget.photo.scrollerproxy;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.widget.OverScroller;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class GingerScroller extends ScrollerProxy {

    protected final OverScroller scroller;
    /**
     * When true, the next computeScrollOffset advances the scroller twice; it is cleared after
     * that single use.
     */
    private boolean restartPending = false;

    public GingerScroller(Context context) {
        scroller = new OverScroller(context);
    }

    @Override
    public boolean computeScrollOffset() {

        // When a restart is pending, compute once extra before the real step
        if (restartPending) {
            // The result of the extra step is discarded; only the following step's result is
            // returned.
            scroller.computeScrollOffset();

            restartPending = false;
        }

        // True while the fling is still animating and false once it has finished, so callers loop
        // until false.
        return scroller.computeScrollOffset();
    }

    @Override
    public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY,
            int overX, int overY) {
        scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
    }

    @Override
    public void forceFinished(boolean finished) {
        scroller.forceFinished(finished);
    }

    @Override
    public int getCurrX() {
        return scroller.getCurrX();
    }

    @Override
    public int getCurrY() {
        return scroller.getCurrY();
    }

    @Override
    public boolean isFinished() {
        return scroller.isFinished();
    }
}
