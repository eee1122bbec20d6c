/*
 * A TextView that claims focus at all times, so focus-gated behaviour such as an ellipsize marquee
 * keeps scrolling while other views hold real focus.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AlwaysMarqueeTextView extends TextView{
	@Override
	public boolean isFocused() {
		return true;
	}

	protected AlwaysMarqueeTextView() {
		super(null);
	}

	public AlwaysMarqueeTextView(Context context) {
		super(context);
	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlwaysMarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
