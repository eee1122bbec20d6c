package me.papa.listener;

import android.widget.AbsListView;

/**
 * 向外暴露的滑动回调
 * 
 */
public interface InternalScrollListener {

	/**
	 * 滑动中。滑动即滚动
	 * 
	 * @param view
	 * @param first
	 * @param visible
	 * @param total
	 */
	public void onScroll(AbsListView view, int first, int visible, int total);

	/**
	 * 快速滑动。
	 */
	public void onFling();

	/**
	 * 滑动结束。
	 */
	public void onIdle();

	/**
	 * 滑动开始前调用。
	 * 
	 * @param state
	 */
	public void beforeScroll(int state);

}
