/*
 * A TextView that passes any text given to setText through StringUtils.stripEmoji before the base
 * class displays it.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import me.papa.utils.StringUtils;

public class EmojiTextView extends TextView {

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Overriding this overload covers the one-argument setText calls as well, since TextView
        // forwards them here.
        super.setText(StringUtils.stripEmoji(text), type);
    }
}
