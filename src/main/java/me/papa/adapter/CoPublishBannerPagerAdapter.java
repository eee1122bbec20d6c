/*
 * Builds the pages of a banner pager used for co-publishing. Each page is inflated, added to the
 * container and given click handlers. Real banners load an image and open their target page on
 * tap, logging statistics along the way, while fake banners get a fixed-size page with no image or
 * tap action. Every page also has a publish button gated by login and a code button that opens
 * CoPublishCodeFragment in a new activity. The two click timestamps are fields, so throttling is
 * shared across all pages.
 */
package me.papa.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.CoPublishActivity;
import me.papa.activity.LoginRegisterActivity;
import me.papa.copublish.fragment.CoPublishCodeFragment;
import me.papa.fragment.BaseFragment;
import me.papa.model.DailyBannerInfo;
import me.papa.model.GotoPageInfo;
import me.papa.model.ThirdStats;
import me.papa.service.AuthHelper;
import me.papa.service.ThirdStatsServer;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.GotoPageUtil;
import me.papa.utils.ViewUtils;
import me.papa.widget.PaPerLoadImageView;

public class CoPublishBannerPagerAdapter extends BannerPagerAdapter {
	private BaseFragment fragment;
	private long lastItemClickTime;
	private long lastPublishClickTime;

	public CoPublishBannerPagerAdapter() {

	}

	public CoPublishBannerPagerAdapter(BaseFragment fragment, List<DailyBannerInfo> banners) {
		this.fragment = fragment;
		this.banners = banners;
		lastItemClickTime = 0;
		lastPublishClickTime = 0;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view = View.inflate(container.getContext(), R.layout.layout_co_publish_banner_page, null);
		PaPerLoadImageView imageView = (PaPerLoadImageView) view.findViewById(R.id.image);
		// Screen width minus the banner width dimension is requested as both the width and the
		// height of the image. For example, 1080 - 80 gives a 1000 by 1000 image URL.
		int multiplier = PapaApplication.getScreenWidth() - ViewUtils.getDimenPx(R.dimen.co_publish_banner_width);
		if (banners.get(position).isFake()) {
			// A fake banner is sized to the full screen width and the default header height, and
			// it gets no image or click listener.
			container.addView(view, PapaApplication.getScreenWidth(), AppContext.getInteger(R.integer.default_header_image_height));
		} else {
			container.addView(view);
			imageView.setUrl(banners.get(position).getimageUrl(multiplier, multiplier));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					long now = System.currentTimeMillis();
					// Taps that come within 1000 ms of the last accepted tap on any page are
					// ignored, and the timestamp moves only when a tap goes through.
					if (now - lastItemClickTime > 1000 && !CollectionUtils.isEmpty(banners)) {
						lastItemClickTime = now;
					} else {
						return;
					}

					GotoPageInfo gotoPageInfo = banners.get(position).getGotoPage();
					// Statistics are logged for every accepted tap, even when the banner has no
					// target page.
					GatherUtil.saveStatisticLog(banners.get(position).getStatistics());
					if (gotoPageInfo != null) {
						GotoPageUtil.gotoPage(fragment, fragment.getActivity(), GotoPageUtil.createPushInfo(gotoPageInfo, null));
						FragmentUtils.activityAnimate(fragment.getActivity(), null);
						
						// The third-party stats URL is reported only after navigating, so a banner
						// with no target page sends nothing.
						ThirdStats thirdStats = banners.get(position).getThirdStats();
						if(thirdStats!=null){
							ThirdStatsServer.start(thirdStats.getStatsUrl());
						}
					}
				}
			});
		}
		view.findViewById(R.id.co_publish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A user who is not logged in is sent to login instead, and the 1000 ms throttle
				// applies only to logged-in taps.
				if (AuthHelper.getInstance().isLogined()) {
					long now = System.currentTimeMillis();
					if (now - lastPublishClickTime > 1000) {
						lastPublishClickTime = now;
					} else {
						return;
					}

					Intent intent = new Intent();
					CoPublishActivity.show(fragment.getActivity(), intent);
				} else {
					if (fragment != null && fragment.getActivity() != null) {
						LoginRegisterActivity.showUp(fragment.getActivity());
					}
				}
			}
		});
		
		view.findViewById(R.id.co_publish_code).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This button has no throttle and no login check.
				FragmentUtils.navigateToInNewActivity(fragment.getActivity(), new CoPublishCodeFragment(), null);
			}
		});
		// The inflated page view is the object the pager keeps for this position.
		return view;
	}
}
