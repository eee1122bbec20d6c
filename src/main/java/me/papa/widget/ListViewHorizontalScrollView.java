package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * List row that slides sideways to reveal the actions on its right. On release it snaps open when
 * dragged past half of the hidden part, else closed; the slide listener hears of both, and of a
 * drag that starts on a closed row (so another open row can be closed).
 */
public class ListViewHorizontalScrollView extends HorizontalScrollView {

	private static final AtomicInteger NEXT_UID = new AtomicInteger();

	private final int uid = NEXT_UID.incrementAndGet();
	private OnSlideListener slideListener;
	private boolean opened;
	private boolean outsideMoveReported;

	public ListViewHorizontalScrollView(Context context) {
		super(context);
	}

	public ListViewHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getUID() {
		return uid;
	}

	public void setOnSlideListener(OnSlideListener listener) {
		this.slideListener = listener;
	}

	private int getHiddenWidth() {
		if (getChildCount() == 0) {
			return 0;
		}
		return Math.max(0, getChildAt(0).getWidth() - getWidth());
	}

	/**
	 * Slides the row open, showing its right part.
	 */
	public void open(boolean animate) {
		final int target = getHiddenWidth();
		if (animate) {
			smoothScrollTo(target, 0);
		} else if (target > 0) {
			scrollTo(target, 0);
		} else {
			// Not laid out yet: open once the width is known.
			post(new Runnable() {
				@Override
				public void run() {
					scrollTo(getHiddenWidth(), 0);
				}
			});
		}
		opened = true;
		if (slideListener != null) {
			slideListener.onOpen();
		}
	}

	/**
	 * Slides the row closed.
	 */
	public void reset(boolean animate) {
		if (animate) {
			smoothScrollTo(0, 0);
		} else {
			scrollTo(0, 0);
		}
		boolean wasOpened = opened;
		opened = false;
		if (wasOpened && slideListener != null) {
			slideListener.onClose();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				outsideMoveReported = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!opened && !outsideMoveReported && slideListener != null) {
					outsideMoveReported = true;
					slideListener.onOutSideMove();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				super.onTouchEvent(ev);
				if (getScrollX() > getHiddenWidth() / 2) {
					open(true);
				} else {
					reset(true);
				}
				return true;
			default:
				break;
		}
		return super.onTouchEvent(ev);
	}

	public interface OnSlideListener {
		void onOpen();

		void onClose();

		void onOutSideMove();
	}
}
