/*
 * Draws four dots in a row from a fixed array of flags. setBindState stores all four at once and
 * triggers a redraw. onMeasure sizes the row from the dot size and spacing, and onDraw steps
 * across it from left to right.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import me.papa.R;

/**
 * A row of four marks, one per third-party account in the order the caller passes them; a bound
 * account's mark is filled in orange, an unbound one is a gray ring.
 */
public class BindStateView extends View {

	private static final int SLOTS = 4;

	/**
	 * Index i maps to the i-th argument of setBindState.
	 */
	private final boolean[] states = new boolean[SLOTS];
	private final Paint boundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unboundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float markSize;
	private final float spacing;

	public BindStateView(Context context) {
		this(context, null);
	}

	public BindStateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Sizes scale with density. At density 2 a dot is 16px wide with 8px between dots.
		markSize = 8 * density;
		spacing = 4 * density;
		boundPaint.setColor(getResources().getColor(R.color.papa_orange));
		unboundPaint.setColor(getResources().getColor(R.color.gray_enable));
		unboundPaint.setStyle(Paint.Style.STROKE);
		unboundPaint.setStrokeWidth(density);
	}

	public void setBindState(boolean first, boolean second, boolean third, boolean fourth) {
		states[0] = first;
		states[1] = second;
		states[2] = third;
		states[3] = fourth;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Four dots and three gaps. At density 2 this is 4 × 16 + 3 × 8 = 88px plus the horizontal
		// padding. resolveSize still obeys an exact or at-most size from the parent.
		int width = Math.round(SLOTS * markSize + (SLOTS - 1) * spacing) + getPaddingLeft() + getPaddingRight();
		int height = Math.round(markSize) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = markSize / 2;
		// Centers the dots in the full height. Only the left padding moves them.
		float cy = getHeight() / 2.0f;
		float cx = getPaddingLeft() + radius;
		for (int i = 0; i < SLOTS; i++) {
			// The ring's radius shrinks by one stroke width, keeping the centered stroke inside
			// the dot's size. At density 2 it is 8 − 2 = 6, so the outer edge sits at 7.
			canvas.drawCircle(cx, cy, states[i] ? radius : radius - unboundPaint.getStrokeWidth(),
					states[i] ? boundPaint : unboundPaint);
			cx += markSize + spacing;
		}
	}
}
