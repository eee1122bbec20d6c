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
	private PhotoPagerListener photoPagerListener;

	public ClickableImageView(Context context) {
		super(context);
		init(context);
	}

	public ClickableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ClickableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return photoPagerListener != null;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (photoPagerListener != null) {
					photoPagerListener.onPhotoSingleClick();
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (photoPagerListener != null) {
					photoPagerListener.onPhotoDoubleClick();
				}
				return true;
			}
		});
	}

	public void setPhotoPagerListener(PhotoPagerListener listener) {
		this.photoPagerListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
