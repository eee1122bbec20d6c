/*
 * Pages banner images. Each page is a new PaPerLoadImageView that fills the container and loads
 * the banner's image url. instantiateItem returns that view as the page key, which is why
 * isViewFromObject compares identity and destroyItem removes the view directly. No state is saved,
 * and setViews only swaps the list reference without calling notifyDataSetChanged.
 */
package me.papa.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.papa.model.DailyBannerInfo;
import me.papa.widget.PaPerLoadImageView;

public class BannerPagerAdapter extends PagerAdapter {

	protected List<DailyBannerInfo> banners = new ArrayList<DailyBannerInfo>();

	public BannerPagerAdapter() {
	}

	public BannerPagerAdapter(List<DailyBannerInfo> views) {
		banners = views;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void finishUpdate(View container) {
	}

	@Override
	public int getCount() {
		// A null banner list counts as zero pages.
		return banners != null ? banners.size() : 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		PaPerLoadImageView iv = new PaPerLoadImageView(container.getContext());
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		iv.setUrl(banners.get(position).getImageUrl());
		container.addView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return iv;
	}

	@Override
	public boolean isViewFromObject(View container, Object object) {
		return container == object;
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}

	@Override
	public Parcelable saveState() {
		// Nothing is saved, so restoreState has nothing to apply.
		return null;
	}

	@Override
	public void startUpdate(View container) {
	}

	public void setViews(List<DailyBannerInfo> views) {
		this.banners = views;
	}
}
