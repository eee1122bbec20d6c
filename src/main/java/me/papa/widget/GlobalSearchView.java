package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class GlobalSearchView extends LinearLayout {
	/**
	 * This passes a null Context to LinearLayout.
	 */
	protected GlobalSearchView() {
		super(null);
	}

	public GlobalSearchView(Context context) {
		super(context);
	}

	public GlobalSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
