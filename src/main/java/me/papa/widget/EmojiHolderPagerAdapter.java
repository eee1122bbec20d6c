package me.papa.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * The emoji pager's one adapter, showing the pages of whichever emoji keyboard is current.
 */
public class EmojiHolderPagerAdapter extends PagerAdapter {

	private EmojiPagerAdapter currentAdapter;

	public EmojiHolderPagerAdapter() {
	}

	public void setCurrentAdapter(EmojiPagerAdapter adapter) {
		this.currentAdapter = adapter;
	}

	/**
	 * Resizes the current keyboard's cells for a new pager height.
	 */
	public void updateItemHeight(int height) {
		if (currentAdapter != null) {
			currentAdapter.updateItemWidth(height);
		}
	}

	@Override
	public int getCount() {
		return currentAdapter == null ? 0 : currentAdapter.getCount();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return currentAdapter != null && currentAdapter.isViewFromObject(view, object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return currentAdapter.instantiateItem(container, position);
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Pages of another keyboard were already removed by the layout.
		if (object instanceof View && ((View) object).getParent() == container) {
			container.removeView((View) object);
		}
	}

	/**
	 * Pages are rebuilt after a switch of keyboard.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
