/*
 * Renders a tag string as an inline chip image. An offscreen single-line TextView with the tag
 * background, padding and end ellipsis is captured through its drawing cache into a
 * BitmapDrawable. getSize reserves the chip's full height above the baseline plus a 4 dp gap after
 * it, and draw places the chip 2 dp higher than the line bottom. The tag and start/end values are
 * held for callers.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.util.TypedValue;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.row.BaseRowAdapter;
import me.papa.utils.ViewUtils;

public class PublisherTagSpan extends DynamicDrawableSpan {

    private WeakReference<Drawable> drawableRef;
    private Context context;
    private int start;
    private int end;
    private Object tag;
    private String text;
    private TextView textView;

    public PublisherTagSpan(Context context, String text, Object tag, int maxWidth) {

        // Uses DynamicDrawableSpan's no-argument constructor, so alignment is ALIGN_BOTTOM.
        this.context = context;
        this.text = text;
        this.tag = tag;

        textView = new TextView(context);
        textView.setIncludeFontPadding(false);
        textView.setSingleLine(true);
        textView.setTextColor(context.getResources().getColor(R.color.black_fade));
        textView.setTextSize(14);
        textView.setBackgroundResource(R.drawable.tag_bg);
        textView.setPadding(BaseRowAdapter.getPaddingMid(), BaseRowAdapter.getPaddingSmall(),
                BaseRowAdapter.getPaddingMid(), BaseRowAdapter.getPaddingSmall());
        textView.setMaxWidth(maxWidth);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(this.text);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
            Paint paint) {

        // Converts 2 dp to pixels on each draw, for example 4 px at density 2, and raises the chip
        // by that much relative to the line bottom.
        int verticalOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, AppContext.getContext().getResources().getDisplayMetrics());
        bottom -= verticalOffset;
        super.draw(canvas, text, start, end, x, top, y, bottom, paint);
    }

    @Override
    public Drawable getDrawable() {

        Drawable result = null;

        if (drawableRef != null) {
            result = drawableRef.get();
        }
        if (result == null) {
            // Measuring with spec 0 (UNSPECIFIED) gives the padded natural size capped by
            // maxWidth; layout must happen before the drawing cache is captured.
            textView.measure(0, 0);
            int w = textView.getMeasuredWidth();
            int h = textView.getMeasuredHeight();
            textView.layout(0, 0, w, h);
            textView.setDrawingCacheEnabled(true);
            result = new BitmapDrawable(context.getResources(), textView.getDrawingCache());
            result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
        }
        return result;
    }

    public int getEnd() {
        return end;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
            Paint.FontMetricsInt fontMetricsInt) {

        Drawable d = getDrawable();
        Rect rect = d.getBounds();

        if (fontMetricsInt != null) {
            // The whole chip height goes into ascent, with descent 0, so the line grows to fit it
            // above the baseline; a 40 px tall bitmap gives an ascent and top of -40.
            fontMetricsInt.ascent = -rect.bottom;
            fontMetricsInt.descent = 0;

            fontMetricsInt.top = fontMetricsInt.ascent;
            fontMetricsInt.bottom = 0;
        }

        // The advance width is the bitmap width plus a 4 dp gap, for example 120 + 8 = 128 px at
        // density 2.
        return rect.right + (int) ViewUtils.dpToPx(AppContext.getContext(), 4);
    }

    public int getStart() {
        return start;
    }

    public Object getTag() {
        return tag;
    }

    public String getText() {
        return text;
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
