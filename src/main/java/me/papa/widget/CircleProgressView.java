/*
 * Draws the image first, then a square ring centered in the view. The setters each store a value
 * and ask for a redraw, and onDraw reads them all together, so they can be called in any order.
 * Aside from the progress values, three flags decide what is drawn: the image, the whole ring and
 * the gray track circle.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.papa.R;

/**
 * Icon with a progress ring around it (offline downloads). The ring shows progress / max as a
 * clockwise arc from the top; the bound is the gray track circle behind it. With a maximum of 0
 * no arc is drawn.
 */
public class CircleProgressView extends ImageView {

	private final Paint boundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();
	/**
	 * Defaults to 100, so progress can be given as a percentage.
	 */
	private float maxProgress = 100;
	private float progress;
	private boolean hideBound;
	private boolean circleProgressEnabled = true;
	/**
	 * False draws only the ring, without the image.
	 */
	private boolean needDrawOriginalImage = true;

	public CircleProgressView(Context context) {
		this(context, null);
	}

	public CircleProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Both paints use a 2dp stroke, and onDraw uses it to inset the ring.
		float strokeWidth = 2 * getResources().getDisplayMetrics().density;
		boundPaint.setStyle(Paint.Style.STROKE);
		boundPaint.setStrokeWidth(strokeWidth);
		boundPaint.setColor(getResources().getColor(R.color.pp_text_gray_white));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setColor(getResources().getColor(R.color.papa_orange));
	}

	public void setMaxProgress(float maxProgress) {
		this.maxProgress = maxProgress;
		invalidate();
	}

	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public void setHideBound(boolean hideBound) {
		this.hideBound = hideBound;
		invalidate();
	}

	public void setCircleProgressEnabled(boolean enabled) {
		this.circleProgressEnabled = enabled;
		invalidate();
	}

	/**
	 * Same as setCircleProgressEnabled.
	 */
	public void setCircleProgessEnabled(boolean enabled) {
		setCircleProgressEnabled(enabled);
	}

	public void setNeedDrawOriginalImage(boolean needDrawOriginalImage) {
		this.needDrawOriginalImage = needDrawOriginalImage;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (needDrawOriginalImage) {
			super.onDraw(canvas);
		}
		// When disabled, only the image, if any, is drawn.
		if (!circleProgressEnabled) {
			return;
		}
		// Insets by half the stroke, because a stroke is centered on the path and would otherwise
		// be clipped at the view's edges.
		float inset = boundPaint.getStrokeWidth() / 2;
		// Takes the shorter side as the ring size. For a 100 × 80 view at density 2 the rectangle
		// runs from 12 to 88 across and from 2 to 78 down.
		float size = Math.min(getWidth(), getHeight());
		float left = (getWidth() - size) / 2 + inset;
		float top = (getHeight() - size) / 2 + inset;
		arcRect.set(left, top, left + size - 2 * inset, top + size - 2 * inset);
		if (!hideBound) {
			canvas.drawOval(arcRect, boundPaint);
		}
		if (maxProgress > 0 && progress > 0) {
			// Starts at -90 degrees, which is the top. Progress 30 of 120 sweeps 90 degrees, and
			// progress above the maximum is capped at a full circle.
			canvas.drawArc(arcRect, -90, 360 * Math.min(progress / maxProgress, 1f), false, progressPaint);
		}
	}
}
