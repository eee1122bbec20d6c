/*
 * Horizontally scrollable LinearLayout. onLayout decides whether the children are wider than the
 * view, onTouchEvent drags the content with the finger while motionIntent is HORIZONTAL_SCROLL,
 * and smoothScrollTo animates to a position through a Scroller that computeScroll steps frame by
 * frame. While that animation runs, Slider is told that scrolling is active, and when it ends the
 * fling listener is notified once. This class never assigns motionIntent and sets lastX only on
 * moves, so a subclass or caller must set both before a drag starts.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

import me.papa.utils.MotionDetector;
import me.papa.utils.MotionDetector.MotionIntent;

public class FlingableLinearLayout extends LinearLayout {
	private OnScrollListener scrollListener;
	private OnFlingListener flingListener;
	private boolean flinging;
	protected Scroller scroller;
	protected boolean scrolling;
	protected boolean scrollable;
	protected int lastX;
	protected MotionDetector motionDetector;
	protected MotionIntent motionIntent;

	public enum FlingDirection {
		NONE, LEFT, RIGHT
	};

	public static interface OnFlingListener {
		void onFling();
	}

	public static interface OnScrollListener {
		void onScroll();
	}

	public FlingableLinearLayout(Context context) {
		super(context);
		init();
	}

	public FlingableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
        motionDetector = new MotionDetector();
        scroller = new Scroller(getContext());
	}

	protected final void stopScroll() {
		if (!scroller.isFinished()) {
			scroller.abortAnimation();
		}
	}

	/**
	 * Returns false and does nothing when the content fits. Otherwise it animates only along x
	 * from the current scroll and keeps y; for example, going from 100 to 300 gives dx 200.
	 */
	public final boolean smoothScrollTo(int x) {
		boolean scrolled = false;
        
		if (scrollable) {
			int sy = getScrollY();
			int sx = getScrollX();
			int dx = x - sx;
			scrolling = true;
			scroller.startScroll(sx, sy, dx, 0);
			invalidate();
			scrolled = true;
		}
		
		return scrolled;
	}

	/**
	 * Runs on each redraw. While the Scroller runs, it moves to the current x and schedules
	 * another frame. The first call after the Scroller finishes clears the flags and fires onFling
	 * once.
	 */
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			flinging = true;
			Slider.setSliderScrolling(true);
			super.scrollTo(scroller.getCurrX(), getScrollY());
			postInvalidate();
		} else if (flinging) {
			flinging = false;
			Slider.setSliderScrolling(false);
			if (flingListener != null) {
				flingListener.onFling();
			}
		}
	}

	public FlingDirection getFlingDirection() {
		VelocityTracker velocityTracker = motionDetector.getVelocityTracker();
		// Units of 1000 give pixels per second. The velocity is read before the detector is reset.
		velocityTracker.computeCurrentVelocity(1000);
		int xVelocity = (int) velocityTracker.getXVelocity();

		motionDetector.reset();
		FlingDirection result = FlingDirection.NONE;
		// A fling counts only during a horizontal drag and above the platform's minimum fling
		// speed. A positive velocity, such as 1200 px/s with the finger moving right, gives RIGHT.
		if (MotionIntent.HORIZONTAL_SCROLL == motionIntent
				&& Math.abs(xVelocity) > ViewConfiguration
						.get(getContext()).getScaledMinimumFlingVelocity()) {
			boolean sr = xVelocity > 0;
			result = sr ? FlingDirection.RIGHT : FlingDirection.LEFT;
		}

		return result;
	}

	public boolean isScrollable() {
		return scrollable;
	}

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int childCount = getChildCount();
		int totalWidth = 0;
		for (int i = 0; i < childCount; i++) {
			totalWidth += getChildAt(i).getWidth();
		}

		// For example, children 200 and 250 wide in a 400-wide view make it scrollable. When the
		// children fit, the x scroll snaps back to 0 and y is kept.
		scrollable = totalWidth > getWidth();
		if (!scrollable) {
			int currentY = getScrollY();
			super.scrollTo(0, currentY);
		}
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		if (scrollListener != null) {
			scrollListener.onScroll();
		}
	}

	public boolean onTouchEvent(MotionEvent event) {

		boolean handled = true;
		// Multi-touch goes to LinearLayout's handling. Other single touches return false unless a
		// horizontal drag is active, and then every event is consumed.
		if (event.getPointerCount() > 1) {
			handled = super.onTouchEvent(event);
		} else if (MotionIntent.HORIZONTAL_SCROLL == motionIntent) {
			int action = event.getAction();
			if (MotionEvent.ACTION_MOVE == action) {
				int currentX = (int) event.getX();
				int deltaX = currentX - lastX;
				if (scrollable) {
					// Scrolling by the negated finger delta makes the content follow the finger:
					// moving right 20 px lowers scrollX by 20.
					scrollBy(-deltaX, 0);
				}
				invalidate();
				lastX = currentX;
				motionDetector.onMove(event);
			} else if (MotionEvent.ACTION_UP == action) {
				motionDetector.reset();
			}
			
		} else {
			handled = false;
		}
		
		return handled;
	}

	public void setOnFlingListener(OnFlingListener listener) {
		this.flingListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		this.scrollListener = listener;
	}
}
