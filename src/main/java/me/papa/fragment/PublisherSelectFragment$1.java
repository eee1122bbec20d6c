package me.papa.fragment;

import android.support.v4.view.ViewPager;

final class PublisherSelectFragment$1 implements
		ViewPager.OnPageChangeListener {
	final PublisherSelectFragment fragment;

	PublisherSelectFragment$1(PublisherSelectFragment paramPublisherSelectFragment) {
		this.fragment = paramPublisherSelectFragment;
	}

	@Override
	public void onPageScrollStateChanged(int paramInt) {
	}

	@Override
	public void onPageScrolled(int paramInt1, float paramFloat, int paramInt2) {
	}

	/**
	 * Colors the selected tab black and all others gray. currentTab is stored once the loop passes
	 * the last tab.
	 */
	@Override
	public void onPageSelected(int paramInt) {
		for (int i = 0;; i++) {
			if (i >= this.fragment.tabTextViews.length) {
				this.fragment.currentTab = paramInt;
				return;
			}
			if (paramInt == i)
				this.fragment.tabTextViews[i].setTextColor(-16777216);
			else
				this.fragment.tabTextViews[i].setTextColor(-7829368);
		}
	}
}
