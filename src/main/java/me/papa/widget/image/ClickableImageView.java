package me.papa.widget.image;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import me.papa.listener.PhotoPagerListener;

/**
 * PaImageView that tells single taps from double taps. A single tap is reported only once the
 * double-tap timeout has passed without a second tap.
 */
public class ClickableImageView extends PaImageView {

	private GestureDetector gestureDetector;

	public ClickableImageView(Context context) {
		super(context);
	}

	public ClickableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A detector that hands the single and double taps to the listener; ClickableTextView uses it too.
	 */
	public static GestureDetector tapDetector(Context context, final PhotoPagerListener listener) {
		return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				listener.onPhotoSingleClick();
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				listener.onPhotoDoubleClick();
				return true;
			}
		});
	}

	public void setPhotoPagerListener(PhotoPagerListener listener) {
		gestureDetector = listener == null ? null : tapDetector(getContext(), listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
