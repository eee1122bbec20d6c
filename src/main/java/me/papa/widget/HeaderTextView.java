/*
 * Shows a header drawn as a small badge image followed by body text, all in one TextView.
 * buildSpannedText puts the header into a BadgeDrawable (nine-patch background, centred text)
 * inside a BadgeSpan that replaces one leading space, then appends the body. It runs from
 * setHeaderAndBodyText and from onLayout until a nonzero width has been stored in wrapWidth. Once
 * wrapWidth is known it also inserts manual line breaks, and keeps them only when the text has a
 * run of more than 10 letters or digits. The background resource and header colour are read only
 * while building, so set them before setHeaderAndBodyText.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import me.papa.R;
import me.papa.utils.StringUtils;

public class HeaderTextView extends TextView {

    private int backgroundRes;
    private CharSequence bodyText;
    private CharSequence headerText;
    private int textColor;
    /**
     * Width available for wrapping; 0 means not yet known, which makes onLayout fill it from the
     * view width and skips manual line breaking.
     */
    private int wrapWidth;

    public HeaderTextView(Context context) {
        super(context);
        backgroundRes = R.drawable.header_text_bg;
        headerText = " ";
        bodyText = " ";
        textColor = getResources().getColor(R.color.white);
        wrapWidth = 0;
    }

    public HeaderTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backgroundRes = R.drawable.header_text_bg;
        headerText = " ";
        bodyText = " ";
        textColor = getResources().getColor(R.color.white);
        wrapWidth = 0;
    }

    public HeaderTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        backgroundRes = R.drawable.header_text_bg;
        headerText = " ";
        bodyText = " ";
        textColor = getResources().getColor(R.color.white);
        wrapWidth = 0;
    }

    private void buildSpannedText() {
        // With either part null the method returns and the text already shown stays.
        if (headerText == null || bodyText == null) {
            return;
        }

        final BadgeDrawable badgeDrawable = new BadgeDrawable();
        // The cast requires backgroundRes to name a nine-patch drawable; any other drawable type
        // throws ClassCastException here.
        final NinePatchDrawable badgeBackgroundDrawable = (NinePatchDrawable) getResources().getDrawable(backgroundRes);
        badgeDrawable.setBackground(badgeBackgroundDrawable);
        badgeDrawable.setText(headerText.toString());
        badgeDrawable.setTextSizeSp(getContext(), 11);
        badgeDrawable.setBounds(0, 0, badgeDrawable.getIntrinsicWidth(), badgeDrawable.getIntrinsicHeight());

        final BadgeSpan span = new BadgeSpan(getLineHeight(), badgeDrawable);
        final SpannableString headerSpan = new SpannableString(" ");
        // The badge replaces character 0 of the result; index 1 is the space that
        // setHeaderAndBodyText puts in front of the body.
        headerSpan.setSpan(span, 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        final SpannableString bodySpan = new SpannableString(bodyText);
        final SpannableString spanString = new SpannableString(TextUtils.concat(headerSpan, bodySpan));

        if (wrapWidth <= 0) {
            setText(spanString);
            return;
        }

        // Width the badge adds to the first line: the placeholder space as measured by the text
        // paint plus the badge's intrinsic width.
        final int badgeWidth = (int) getPaint().measureText(headerSpan, 0,
                headerSpan.length()) + badgeDrawable.getIntrinsicWidth();
        SpannableStringBuilder ssb = new SpannableStringBuilder(spanString);
        int lineWidth = 0;
        int lineStart = 2;
        // Longest run of letters and digits seen so far, and the current run.
        int maxRun = 0;
        int run = 0;
        // The cap is fixed before any newline is inserted, so each inserted break shortens the
        // original text scanned by one character.
        int maxLength = ssb.length() > 70 ? 70 : ssb.length();

        // Only the first 70 characters are checked for manual line breaks.
        for (int i = 2; i < maxLength; i++) {
            float measuredWidth = getPaint().measureText(ssb.subSequence(lineStart, i).toString());

            // Only the first line carries the badge: with wrapWidth 300 and badgeWidth 40, the
            // first line breaks once its text reaches 260 pixels, and later lines break at 300.
            int addedWidth = lineStart == 2 ? (int) (badgeWidth + measuredWidth) : (int) measuredWidth;
            lineWidth = addedWidth;
            if (lineWidth >= wrapWidth) {
                // The newline goes in front of character i-1, the last one measured; after the
                // insert, i is incremented and becomes the new lineStart, so later widths are
                // measured from there.
                ssb = ssb.insert(i - 1, "\n");
                i++;
                lineStart = i;
            }
            if (String.valueOf(ssb.charAt(i)).matches("^[A-Za-z0-9]+")) {
                run++;
            } else {
                if (run > maxRun) {
                    maxRun = run;
                }
                run = 0;
            }
        }

        // The final run is tested separately because it never reaches the else branch. If no run
        // exceeds 10 characters, the unbroken text is shown; a 15-character string of letters and
        // digits selects the version with inserted newlines.
        if (run <= 10 && maxRun <= 10) {
            setText(spanString);
            ssb.clear();
        } else {
            setText(ssb);
        }
    }

    public CharSequence getBodyText() {
        return bodyText;
    }

    public CharSequence getHeaderText() {
        return headerText;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // wrapWidth stays 0 while the view has no width, so this rebuilds on every layout until a
        // nonzero width arrives; later layouts, even after a resize, keep the first width.
        if (wrapWidth == 0) {
            wrapWidth = getWidth();
            buildSpannedText();
        }
    }

    public void setHeaderAndBodyText(CharSequence header, CharSequence body) {
        this.headerText = header;
        this.bodyText = " " + StringUtils.stripEmoji(body);
        buildSpannedText();
    }

    public void setHeaderBackground(int resId) {
        this.backgroundRes = resId;
    }

    public void setHeaderTextColor(int color) {
        // BadgeDrawable's constructor reads this value, so only badges built afterwards use the
        // new colour.
        this.textColor = color;
    }

    class BadgeDrawable extends Drawable {

        private NinePatchDrawable background = null;
        private TextPaint paint;
        private String text = null;
        private float verticalPadding;

        public BadgeDrawable() {

            paint = new TextPaint();
            paint.setAntiAlias(true);
            paint.setColor(textColor);

            verticalPadding = dpToPx(getContext(), 2f);
        }

        private int measureTextHeight(float textSize) {

            Paint.FontMetrics fontMetrics = paint.getFontMetrics();

            return (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
        }

        public float dpToPx(Context context, float dp) {

            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
        }

        @Override
        public void draw(Canvas canvas) {

            int h = getIntrinsicHeight();
            int w = getIntrinsicWidth();

            background.setBounds(0, 0, getIntrinsicWidth(), (int) (getIntrinsicHeight() + verticalPadding));
            background.draw(canvas);

            paint.setTextAlign(Paint.Align.CENTER);
            float xPos = (w / 2);
            // This baseline centres the glyphs on h/2: for h 13, ascent -10 and descent 3 it is 6
            // + 3.5 = 9.5, since h/2 uses integer division.
            float yPos = (h / 2) - (paint.descent() + paint.ascent()) / 2;
            canvas.translate(0, verticalPadding / 2);
            canvas.drawText(TextUtils.ellipsize(text, paint, w, TextUtils.TruncateAt.MIDDLE).toString(), xPos, yPos, paint);
        }

        @Override
        public int getIntrinsicHeight() {
            return measureTextHeight(getTextSize());
        }

        @Override
        public int getIntrinsicWidth() {

            int byteCount;
            int characterCount;
            int minBadgeWidth = (int) dpToPx(getContext(), 32);
            int maxBadgeWidth = (int) dpToPx(getContext(), 50);
            characterCount = text.length();
            byteCount = text.getBytes().length;
            // && binds tighter than ||. Equal char and byte counts mean every char is one byte in
            // the default UTF-8, and then up to 5 chars get 32 dp; otherwise up to 7 bytes get 32
            // dp. So "hello" gives 32 dp, "hello!" 50 dp, two CJK characters (6 bytes) 32 dp and
            // three (9 bytes) 50 dp.
            if (characterCount <= 5 && characterCount == byteCount || characterCount != byteCount
                    && byteCount <= 7) {
                return minBadgeWidth;
            } else {
                return maxBadgeWidth;
            }
        }

        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }

        public int px2dip(Context context, float pxValue) {
            final float scale = context.getResources().getDisplayMetrics().density;
            return (int) (pxValue / scale + 0.5f);
        }

        @Override
        public void setAlpha(int alpha) {

            if (alpha != paint.getAlpha()) {
                paint.setAlpha(alpha);
                invalidateSelf();
            }
        }

        public void setBackground(NinePatchDrawable backgroundDrawable) {
            background = backgroundDrawable;
        }

        @Override
        public void setColorFilter(ColorFilter cf) {

            paint.setColorFilter(cf);
            invalidateSelf();
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setTextSizePx(Context context, float size) {

            paint.setTextSize(size);
        }

        public void setTextSizeSp(Context context, float size) {
            paint.setTextSize(spToPx(context, size));
        }

        public float spToPx(Context context, float sp) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                    context.getResources().getDisplayMetrics());
        }
    }

    class BadgeSpan extends ImageSpan {

        private int lineHeight;

        public BadgeSpan(int lineHeight, BadgeDrawable badgeDrawable) {

            super(badgeDrawable);
            this.lineHeight = lineHeight;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                Paint paint) {

            // ImageSpan's default bottom alignment puts the drawable's bottom at bottom; this
            // raises it by the line's extra height over the text size plus 2 px. A line height of
            // 40 and a text size of 32 lift it 10 px, and the compound assignment truncates the
            // float result to int.
            bottom -= lineHeight - getTextSize() + 2;

            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
        }
    }
}
