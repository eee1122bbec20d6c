/*
 * ImageView that paints an optional foreground drawable over its image, stretched to the full view
 * size.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewWithForeground extends ImageView {
	private Drawable foreground;
	private Rect bounds = new Rect();

	protected ImageViewWithForeground() {
		super(null);
	}

	public ImageViewWithForeground(Context context) {
		super(context);
	}

	public ImageViewWithForeground(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (foreground == null) {
			return;
		}
		// bounds is reused on every draw so no Rect is allocated in onDraw; it spans the whole
		// view, padding included.
		bounds.set(0, 0, getWidth(), getHeight());
		foreground.setBounds(bounds);
		foreground.draw(canvas);
	}
}
