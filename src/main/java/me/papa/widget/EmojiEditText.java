/*
 * An EditText that filters text through StringUtils.stripEmoji whenever setText is called.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;

import me.papa.utils.StringUtils;

public class EmojiEditText extends EditText {

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // TextView's one-argument setText overloads call this form, so they are filtered too;
        // keystrokes edit the buffer without passing here.
        super.setText(StringUtils.stripEmoji(text), type);
    }
}
