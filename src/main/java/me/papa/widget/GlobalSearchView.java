package me.papa.widget;

import android.widget.LinearLayout;

public class GlobalSearchView extends LinearLayout {
	/**
	 * This passes a null Context to LinearLayout.
	 */
	protected GlobalSearchView() {
		super(null);
	}

}
