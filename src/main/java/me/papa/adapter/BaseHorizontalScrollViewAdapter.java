/*
 * Each row is a horizontal scroll view with a left layout as wide as the screen and a right layout
 * revealed by sliding. At most one row is tracked as open, through openedScrollView and
 * openPosition. Opening another row resets the previous one, and binding reopens a row whose
 * position matches. Subclasses build content in createScrollView once per created view and fill it
 * in bindScrollView on every bind.
 */
package me.papa.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.widget.ListViewHorizontalScrollView;

/**
 * ListView带悬浮View  Adapter
 */
public abstract class BaseHorizontalScrollViewAdapter<T> extends
		AbstractAdapter<T> {

	private ListViewHorizontalScrollView openedScrollView;// 已经打开的ScrollView

	private int openPosition = -1;// 已经打开的View位置

	/**
	 * 0 until the first view is created, then set to the screen width.
	 */
	private int itemWidth;


	private class ScrollViewHolder {
		private ViewGroup leftLayout;
		private ViewGroup rightLayout;
		private ListViewHorizontalScrollView scrollView;
	}

	/**
	 * The holder is stored as the view's tag, and bindItem reads it back. position is the one that
	 * triggered creation; a recycled view is not passed to createScrollView again.
	 */
	protected View createItemView(ViewGroup parent,final int position) {
		View convertView = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.slide_listview_item, null);

		final ScrollViewHolder scrollViewHolder = new ScrollViewHolder();
		scrollViewHolder.leftLayout = (ViewGroup) convertView
				.findViewById(R.id.slide_list_left_layout);

		scrollViewHolder.rightLayout = (ViewGroup) convertView
				.findViewById(R.id.slide_list_right_layout);
		scrollViewHolder.scrollView = (ListViewHorizontalScrollView) convertView
				.findViewById(R.id.slide_list);

		// The left layout gets the full screen width.
		if (itemWidth < 1) {
			itemWidth = PapaApplication.getScreenWidth();
		}
		scrollViewHolder.leftLayout.getLayoutParams().width = itemWidth;

		createScrollView(position,convertView, scrollViewHolder.leftLayout,
				scrollViewHolder.rightLayout);

		convertView.setTag(scrollViewHolder);
		return convertView;

	}

	/**
	 * 增加listview条目
	 * 
	 */
	@Override
	public abstract void addItem(T t);

	@Override
	public abstract void addItem(List<T> list);

	/**
	 * 创建具体条目布局
	 * 
	 * @param convertView
	 * @param leftLayout
	 * @param rightLayout
	 */
	public abstract void createScrollView(final int position,View convertView,
			ViewGroup leftLayout, ViewGroup rightLayout);

	/**
	 * 绑定具体布局内容
	 * 
	 * @param convertView
	 * @param info
	 * @param leftLayout
	 * @param rightLayout
	 * @param position
	 */
	public abstract void bindScrollView(int position, T info,
			View convertView, ViewGroup leftLayout, ViewGroup rightLayout);

	@Override
	public abstract void clearItem();

	@Override
	public abstract T getItem(int position);

	/**
	 * 控制单项是否可以滑动
	 * 
	 * @param view
	 * @param item
	 * @return
	 */
	public boolean isCanScroll(ListViewHorizontalScrollView view, T item) {
		return true;
	}

	@Override
	public View getView(int position, View convertView,
			ViewGroup parent) {

		if (convertView == null) {
			convertView = createItemView(parent,position);
		}

		bindItem(convertView, getItem(position), position);

		return convertView;
	}

	/**
	 * 绑定item内容
	 * 
	 * @param convertView
	 * @param item
	 * @param position
	 */
	protected void bindItem(View convertView, final T item,
			final int position) {

		final ScrollViewHolder scrollViewHolder = (ScrollViewHolder) convertView
				.getTag();

		bindScrollView(position, item, convertView,
				scrollViewHolder.leftLayout, scrollViewHolder.rightLayout);

		// The listener is replaced on every bind so that the captured position matches the row
		// this recycled view now shows.
		scrollViewHolder.scrollView
				.setOnSlideListener(new ListViewHorizontalScrollView.OnSlideListener() {

					@Override
					public void onOpen() {
						// The UID check keeps a row from resetting itself when it reports open
						// again.
						if (openedScrollView != null
								&& openedScrollView.getUID() != scrollViewHolder.scrollView
										.getUID()) {
							openedScrollView.reset(true);
						}
						openedScrollView = scrollViewHolder.scrollView;
						openPosition = position;
					}

					@Override
					public void onClose() {
						// Only the tracked row clears the state, so a stale row closing does not
						// drop another row's open state.
						if (openPosition == position) {
							openedScrollView = null;
							openPosition = -1;
						}
					}

					@Override
					public void onOutSideMove() {

						resume();
					}

				});

		// Reopens the tracked row when its position is rebound, passing false; every other reused
		// view is reset with false so it does not show as open.
		if (position == openPosition) {
			scrollViewHolder.scrollView.open(false);
			openedScrollView = scrollViewHolder.scrollView;
		} else {
			scrollViewHolder.scrollView.reset(false);
		}

		// The return value is not used here; a subclass can act on the view inside its override.
		isCanScroll(scrollViewHolder.scrollView, item);

	};

	public boolean isOpen() {
		return openedScrollView != null;
	}

	public void reset() {
		openedScrollView = null;
		openPosition = -1;
	}

	/**
	 * 关闭打开项
	 */
	public void resume() {
		// Resets the open row with true, then clears the tracking.
		if (openedScrollView != null) {
			openedScrollView.reset(true);
			reset();
		}
	}

	/**
	 * The redraw makes bindItem open the row at this position.
	 */
	void setOpenPosition(int position) {
		openPosition = position;
		notifyDataSetChanged();
	}
}
