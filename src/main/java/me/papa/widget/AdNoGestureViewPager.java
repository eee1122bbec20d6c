package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Banner pager that pages only by code (auto-paging); swipes are left to the parent.
 */
public class AdNoGestureViewPager extends AdViewPager {

	public AdNoGestureViewPager(Context context) {
		super(context);
	}

	public AdNoGestureViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
