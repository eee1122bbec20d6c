package me.papa.widget;

import android.support.v4.view.PagerAdapter;

/**
 * Pages of one emoji keyboard (small or big emojis) whose cells can be resized.
 */
public abstract class EmojiPagerAdapter extends PagerAdapter {

	/**
	 * The pager height the pages were built for.
	 */
	public abstract int getUpdateItemHeight();

	/**
	 * Applies a new height to the pages' cells.
	 */
	public abstract void updateItemWidth(int height);
}
