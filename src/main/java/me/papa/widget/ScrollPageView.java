/*
 * Frame that can keep touches from its children: when consumeEvent is set, it intercepts any event
 * whose y lies below the left_side_bar_top_margin dimension. It also catches exceptions thrown
 * while touches are dispatched to its content.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import me.papa.AppContext;
import me.papa.R;
import me.papa.utils.ViewUtils;

public class ScrollPageView extends FrameLayout {

	private boolean consumeEvent;

	public ScrollPageView(Context context) {
		super(context);
		initView();
	}

	public ScrollPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// If dispatch throws, the stack trace is printed and the event is reported as not handled
		// (false).
		boolean dispatchResult = false;
		try {
			dispatchResult = super.dispatchTouchEvent(ev);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dispatchResult;
	}

	private void initView() {
		setFocusable(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
	}

	public boolean isConsumeEvent() {
		return consumeEvent;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		boolean intercept = false;
		// Intercepting keeps the event from the children; touches above the margin still reach
		// them normally.
		if (isConsumeEvent()
				&& event.getY() > ViewUtils.getDimensionPixelSize(AppContext.getContext(),
						R.dimen.left_side_bar_top_margin)) {
			intercept = true;
		} else {
			intercept = super.onInterceptTouchEvent(event);
		}
		return intercept;
	}

	public void setConsumeEvent(boolean consumeEvent) {
		this.consumeEvent = consumeEvent;
	}
}
