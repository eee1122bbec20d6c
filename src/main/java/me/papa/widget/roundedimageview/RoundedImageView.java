/*
 * Clips whatever the parent image view draws to a rounded rectangle the size of the view. The clip
 * path is rebuilt on each size change and applied around the parent's drawing.
 */
package me.papa.widget.roundedimageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import me.papa.widget.image.PaImageView;

/**
 * PaImageView drawn with rounded corners.
 */
public class RoundedImageView extends PaImageView {

	private static final float CORNER_RADIUS_DP = 4.0f;

	private final Path clipPath = new Path();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The radius in pixels comes from the dp constant, e.g. 4 dp at density 2.0 gives 8 px.
		float radius = CORNER_RADIUS_DP * getResources().getDisplayMetrics().density;
		clipPath.reset();
		clipPath.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving first lets restoreToCount drop the clip, so the clip applies only to the parent's
		// drawing and not to anything drawn on the canvas afterwards.
		int saveCount = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
