/*
 * Horizontal layout that decides whether a single-pointer drag belongs to itself or to its
 * children, using the motion detector and scroll state it inherits. It accepts programmatic scroll
 * targets only between 0 and the left side bar width. The main page child is found by id on
 * attach, or on first request if it is still null.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import me.papa.R;
import me.papa.utils.MotionDetector.MotionIntent;
import me.papa.utils.ViewUtils;

public class ScrollableLinearLayout extends FlingableLinearLayout {

	private ScrollPageView mainPageView;
	private boolean dragEnabled;
	private boolean edgeDragEnabled;
	Rect visibleRect = new Rect();

	public ScrollableLinearLayout(Context context) {
		super(context);
	}


	public ScrollableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void init() {
		mainPageView = (ScrollPageView) findViewById(R.id.main_page);
	}

	public ScrollPageView getMainPageView() {
		if (mainPageView == null) {
			init();
		}
		return mainPageView;
	}
	
	@Override
	public boolean isScrollable() {
		// Reports the flag set through setScrollable, not the inherited scrollable field that
		// scrollTo checks.
		return this.scrollable2;
	}

	@Override
	protected void onAttachedToWindow() {
		init();
		super.onAttachedToWindow();

	}

	private boolean scrollable2 = true;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		int pointerCount = ev.getPointerCount();
		// gestures with more than one pointer use the default handling
		if(pointerCount > 1){
			return super.onInterceptTouchEvent(ev);
		}
		
		boolean intercept = false;
		int action = ev.getAction();
		// A new gesture clears the intent, so the direction is decided afresh for each touch.
		if (action == MotionEvent.ACTION_DOWN) {
			if (!scrolling) {
				stopScroll();
			}
			motionDetector.start(ev);
			motionIntent = MotionIntent.UNKNOWN;
		} else if (MotionEvent.ACTION_MOVE == action) {
			// Only the first classification counts: once the intent is known, later moves skip the
			// detector until the next down.
			if (MotionIntent.UNKNOWN == motionIntent) {
				motionDetector.onMove(ev);
				motionIntent = motionDetector.getMotionIntent();

				if (MotionIntent.HORIZONTAL_SCROLL == motionIntent && dragEnabled) {
					lastX = (int) ev.getX();
					// The gesture is taken only for a horizontal scroll while drag is enabled;
					// lastX records where that drag starts.
					intercept = true;
				}
			}
		} else if (MotionEvent.ACTION_UP == action) {
			motionDetector.reset();
		}
		return intercept;
	}
	
	

	@Override
	public void scrollTo(int scrollX, int scrollY) {
		// Targets outside 0..side bar width are ignored rather than clamped. An accepted target
		// starts on the scroller from the current offset with duration 0, and a redraw is
		// requested.
		if (scrollable && scrollX >= 0 && scrollX <= ViewUtils.getLeftSideBarWidth()) {
			int oldY = getScrollY();
			int oldX = getScrollX();

			scroller.startScroll(oldX, oldY, scrollX - oldX, scrollY - oldY, 0);
			invalidate();
		}
		
	}

	public void setDragEnable(boolean enabled) {
		this.dragEnabled = enabled;
	}

	public void setEdgeDragEnable(boolean enabled) {
		this.edgeDragEnabled = enabled;
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable2 = scrollable;
	}
}
