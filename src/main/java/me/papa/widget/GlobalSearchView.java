/*
 * Plain LinearLayout with no behavior of its own. Besides the usual constructors, subclasses can
 * create it without a Context through the protected one.
 */
package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import me.papa.AppContext;

public class GlobalSearchView extends LinearLayout {
	/**
	 * This passes the application's Context to LinearLayout.
	 */
	protected GlobalSearchView() {
		super(AppContext.getContext());
	}

	public GlobalSearchView(Context context) {
		super(context);
	}

	public GlobalSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
