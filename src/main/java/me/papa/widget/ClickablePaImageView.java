/*
 * Adds tap detection to PaImageView. A GestureDetector built in initPlaceholder receives every
 * touch event, and its double-tap callbacks pass confirmed single taps and double taps to one
 * optional OnDoubleClickListener. Events the detector does not report as handled go on to
 * PaImageView's own touch handling.
 */
package me.papa.widget;

import me.papa.widget.image.PaImageView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class ClickablePaImageView extends PaImageView {
	private GestureDetector gestureDetector;
	OnDoubleClickListener doubleClickListener;

	public ClickablePaImageView(Context context) {
		super(context);
	}

	public ClickablePaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ClickablePaImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected final void initPlaceholder() {
		super.initPlaceholder();
		// Every basic gesture callback returns false, so only the double-tap listener below reacts
		// to taps.
		gestureDetector = new GestureDetector(new GestureDetector.OnGestureListener() {

			public final boolean onDown(MotionEvent e) {
				return false;
			}

			public final void onShowPress(MotionEvent e) {
			}

			public final boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

			public final boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				return false;
			}

			public final void onLongPress(MotionEvent e) {
			}

			public final boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {
				return false;
			}
		});

		gestureDetector
				.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

					// This fires only after the double-tap timeout passes with no second tap, so a
					// double tap never also produces a single-tap callback. The listener is read
					// on each tap, so it can be replaced or set to null at any time.
					public final boolean onSingleTapConfirmed(MotionEvent e) {
						if (doubleClickListener != null)
							doubleClickListener.onSingleTapConfirmed();
						return false;
					}

					public final boolean onDoubleTapEvent(MotionEvent e) {
						return false;
					}

					public final boolean onDoubleTap(MotionEvent e) {
						if (doubleClickListener != null)
							doubleClickListener.onDoubleClick();
						return false;
					}
				});
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event))
			return true;
		else
			return super.onTouchEvent(event);
	}

	public void setOnDoubleClickListener(
			OnDoubleClickListener doubleClickListener) {
		this.doubleClickListener = doubleClickListener;
	}

	public static interface OnDoubleClickListener {
		void onSingleTapConfirmed();

		void onDoubleClick();
	}
}
