/*
 * Keeps each thumb as a fraction between 0 and 1. normalizedToScreen and screenToNormalized
 * convert between those fractions and x positions on the padded track. Touches pick a thumb with
 * evalPressedThumb, and trackTouchEvent moves it within the range limits. valueOf turns a fraction
 * back into the absolute range, using the same Number type as the minimum. The listener hears when
 * a drag starts, when it ends, and, if setNotifyWhileDragging is on, on every move in between.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Two-thumb seek bar selecting a range between an absolute minimum and maximum (e.g. the part of
 * a music file to keep). The range may not get shorter than minRangeRatio or longer than
 * maxRangeRatio of the whole; a dragged thumb stops at those limits. Positions are kept as
 * fractions 0..1 of the track, which lies between the paddings.
 */
public class RangeSeekBar<T extends Number> extends ImageView {

	/**
	 * Kept only so valueOf can return the same Number subclass that the caller passed in.
	 */
	private final T absoluteMinValue;
	private final double absoluteMin;
	private final double absoluteMax;
	private final Bitmap thumbBitmap;
	private final Bitmap rangeBitmap;
	/**
	 * In pixels; the track runs from padding to width minus padding.
	 */
	private final float padding;
	private final double minRangeRatio;
	private final double maxRangeRatio;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	/**
	 * The selected range as fractions of the track, starting at the full range 0..1.
	 */
	private double normalizedMinValue = 0d;
	private double normalizedMaxValue = 1d;
	/**
	 * 0 none, 1 the left (min) thumb, 2 the right (max) thumb.
	 */
	private int pressedThumb;
	private boolean notifyWhileDragging;
	private OnRangeSeekBarChangeListener<T> listener;

	/**
	 * paddingRatio is the track's inset on each side as a part of the thumb width, so a thumb at
	 * either end still shows whole.
	 */
	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context, Bitmap thumbBitmap,
			Bitmap rangeBitmap, float paddingRatio, double minRangeRatio, double maxRangeRatio) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		// Both limits are held as doubles for the arithmetic; valueOf converts back.
		this.absoluteMin = absoluteMinValue.doubleValue();
		this.absoluteMax = absoluteMaxValue.doubleValue();
		this.thumbBitmap = thumbBitmap;
		this.rangeBitmap = rangeBitmap;
		this.padding = paddingRatio * thumbBitmap.getWidth();
		// A negative minimum ratio is raised to 0; the maximum ratio is used as given.
		this.minRangeRatio = Math.max(0d, minRangeRatio);
		this.maxRangeRatio = maxRangeRatio;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public float getPadding() {
		return padding;
	}

	public void setNotifyWhileDragging(boolean notifyWhileDragging) {
		this.notifyWhileDragging = notifyWhileDragging;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public T getSelectedMinValue() {
		return valueOf(normalizedMinValue);
	}

	public T getSelectedMaxValue() {
		return valueOf(normalizedMaxValue);
	}

	@SuppressWarnings("unchecked")
	private T valueOf(double normalized) {
		// Maps linearly into the absolute range. For example, 0 to 10000 at a fraction of 0.25
		// gives 2500.0, which becomes Long 2500 if the minimum was a Long. Whole-number types are
		// rounded, and any type not listed comes back as a Double.
		double v = absoluteMin + normalized * (absoluteMax - absoluteMin);
		if (absoluteMinValue instanceof Long) {
			return (T) Long.valueOf(Math.round(v));
		} else if (absoluteMinValue instanceof Integer) {
			return (T) Integer.valueOf((int) Math.round(v));
		} else if (absoluteMinValue instanceof Float) {
			return (T) Float.valueOf((float) v);
		} else if (absoluteMinValue instanceof Short) {
			return (T) Short.valueOf((short) Math.round(v));
		} else if (absoluteMinValue instanceof Byte) {
			return (T) Byte.valueOf((byte) Math.round(v));
		}
		return (T) Double.valueOf(v);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Uses the width it is given, or 200px when the parent sets no limit.
		int width = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
				? MeasureSpec.getSize(widthMeasureSpec) : 200;
		// As tall as the thumb bitmap, but never taller than the parent allows.
		int height = thumbBitmap.getHeight();
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	private float normalizedToScreen(double normalized) {
		// With a width of 500 and padding of 20, the track is 460 wide, so a fraction of 0.5 maps
		// to x = 250.
		return (float) (padding + normalized * (getWidth() - 2 * padding));
	}

	private double screenToNormalized(float x) {
		int width = getWidth();
		// When the view is no wider than its two paddings, the track has no length, so 0 is
		// returned instead of dividing by zero or a negative width.
		if (width <= 2 * padding) {
			return 0d;
		}
		double result = (x - padding) / (width - 2 * padding);
		// Touches beyond either end are held to the ends of the track.
		return Math.min(1d, Math.max(0d, result));
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float minX = normalizedToScreen(normalizedMinValue);
		float maxX = normalizedToScreen(normalizedMaxValue);
		// The range bitmap is stretched between the two thumb centres to the full height; it is
		// skipped when the thumbs are at the same place.
		if (rangeBitmap != null && maxX > minX) {
			canvas.drawBitmap(rangeBitmap, new Rect(0, 0, rangeBitmap.getWidth(), rangeBitmap.getHeight()),
					new RectF(minX, 0, maxX, getHeight()), paint);
		}
		float halfThumb = thumbBitmap.getWidth() / 2f;
		float top = (getHeight() - thumbBitmap.getHeight()) / 2f;
		// Each thumb is centred on its position and centred vertically in the view.
		canvas.drawBitmap(thumbBitmap, minX - halfThumb, top, paint);
		canvas.drawBitmap(thumbBitmap, maxX - halfThumb, top, paint);
	}

	private int evalPressedThumb(float touchX) {
		float minX = normalizedToScreen(normalizedMinValue);
		float maxX = normalizedToScreen(normalizedMaxValue);
		float halfThumb = thumbBitmap.getWidth() / 2f;
		// A touch counts as a press when it lands within half a thumb's width of that thumb's
		// centre.
		boolean minPressed = Math.abs(touchX - minX) <= halfThumb;
		boolean maxPressed = Math.abs(touchX - maxX) <= halfThumb;
		if (minPressed && maxPressed) {
			// Overlapping thumbs: the side of the touch decides, so the range can open again.
			return touchX < minX ? 1 : 2;
		}
		return minPressed ? 1 : (maxPressed ? 2 : 0);
	}

	/**
	 * Moves the pressed thumb, kept within the track and the range limits.
	 */
	private void trackTouchEvent(float x) {
		double value = screenToNormalized(x);
		if (pressedThumb == 1) {
			// The min thumb stays at least minRangeRatio below the max thumb and at most
			// maxRangeRatio below it. With max at 0.8, minRange 0.1 and maxRange 0.5, a drag to
			// 0.75 stops at 0.7 and a drag to 0.2 stops at 0.3.
			value = Math.min(value, normalizedMaxValue - minRangeRatio);
			value = Math.max(value, normalizedMaxValue - maxRangeRatio);
			normalizedMinValue = Math.max(0d, value);
		} else if (pressedThumb == 2) {
			// The mirror rule for the max thumb, measured from the min thumb, then held at 1.
			value = Math.max(value, normalizedMinValue + minRangeRatio);
			value = Math.min(value, normalizedMinValue + maxRangeRatio);
			normalizedMaxValue = Math.min(1d, value);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressedThumb = evalPressedThumb(event.getX());
				if (pressedThumb == 0) {
					// A touch away from both thumbs gets ImageView's normal handling and moves
					// nothing.
					return super.onTouchEvent(event);
				}
				setPressed(true);
				if (getParent() != null) {
					// Keeps a scrolling parent from taking over the gesture while a thumb is
					// dragged.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				if (listener != null) {
					listener.onRangeSeekBarValuesStartChange();
				}
				// The pressed thumb jumps to the touch point at once, within its limits.
				trackTouchEvent(event.getX());
				break;
			case MotionEvent.ACTION_MOVE:
				if (pressedThumb != 0) {
					trackTouchEvent(event.getX());
					if (notifyWhileDragging && listener != null) {
						listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pressedThumb != 0) {
					// The last position is applied before the thumb is released and the final
					// values are reported.
					trackTouchEvent(event.getX());
					pressedThumb = 0;
					setPressed(false);
					if (listener != null) {
						listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
					}
				}
				break;
			default:
				break;
		}
		// Consuming every event after a thumb press means the rest of the gesture comes to this
		// view.
		return true;
	}

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesStartChange();

		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}
}
