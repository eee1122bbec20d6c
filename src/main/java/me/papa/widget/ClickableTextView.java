/*
 * Passes each touch to a tap detector built from the pager listener; only when there is no
 * detector, or the detector does not consume the event, does the normal TextView handling run.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import me.papa.listener.PhotoPagerListener;
import me.papa.widget.image.ClickableImageView;

/**
 * TextView that tells single taps from double taps, as ClickableImageView does.
 */
public class ClickableTextView extends TextView {

	private GestureDetector gestureDetector;

	public ClickableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPhotoPagerListener(PhotoPagerListener listener) {
		// A null listener clears the detector, so touches go straight back to the plain TextView
		// behaviour.
		gestureDetector = listener == null ? null : ClickableImageView.tapDetector(getContext(), listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Once the detector consumes an event, TextView never sees it.
		if (gestureDetector != null && gestureDetector.onTouchEvent(event)) {
			return true;
		}
		return super.onTouchEvent(event);
	}
}
