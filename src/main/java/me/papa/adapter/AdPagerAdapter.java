/*
 * Shows a fixed set of prebuilt ad page views in a ViewPager. Each view is paired with the ad
 * entry at the same position. setData supplies the views, the ad list and an optional response of
 * daily spank entries. When a page is instantiated, its ad is matched by tag against those entries
 * and its image view is given the ad's URL. The page view itself is the page key, so the same view
 * objects are added and removed as pages come and go.
 */
package me.papa.adapter;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.papa.R;
import me.papa.model.DailySpankInfo;
import me.papa.model.FeedAdItemInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.widget.PaPerLoadImageView;

/**
 * 响应广告页
 */
public class AdPagerAdapter extends PagerAdapter {

    /**
     * Prebuilt page views indexed by page position. getCount is this list's size, so adItems needs
     * an entry at every position it covers.
     */
    private List views = new ArrayList();
    private List adItems;
    private LooseListResponse listResponse;
    private Activity activity;

    public AdPagerAdapter(){
    }

    /**
     * 初始化数据
     */
    public final void setData(FragmentActivity fa, List views, List adItems, LooseListResponse listResponse){
        // Only the references are replaced; nothing here calls notifyDataSetChanged.
        this.views = views;
        this.adItems = adItems;
        this.listResponse = listResponse;
        activity = fa;

    }

    @Override
    public void destroyItem(View view, int position, Object object) {
        ((ViewPager) view).removeView((View) views.get(position));
    }

    /**
     * Removes the same view object that instantiateItem added, so that view can be added again
     * when the page returns.
     */
    @Override
    public void destroyItem(ViewGroup group, int position, Object object) {
        ((ViewPager) group).removeView((View) views.get(position));

    }

    @Override
    public void finishUpdate(View view) {

    }

    @Override
    public int getCount() {
        return views!=null?views.size():0;
    }

    @Override
    public Object instantiateItem(View view, int position) {
        String tag = ((FeedAdItemInfo) adItems.get(position)).getTag();

        if(listResponse!=null&&!CollectionUtils.isEmpty(listResponse.getList())){
            for(Iterator iterator = listResponse.getList().iterator(); iterator.hasNext();){
                DailySpankInfo spank = (DailySpankInfo) iterator.next();
                // Stops at the first entry with an equal tag. When several entries share a tag,
                // the first one's big image URL is copied onto the ad, which is changed in place.
                if(StringUtils.equals(tag, spank.getTag())){
                    ((FeedAdItemInfo) adItems.get(position)).setIsDailySpank(true);
                    ((FeedAdItemInfo) adItems.get(position)).setBigImageUrl(spank.getBigImageUrl());
                    break;
                }
            }
        }


        ((PaPerLoadImageView)((View)views.get(position)).findViewById(R.id.ad_image_view)).setUrl(((FeedAdItemInfo) adItems.get(position)).getUrl());
        ((ViewPager) view).addView((View) views.get(position), 0);
        // Returning the view as the key lets isViewFromObject match pages by identity.
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(View view) {

    }

}
