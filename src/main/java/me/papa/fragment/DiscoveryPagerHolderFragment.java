/*
 * Shows a discovery channel as a ViewPager of DiscoveryFragment pages: one page per sub-channel,
 * or a single page for the channel itself when it has none. newInstance packs the channel and a
 * starting index into the arguments, onCreate reads them back and keeps the index only if it is in
 * range, and onCreateView attaches the lazily built adapter, builds the tabs when sub-channels
 * exist, and moves the pager to currentItem. Page changes keep the highlighted tab and currentItem
 * in step, and the strip's current-tab click callback sends a local "REFRESH_LIST" broadcast.
 */
package me.papa.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.listener.OnCurrentTabClickListener;
import me.papa.model.ChannelInfo;
import me.papa.model.SubChannelInfo;
import me.papa.utils.CollectionUtils;
import me.papa.widget.PagerSlidingTabStrip;

public class DiscoveryPagerHolderFragment extends BaseFragment {

    public static final String ARGUMENTS_KEY_EXTRA_CHANNEL = "me.papa.fragment.DiscoveryViewPagerHolderFragment.CHANNEL";

    public static final String ARGUMENTS_KEY_CURRENT_ITEM = "me.papa.fragment.DiscoveryViewPagerHolderFragment.CURRENT_ITEM";

    ChannelInfo channelInfo;

    private List<SubChannelInfo> subChannels;

    /**
     * True only when the sub-channel list is non-null and non-empty; it decides between one page
     * and per-sub-channel pages, and whether the tab strip is shown.
     */
    private boolean hasSubChannels;

    /**
     * current selected item
     */
    private int currentItem;

    /**
     * view pager
     */
    private ViewPager viewPager;

    /**
     * tab strip
     */
    private PagerSlidingTabStrip tabStrip;

    /**
     * tab views
     */
    private View[] tabViews;
    private TextView[] tabTitles;
    private FragmentPagerAdapter pagerAdapter;

    /**
     * select tab
     * 
     * @param selectedIndex
     *            selected index
     */
    private void selectTab(int selectedIndex) {
        // Loops over subChannels.size() and indexes tabTitles, so it needs buildTabs to have run
        // for the same list. Exactly one title is marked selected, and an index outside the range
        // leaves none selected.
        final int tabCount = subChannels.size();
        for (int i = 0; i < tabCount; i++) {
            TextView tabTitle = tabTitles[i];
            if (i == selectedIndex) {
                tabTitle.setSelected(true);
            } else {
                tabTitle.setSelected(false);
            }
        }
    }

    /**
     * build tabs
     * 
     * @param inflater
     *            layout inflater
     */
    private void buildTabs(LayoutInflater inflater) {
        final int tabCount = subChannels.size();
        // The arrays are sized from the sub-channel list, so tab i matches pager page i and the
        // adapter's sub-channel i.
        tabViews = new View[tabCount];
        tabTitles = new TextView[tabCount];
        for (int i = 0; i < tabCount; i++) {
            SubChannelInfo subChannel = subChannels.get(i);
            final View tabView = inflater.inflate(R.layout.layout_tab_indicator, null);
            final TextView tabTitle = (TextView) tabView.findViewById(R.id.text);
            tabTitle.setText(subChannel.getName());
            tabViews[i] = tabView;
            tabTitles[i] = tabTitle;
        }

        tabStrip.bindViewPager(viewPager, tabViews);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeping currentItem updated means a later view rebuild reopens this page and
                // highlights its tab.
                selectTab(position);
                currentItem = position;
            }
        });
        tabStrip.setOnCurrentTabClickListener(new OnCurrentTabClickListener() {

            @Override
            public void onCurrentTabClick(int position) {
                // The intent carries no position or channel id; whatever is registered for this
                // action decides what to refresh.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("REFRESH_LIST"));
            }
        });
        // Highlights the starting tab from the index set in onCreate.
        selectTab(currentItem);
    }

    private FragmentPagerAdapter getPagerAdapter() {
        // Built once per fragment instance and reused when the view is recreated.
        if (pagerAdapter == null) {
            pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

                private List<SubChannelInfo> subChannelList = channelInfo.getSubChannels();

                @Override
                public int getCount() {
                    // With no sub-channels there is one page for the channel's own id, flagged
                    // false. Otherwise each sub-channel gets a page flagged true. For example,
                    // three sub-channels give a count of 3, and page 2 gets the third
                    // sub-channel's id.
                    return !hasSubChannels ? 1 : channelInfo.getSubChannels().size();
                }

                @Override
                public Fragment getItem(int position) {
                    return !hasSubChannels ? DiscoveryFragment.newInstance(channelInfo.getChannelDetailInfo().getId(), false) : DiscoveryFragment
                            .newInstance(subChannelList.get(position).getId(), true);
                }
            };
        }
        return pagerAdapter;
    }

    /**
     * The channel is stored as a Serializable, so ChannelInfo must be serializable for the
     * arguments to hold it.
     */
    public static final DiscoveryPagerHolderFragment newInstance(ChannelInfo channelInfo, int currentIndex) {
        final DiscoveryPagerHolderFragment f = new DiscoveryPagerHolderFragment();

        final Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENTS_KEY_EXTRA_CHANNEL, channelInfo);
        bundle.putInt(ARGUMENTS_KEY_CURRENT_ITEM, currentIndex);
        f.setArguments(bundle);

        return f;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {

            @Override
            public String getTitle() {
                // Falls back to an empty title when the channel or its detail info is missing.
                return channelInfo != null && channelInfo.getChannelDetailInfo() != null ? channelInfo.getChannelDetailInfo().getName() : "";
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int currentIndex = 0;
        Bundle bundle = getArguments();
        if (bundle != null) {
            channelInfo = (ChannelInfo) bundle.getSerializable(ARGUMENTS_KEY_EXTRA_CHANNEL);
            currentIndex = bundle.getInt(ARGUMENTS_KEY_CURRENT_ITEM);
        }
        if (channelInfo != null) {
            subChannels = channelInfo.getSubChannels();
            hasSubChannels = !CollectionUtils.isEmpty(subChannels);
            // The requested index is kept only when it falls inside the sub-channel list. For
            // example, index 5 with 3 sub-channels leaves currentItem at 0, and a channel without
            // sub-channels always starts at 0.
            if (hasSubChannels && currentIndex < subChannels.size()) {
                currentItem = currentIndex;
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery_holder_pager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);
        // Without a channel, the layout is returned with no adapter and no tabs.
        if (channelInfo != null) {
            viewPager.setAdapter(getPagerAdapter());
            if (hasSubChannels) {
                tabStrip.setVisibility(View.VISIBLE);
                buildTabs(inflater);
            } else {
                tabStrip.setVisibility(View.GONE);
            }
            // Runs after the tabs are built, so it uses the same in-range index that selectTab has
            // already highlighted.
            viewPager.setCurrentItem(currentItem);
        }
        return view;
    }

}
