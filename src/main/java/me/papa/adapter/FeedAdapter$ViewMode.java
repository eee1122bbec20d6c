package me.papa.adapter;

/**
 * 动态列表的显示模式
 */
public enum FeedAdapter$ViewMode {

	/**
	 * 标准模式
	 */
	FEED_NORMAL,

	/**
	 * 窄屏模式
	 */
	FEED_NARROW,
	
	/**
     * Grid模式
     */
	GRID
}
