/*
 * Builds and fills a list row that shows a paged banner of daily items with indicator dots along
 * its bottom edge. createView assembles the frame in code and tags it with a holder for the pager
 * and the dot pointer. bindView needs a view made by createView: it reads that tag and attaches a
 * fresh pager adapter for the given list. The pager's page-change listener drives the pointer, so
 * the highlighted dot follows the visible page.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.adapter.CoPublishBannerPagerAdapter;
import me.papa.fragment.BasePageListFragment;
import me.papa.model.DailyBannerInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.AdNoGestureViewPager;
import me.papa.widget.PagerPointer;

public class CoPublishBannerRowAdapter extends BaseRowAdapter {

    private static class BannerViewHolder {

        public PagerPointer pointer;

        public AdNoGestureViewPager pager;

    }

    public static void bindView(final int position, final BasePageListFragment fragment,
                                View convertView, List<DailyBannerInfo> dailyBanners) {

        // An empty or absent banner list collapses the row with GONE, so it takes no space in the
        // list.
        if (CollectionUtils.isEmpty(dailyBanners)) {
            convertView.setVisibility(View.GONE);
            return;
        }

        convertView.setVisibility(View.VISIBLE);

        final BannerViewHolder holder = (BannerViewHolder) convertView.getTag();

        // Rebuilds the dots for the current count with the first one selected. With a single
        // banner the dots are hidden, since there is nothing to page between.
        holder.pointer.bindPoints(dailyBanners.size(), 0, R.drawable.white_point_selected,
                R.drawable.white_point_icon);
        holder.pointer.setVisibility(dailyBanners.size() > 1 ? View.VISIBLE : View.GONE);

        // A new adapter is built on every bind, so a recycled row never keeps the banners it
        // showed before.
        CoPublishBannerPagerAdapter dailyBannerPagerAdapter =
                new CoPublishBannerPagerAdapter(fragment, dailyBanners);
        holder.pager.setAdapter(dailyBannerPagerAdapter);
        holder.pager.setScrollDurationFactor(2);
        holder.pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            // Here position is the selected page index, not the row position of the enclosing
            // method.
            @Override
            public void onPageSelected(int position) {
                // CHANGE SELECTED POINT
                holder.pointer.selectIndex(position);
            }

        });

        fragment.bind(holder.pager);

    }

    public static View createView(final ViewGroup parent) {

        final Context context = parent.getContext();

        final BannerViewHolder holder = new BannerViewHolder();

        final RelativeLayout frame = new RelativeLayout(context);

        holder.pager = new AdNoGestureViewPager(context);
        // Android saves and restores view state only for views that have an id.
        holder.pager.setId(ViewUtils.generateViewId());

        holder.pointer = new PagerPointer(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        holder.pointer.setLayoutParams(params);
        holder.pointer.setGravity(Gravity.CENTER);
        holder.pointer.setPadding(0, 0, 0, ViewUtils.getDimenPx(R.dimen.normal_middle_margin));
        holder.pointer.cancelSpecialStyle();

        // Height keeps the ratio of the two integer resources over the screen width less a dimen.
        // For example, a 1080 px screen, a 40 px dimen and a 1:2 ratio give 1040 * 1 / 2 = 520 px.
        // Multiplying before dividing keeps integer precision.
        int bannerHeight = (PapaApplication.getScreenWidth()
                - ViewUtils.getDimenPx(R.dimen.co_publish_banner_width))
                * AppContext.getInteger(R.integer.co_publish_header_image_height)
                / AppContext.getInteger(R.integer.default_header_image_width);
        frame.addView(holder.pager, PapaApplication.getScreenWidth(), bannerHeight);
        // Added after the pager, so the pointer is drawn on top of it.
        frame.addView(holder.pointer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        final int indicatorMargin = ViewUtils.getDimenPx(R.dimen.normal_middle_margin);
        final RelativeLayout.LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // addView with a width and height replaces the pointer's layout params with default ones,
        // which drops the bottom alignment. The bottom rule is therefore applied again here, after
        // the view is attached.
        holder.pointer.setLayoutParams(layoutParams);
        holder.pointer.setGravity(Gravity.CENTER);
        holder.pointer.setPadding(0, 0, 0, indicatorMargin);
        holder.pager.setScrollDurationFactor(2);

        frame.setTag(holder);
        frame.requestLayout();

        return frame;
    }

}
