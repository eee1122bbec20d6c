/*
 * Horizontal container that takes over a touch stream once its MotionDetector calls the gesture
 * horizontal and dragging is enabled. From then on it follows the finger by changing its own
 * scroll x. onInterceptTouchEvent starts the detector on down and classifies moves, and
 * onTouchEvent then drags through onDragMove and smoothScrollBy. flingTo and slideTo drive the
 * same Scroller from outside. computeScroll applies Scroller steps and tells the fling listener
 * when a run ends, and scroll changes are forwarded to the scroll listener.
 */
package me.papa.widget.sidebar;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import me.papa.R;

public class ScrollableLayout extends LinearLayout {

    public enum FlingDirection {
        NONE, LEFT, RIGHT
    }

    public interface OnFlingListener {
        public void onFlingFinished(int x, int y);
    }

    public interface OnScrollListener {
        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Set from outside. While false, a horizontal gesture is still classified but not intercepted,
     * so the children keep receiving the events.
     */
    private boolean dragEnabled;

    private MotionDetector motionDetector;
    /**
     * Direction decided for the current gesture. It is reset to UNKNOWN on each down and then
     * frozen, because later moves skip detection once a direction is set.
     */
    private MotionDetector.MotionIntent motionIntent;

    private Scroller scroller;
    /**
     * Recomputed from child widths on every layout. flingTo and slideTo do nothing while it is
     * false.
     */
    private boolean scrollable;

    private ViewGroup contentLayout;

    private OnFlingListener flingListener;
    private OnScrollListener scrollListener;

    /**
     * X of the previous drag event, used to turn absolute touch positions into per-event deltas.
     */
    private int lastTouchX;

    /**
     * True while computeScroll is applying Scroller steps. The first computeScroll that finds the
     * Scroller finished clears it and notifies the fling listener.
     */
    private boolean flingRunning;
    /**
     * Set by flingTo and cleared when the run ends. While it is set, a new down does not abort the
     * running animation.
     */
    private boolean flingPending;

    Rect bounds = new Rect();

    public ScrollableLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.initialize();
    }

    public ScrollableLayout(final Context context) {
        super(context);

        this.initialize();
    }

    /**
     * Velocity is in pixels per second. Only a gesture already judged horizontal and faster than
     * the platform's scaled minimum fling velocity counts as a fling. A positive velocity, with
     * the finger moving right, gives RIGHT.
     */
    private FlingDirection computeFlingDirection(int velocityX) {
        FlingDirection direction = FlingDirection.NONE;

        if (MotionDetector.MotionIntent.HORIZONTAL_SCROLL == this.motionIntent
                && Math.abs(velocityX) > ViewConfiguration.get(getContext()).getScaledMinimumFlingVelocity()) {
            direction = velocityX > 0 ? FlingDirection.RIGHT : FlingDirection.LEFT;
        }

        return direction;
    }

    private void initialize() {
        this.motionDetector = new MotionDetector();
        this.scroller = new Scroller(getContext());
    }

    private void findContentLayout() {

        this.contentLayout = (ViewGroup) findViewById(R.id.content_layout);
    }

    /**
     * Unit 1000 yields pixels per second. The tracker is read and then recycled through reset(),
     * so the tracker must exist and another start() is needed before this can be called again.
     */
    private int getVelocityX() {

        VelocityTracker velocityTracker = this.motionDetector.getVelocityTracker();
        velocityTracker.computeCurrentVelocity(1000);

        int velocityX = (int) velocityTracker.getXVelocity();

        this.motionDetector.reset();
        return velocityX;
    }

    /**
     * Clamps the starting point into SIDEBAR_WIDTH..2 × SIDEBAR_WIDTH before applying dx. For
     * example, with SIDEBAR_WIDTH 540 and scrollX 300, the move starts from 540, and with scrollX
     * 1200 it starts from 1080.
     */
    private void smoothScrollBy(int dx) {
        int x = this.getScrollX();
        int y = this.getScrollY();

        if (x < ScrollableView.SIDEBAR_WIDTH) {
            x = ScrollableView.SIDEBAR_WIDTH;
        }

        final int maxOffset = ScrollableView.SIDEBAR_WIDTH * 2;

        if (x > maxOffset) {
            x = maxOffset;
        }

        // A zero duration makes the next computeScroll land directly on x + dx.
        this.scroller.startScroll(x, y, dx, 0, 0);
        this.invalidate();
    }

    /**
     * Stops further steps, so the view stays at its current scroll position. If a run was active,
     * the next computeScroll still reports it as finished.
     */
    protected void stopFling() {

        if (!this.scroller.isFinished()) {
            this.scroller.abortAnimation();
        }
    }

    protected void onDragMove(MotionEvent event) {

        int currentTouchX = (int) event.getX();
        // dx is positive when the finger moves right. Scrolling by -dx makes the content follow
        // the finger.
        int dx = currentTouchX - this.lastTouchX;

        this.smoothScrollBy(-dx);
        this.lastTouchX = currentTouchX;
    }

    @Override
    public void computeScroll() {

        // The framework calls this while drawing. Each true result applies one step and schedules
        // another frame, and the first false after a run clears both flags and notifies the
        // listener once.
        if (this.scroller.computeScrollOffset()) {
            this.flingRunning = true;

            int currX = this.scroller.getCurrX();
            this.scroller.getCurrY();

            // Only x is animated; the current y scroll is kept.
            this.scrollTo(currX, this.getScrollY());
            this.postInvalidate();
        } else if (this.flingRunning) {
            this.flingRunning = false;
            this.flingPending = false;

            if (null != this.flingListener) {
                this.flingListener.onFlingFinished(this.getScrollX(), this.getScrollY());
            }
        }
    }

    /**
     * Animates to x with the Scroller's default duration and returns whether it started, which
     * requires scrollable. With reverse set, the offset is mirrored: startX 540 and x 0 give dx
     * 540 rather than -540.
     */
    public boolean flingTo(int x, boolean reverse) {
        boolean extended = false;

        if (scrollable) {
            int startY = this.getScrollY();
            int startX = this.getScrollX();
            int dx = reverse ? startX - x : x - startX;

            this.flingPending = true;
            this.scroller.startScroll(startX, startY, dx, 0);
            this.invalidate();

            extended = true;
        }

        return extended;
    }

    /**
     * Looked up lazily, because the content page may be added after the view was attached.
     */
    public ViewGroup getContentLayout() {

        if (null == this.contentLayout) {
            this.findContentLayout();
        }

        return this.contentLayout;
    }

    public FlingDirection getFlingDirection() {
        int velocityX = this.getVelocityX();
        return computeFlingDirection(velocityX);
    }

    public boolean isScrollable() {
        return this.scrollable;
    }

    @Override
    protected void onAttachedToWindow() {
        // The lookup runs before super, but it can still find nothing if addContentPage has not
        // run yet; getContentLayout retries.
        this.findContentLayout();

        super.onAttachedToWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent event) {

        boolean shouldIntercept = false;

        // Multi-touch goes to the default handling, and the detector's state is left untouched.
        if (event.getPointerCount() > 1) {
            shouldIntercept = super.onInterceptTouchEvent(event);
        } else {
            int action = event.getAction();

            if (MotionEvent.ACTION_DOWN == action) {
                // A down during a flingTo animation lets that animation finish. Otherwise any
                // running scroll, such as a drag step, is stopped so the touch starts from a still
                // view.
                if (!this.flingPending) {
                    this.stopFling();
                }

                this.motionDetector.start(event);
                this.motionIntent = MotionDetector.MotionIntent.UNKNOWN;
            } else if (MotionEvent.ACTION_MOVE == action) {
                // Detection runs only until a direction is decided. A vertical decision therefore
                // leaves the rest of the gesture to the children.
                if (MotionDetector.MotionIntent.UNKNOWN == this.motionIntent) {
                    this.motionDetector.addMotionEvent(event);
                    this.motionIntent = this.motionDetector.detect();

                    // 如果已经检测到水平滚动手势, 则阻止事件继续传递, 由自身处理滚动
                    if (MotionDetector.MotionIntent.HORIZONTAL_SCROLL == this.motionIntent
                        && this.dragEnabled) {
                        // Seeds the drag origin at the point of interception, so the first
                        // onDragMove delta excludes the distance already travelled during
                        // detection.
                        this.lastTouchX = (int) event.getX();

                        shouldIntercept = true;
                    }

                }
            } else if (MotionEvent.ACTION_UP == action) {
                this.motionDetector.reset();
            }
        }

        return shouldIntercept;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

        int requiredWidth = 0;
        int childCount = this.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = this.getChildAt(i);
            requiredWidth += child.getWidth();
        }

        // The layout is scrollable only when the children together are wider than this view. For
        // example, children of 540 and 1080 px in a 1080 px view give 1620 > 1080.
        this.scrollable = requiredWidth > this.getWidth();

        if (!this.scrollable) {
            // Without overflow, the view is pinned back to x 0.
            this.scrollTo(0, this.getScrollY());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);

        if (null != this.scrollListener) {
            this.scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Defaults to true, so once the gesture is horizontal the whole stream, including up, is
        // consumed here.
        boolean shouldIntercept = true;

        int action = event.getAction();

        if (event.getPointerCount() > 1) {
            shouldIntercept = super.onTouchEvent(event);
        } else {
            // Only a horizontal gesture is handled here; any other single-finger event returns
            // false.
            if (MotionDetector.MotionIntent.HORIZONTAL_SCROLL == this.motionIntent) {
                if (MotionEvent.ACTION_MOVE == action) {
                    this.onDragMove(event);
                    // Keeps feeding the detector, so its tracker and last event follow the drag.
                    motionDetector.addMotionEvent(event);
                } else if (MotionEvent.ACTION_UP == action) {
                    this.motionDetector.reset();
                }
            } else {
                shouldIntercept = false;
            }
        }

        return shouldIntercept;
    }

    public void setDragEnable(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    public void setOnFlingListener(OnFlingListener flingListener) {
        this.flingListener = flingListener;
    }

    public void setOnScrollListener(OnScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    /**
     * The value holds only until the next onLayout recomputes it.
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Jumps to (x, y) with no animation, since the duration is 0. It does so only when scrollable
     * and x is within 0..SIDEBAR_WIDTH; other targets are ignored. Unlike flingTo, it does not set
     * flingPending.
     */
    public void slideTo(int x, int y) {
        if (this.scrollable) {
            if (x >= 0 && x <= ScrollableView.SIDEBAR_WIDTH) {
                int startY = this.getScrollY();
                int startX = this.getScrollX();
                int dx = x - startX;
                int dy = y - startY;

                this.scroller.startScroll(startX, startY, dx, dy, 0);
                this.invalidate();
            }
        }
    }
}
