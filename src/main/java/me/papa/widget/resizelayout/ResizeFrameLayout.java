/*
 * Passes height changes of this FrameLayout to one registered IResizelayout, skipping the first
 * layout and changes that leave the height the same.
 */
package me.papa.widget.resizelayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that reports height changes after its first layout to an IResizelayout.
 */
public class ResizeFrameLayout extends FrameLayout {

	private IResizelayout resizelayout;

	public ResizeFrameLayout(Context context) {
		super(context);
	}

	public ResizeFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setResizelayout(IResizelayout resizelayout) {
		this.resizelayout = resizelayout;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// On the first size pass oldh is 0, so the initial layout is never reported; a change that
		// keeps h equal to oldh is skipped too.
		if (resizelayout != null && oldh != 0 && oldh != h) {
			resizelayout.onResize(oldh, h);
		}
	}
}
