/*
 * Callback that hands over either an AdViewPager or a LoopViewPager for binding.
 */
package me.papa.listener;

import me.papa.widget.AdViewPager;
import me.papa.widget.pager.LoopViewPager;

public interface BindViewPagerListener {
	public void bind(AdViewPager adViewPager);
	public void bind(LoopViewPager loopViewPager);
}
