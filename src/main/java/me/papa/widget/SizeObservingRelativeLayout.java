/*
 * Forwards each size change that layout reports for this RelativeLayout to one optional listener,
 * after the base class has handled it. Setting a listener replaces the previous one, and setting
 * null stops the reports.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import me.papa.listener.OnSizeChangedListener;

/**
 * RelativeLayout that reports its size changes, e.g. when the soft keyboard resizes the window.
 */
public class SizeObservingRelativeLayout extends RelativeLayout {

	private OnSizeChangedListener sizeChangedListener;

	public SizeObservingRelativeLayout(Context context) {
		super(context);
	}

	public SizeObservingRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		this.sizeChangedListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangedListener != null) {
			// On the first layout, oldw and oldh are 0, so a listener can tell the initial size
			// from a later resize.
			sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
		}
	}
}
