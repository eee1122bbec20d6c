package me.papa.widget.pager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.AttributeSet;

/**
 * Pager that wraps around: moving past the last page goes to the first one and moving before the
 * first goes to the last, so auto-paging with setCurrentItem(getCurrentItem() + 1) cycles.
 */
public class LoopViewPager extends BaseViewPager {

	public LoopViewPager(Context context) {
		super(context);
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentItem(int item) {
		PagerAdapter adapter = getAdapter();
		int count = adapter == null ? 0 : adapter.getCount();
		if (count > 0 && (item >= count || item < 0)) {
			// The jump back to the other end is not animated across all pages in between.
			super.setCurrentItem((item % count + count) % count, false);
		} else {
			super.setCurrentItem(item);
		}
	}
}
