/*
 * Rebuilds a circular clip path on every size change and clips each draw to it, so nothing outside
 * the circle is painted. getImageBitmap looks through a layer drawable to its top layer before
 * reading the bitmap.
 */
package me.papa.widget.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;

/**
 * PaImageView drawn inside the largest circle that fits the view (avatars).
 */
public class CircleImageView extends PaImageView {

	private final Path clipPath = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		clipPath.reset();
		// The circle is centered, with a radius of half the shorter side. For example, a 200 by
		// 120 view gets radius 60 at (100, 60).
		clipPath.addCircle(w / 2.0f, h / 2.0f, Math.min(w, h) / 2.0f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and restoring around the parent draw keeps the clip from affecting anything the
		// canvas draws afterwards.
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}

	/**
	 * The bitmap shown now, also while it still fades in; null for a placeholder.
	 */
	public Bitmap getImageBitmap() {
		Drawable drawable = getDrawable();
		if (drawable instanceof LayerDrawable) {
			LayerDrawable layers = (LayerDrawable) drawable;
			// The top layer is the last index, where the incoming image sits during a fade. An
			// empty layer list gives null.
			drawable = layers.getNumberOfLayers() > 0 ? layers.getDrawable(layers.getNumberOfLayers() - 1) : null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		return null;
	}
}
