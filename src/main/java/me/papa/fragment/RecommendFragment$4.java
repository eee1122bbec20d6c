package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import me.papa.model.FeedAdItemInfo;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.widget.AdViewPager;

/**
 * Ad pager click handler. The position indexes the same list used to build the pager pages.
 */
final class RecommendFragment$4 implements AdViewPager.OnPagerItemClickListener {
    final RecommendFragment fragment;
    final List adItemInfoList;

    RecommendFragment$4(final RecommendFragment fragment, final List adItemInfoList) {
        this.fragment = fragment;
        this.adItemInfoList = adItemInfoList;
    }

    @Override
    public final void onItemClick(final int position) {
        // Statistics are tracked on every click, even when no screen opens.
        GatherUtil.saveStatisticLog(((FeedAdItemInfo)this.adItemInfoList.get(position)).getStatistics());
        // A link takes precedence over everything else and opens the web view with sharing and
        // reload-on-resume enabled.
        if(!TextUtils.isEmpty(((FeedAdItemInfo)this.adItemInfoList.get(position)).getLink())) {
            final Bundle bundle2 = new Bundle();
            bundle2.putString("web_url", ((FeedAdItemInfo)this.adItemInfoList.get(position)).getLink());
            bundle2.putString("title", ((FeedAdItemInfo)this.adItemInfoList.get(position)).getTag());
            bundle2.putBoolean("show_share_button", Boolean.TRUE.booleanValue());
            bundle2.putBoolean("resume_reload", Boolean.TRUE.booleanValue());
            FragmentUtils.navigateToInNewActivity(this.fragment.getActivity(), new CommonWebViewFragment(), bundle2);
            return;
        }
        // With no link, a non-daily-spank item with a tag opens that topic.
        if(!TextUtils.isEmpty(((FeedAdItemInfo)this.adItemInfoList.get(position)).getTag()) && !((FeedAdItemInfo)this.adItemInfoList.get(position)).getIsDailySpank()) {
            final Bundle bundle3 = new Bundle();
            bundle3.putString("me.papa.activity.ARGUMENTS_KEY_TOPIC_TAG", ((FeedAdItemInfo)this.adItemInfoList.get(position)).getTag());
            FragmentUtils.navigateToInNewActivity(this.fragment.getActivity(), new TopicFragment(), bundle3);
            return;
        }
        // A daily-spank item opens its detail only if both the tag and the big image URL are
        // present. Otherwise the click only records statistics.
        if(((FeedAdItemInfo)this.adItemInfoList.get(position)).getIsDailySpank() && !TextUtils.isEmpty(((FeedAdItemInfo)this.adItemInfoList.get(position)).getTag()) && !TextUtils.isEmpty(((FeedAdItemInfo)this.adItemInfoList.get(position)).getBigImageUrl())) {
            final Bundle bundle = new Bundle();
            bundle.putString("big_image_url", ((FeedAdItemInfo)this.adItemInfoList.get(position)).getBigImageUrl());
            bundle.putString("tag", ((FeedAdItemInfo)this.adItemInfoList.get(position)).getTag());
            FragmentUtils.navigateToInNewActivity(this.fragment.getActivity(), new DailySpankDetailFragment(), bundle);
        }
    }
}
