package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that only shows content (weather and watermark templates over a photo): it takes no
 * touches, so they reach the views around it.
 */
public class UntouchableWebView extends WebView {

	public UntouchableWebView(Context context) {
		super(context);
	}

	public UntouchableWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
