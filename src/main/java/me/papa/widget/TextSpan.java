/*
 * Image span that renders a string as a single-line, middle-ellipsized TextView from the
 * text_span_item layout. It snapshots that view into a bitmap drawable and draws the drawable
 * inline. Start, end and tag are plain values that callers set to tie the span to a text range and
 * an object.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.papa.R;

public class TextSpan extends DynamicDrawableSpan {

	private Context context;
	private View contentView;
	private WeakReference drawableRef;
	private int end;
	private int start;
	private Object tag;
	private String text;
	private TextView textView;

	public TextSpan(Context context, String text,
			Object tag, int maxWidth) {
		// Vertical alignment 1 is DynamicDrawableSpan.ALIGN_BASELINE.
		super(1);
		this.contentView = LayoutInflater.from(context).inflate(
				R.layout.text_span_item, null);

		this.context = context;
		this.text = text;
		this.tag = tag;
		this.textView = ((TextView) this.contentView.findViewById(R.id.title));
		this.textView.setSingleLine(true);
		this.textView.setMaxWidth(maxWidth);
		this.textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		this.textView.setText(this.text);
	}

	public void draw(Canvas canvas, CharSequence sequence,
			int start, int end, float x, int top,
			int y, int bottom, Paint paint) {
		Drawable drawable = getDrawable();
		canvas.save();
		// The drawable's bottom goes on the line bottom. With baseline alignment it is lifted by
		// the font descent so it rests on the baseline.
		int translateY = bottom - drawable.getBounds().bottom;
		if (this.mVerticalAlignment == 1)
			translateY -= paint.getFontMetricsInt().descent;
		canvas.translate(x, translateY);
		drawable.draw(canvas);
		canvas.restore();
	}

	public Drawable getDrawable() {
		Drawable drawable = null;
		// A drawable still held by the weak reference is reused; otherwise a new one is built from
		// the TextView.
		if (this.drawableRef != null)
			drawable = (Drawable) this.drawableRef.get();
		if (drawable == null) {
			// Measure specs of 0 are UNSPECIFIED, so the TextView takes its natural size, capped
			// by the max width set in the constructor.
			this.textView.measure(0, 0);
			int width = this.textView.getMeasuredWidth();
			int height = this.textView.getMeasuredHeight();
			this.textView.layout(0, 0, width, height);
			this.textView.setDrawingCacheEnabled(true);
			Bitmap cache = this.textView.getDrawingCache();
			drawable = new BitmapDrawable(this.context.getResources(), cache);
			// The bounds match the bitmap's size, which draw uses for vertical placement.
			drawable.setBounds(0, 0,
					drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight());
		}
		return drawable;
	}

	public int getEnd() {
		return this.end;
	}

	public int getStart() {
		return this.start;
	}

	public Object getTag() {
		return this.tag;
	}

	public String getText() {
		return this.text;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}
}
