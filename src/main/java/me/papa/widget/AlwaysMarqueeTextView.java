package me.papa.widget;

import android.widget.TextView;

/**
 * Reporting focus unconditionally keeps the marquee running even when another view holds input
 * focus.
 */
public class AlwaysMarqueeTextView extends TextView{
	@Override
	public boolean isFocused() {
		return true;
	}

	protected AlwaysMarqueeTextView() {
		super(null);
	}
}
