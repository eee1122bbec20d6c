/*
 * Draws a string as an inline image. An offscreen single-line TextView (16 sp, ellipsized at the
 * end beyond maxWidth) is measured and laid out, and its drawing cache becomes a BitmapDrawable
 * that DynamicDrawableSpan draws in place of the spanned characters. The tag and start/end values
 * are held for callers.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import me.papa.R;

public class PublisherAtTextSpan extends DynamicDrawableSpan {

    private WeakReference<Drawable> drawableRef;
    private Context context;
    private int start;
    private int end;
    private Object tag;
    private String text;
    private TextView textView;

    public PublisherAtTextSpan(Context context, String text, Object tag, int verticalAlignment,
            int maxWidth) {

        // verticalAlignment is DynamicDrawableSpan's ALIGN_BOTTOM or ALIGN_BASELINE.
        super(verticalAlignment);
        this.context = context;
        this.text = text;
        this.tag = tag;

        textView = new TextView(context);
        textView.setIncludeFontPadding(false);
        textView.setTextColor(context.getResources().getColor(R.color.black_fade));
        textView.setTextSize(16);
        textView.setSingleLine(true);
        textView.setMaxWidth(maxWidth);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(this.text);
    }

    @Override
    public Drawable getDrawable() {

        Drawable result = null;

        if (drawableRef != null) {
            result = drawableRef.get();
        }
        if (result == null) {
            // A measure spec of 0 is UNSPECIFIED, so the view takes its natural single-line size,
            // capped by the max width; layout must happen before the drawing cache can be
            // captured.
            textView.measure(0, 0);
            int w = textView.getMeasuredWidth();
            int h = textView.getMeasuredHeight();
            textView.layout(0, 0, w, h);
            textView.setDrawingCacheEnabled(true);
            result = new BitmapDrawable(context.getResources(), textView.getDrawingCache());
            // The span measures itself from these bounds, so they are set to the bitmap size.
            result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
        }
        return result;
    }

    public int getEnd() {
        return end;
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
