/*
 * Lets an implementer supply a DailyBannerPagerAdapter together with a cache name and two integer
 * ids, a loader id and a request id.
 */
package me.papa.listener;

import me.papa.adapter.DailyBannerPagerAdapter;

public interface DailyBannerListener {
    DailyBannerPagerAdapter getDailyBannerPagerAdapter();

    String getDailyBannerCacheName();

    int getDailyBannerLoaderId();

    int getDailyBannerRequestId();

}
