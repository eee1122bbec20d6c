package me.papa.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

import me.papa.fragment.SpannerImageFragment;
import me.papa.model.DailyBannerInfo;
import me.papa.utils.CollectionUtils;

/**
 * 每日推荐广告页Adapter
 */
public class DailyBannerPagerAdapter extends FragmentPagerAdapter {

	private List banners;

	private int generation;

	public DailyBannerPagerAdapter(FragmentManager fm, List banners) {
		super(fm);
		this.banners = banners;
	}

	/**
	 * The pager starts from a huge count so it can keep scrolling in either direction. With no
	 * banners there are no pages.
	 */
	@Override
	public int getCount() {
		// 设为 Integer 的最大值，以实现循环滚动的效果
		return CollectionUtils.isEmpty(banners) ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Fragment getItem(int position) {

		// Wraps the position onto a real banner. With 3 banners, position 7 shows banner 1. The
		// banner list is never empty here, because getCount gives no pages for an empty list.
		position = position % banners.size();

		Bundle b = new Bundle();
		b.putString("me.papa.SpannerImageFragment.url",
				((DailyBannerInfo) banners.get(position)).getImageUrl());

		return SpannerImageFragment.newInstance(b);
	}

	@Override
	public long getItemId(int position) {
		return ((long) generation << 32) | position;
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	public void setDailyBannerList(List banners) {
		this.banners = banners;
		generation++;
	}
}
