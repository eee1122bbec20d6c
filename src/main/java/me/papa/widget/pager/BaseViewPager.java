/*
 * Adds no behavior of its own; both constructors only pass their arguments on to ViewPager.
 */
package me.papa.widget.pager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager base of the app's pagers.
 */
public class BaseViewPager extends ViewPager {

	public BaseViewPager(Context context) {
		super(context);
	}

	public BaseViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
