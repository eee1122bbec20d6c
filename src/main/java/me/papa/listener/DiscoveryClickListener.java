/*
 * Callback for clicks on a discovery entry or on a daily banner ad.
 */
package me.papa.listener;

import me.papa.model.DailyBannerInfo;
import me.papa.model.DiscoveryOldInfo;

public interface DiscoveryClickListener {
	public void onDiscoveryClick(DiscoveryOldInfo discoveryOldInfo);

	public void onAdClick(DailyBannerInfo bannerInfo);
}
