/*
 * Shows a channel as swipeable pages of DiscoveryFragment: one page per sub-channel with a tab
 * strip, or a single page for the channel itself when it has no sub-channels. newInstance puts the
 * channel and the starting page in the arguments. onCreate reads them and keeps the starting page
 * only when it is below the sub-channel count. onCreateView sets the adapter, builds the tabs when
 * needed and moves to that page. Page changes update tab selection and currentPosition, and
 * tapping the tab already selected sends a local "REFRESH_LIST" broadcast.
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

public class DiscoveryViewPagerHolderFragment extends BaseFragment {

    // ARGS
    public static final String ARGUMENTS_KEY_CURRENT_ITEM = "me.papa.fragment.DiscoveryViewPagerHolderFragment.CURRENT_ITEM";
    public static final String ARGUMENTS_KEY_EXTRA_CHANNEL = "me.papa.fragment.DiscoveryViewPagerHolderFragment.CHANNEL";

    private View[] tabViews;
    private TextView[] tabTitles;
    private List<SubChannelInfo> subChannels;
    private boolean hasSubChannels;
    private int currentPosition;
    /**
     * Null when the arguments carry no channel; the view is then returned with no adapter and no
     * tabs.
     */
    ChannelInfo channel;
    private FragmentPagerAdapter pagerAdapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabStrip;

    public static final DiscoveryViewPagerHolderFragment newInstance(ChannelInfo channelInfo, int currentItem) {
        DiscoveryViewPagerHolderFragment instance = new DiscoveryViewPagerHolderFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARGUMENTS_KEY_EXTRA_CHANNEL, channelInfo);
        bundle.putInt(ARGUMENTS_KEY_CURRENT_ITEM, currentItem);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // The title is read when the action bar asks for it. It is the channel detail name, or ""
        // when the channel or its detail is missing.
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                final String title;
                if (channel != null && channel.getChannelDetailInfo() != null) {
                    title = channel.getChannelDetailInfo().getName();
                } else {
                    title = "";
                }
                return title;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        int currentItem = 0;
        if (args != null) {
            channel = (ChannelInfo) args.getSerializable(ARGUMENTS_KEY_EXTRA_CHANNEL);
            currentItem = args.getInt(ARGUMENTS_KEY_CURRENT_ITEM);
        }
        if (channel != null) {
            // Init fields
            subChannels = channel.getSubChannels();
            hasSubChannels = !CollectionUtils.isEmpty(subChannels);
            // An out-of-range start item leaves currentPosition at 0. For example, currentItem 5
            // with 3 sub-channels opens the first page.
            if (hasSubChannels && currentItem < subChannels.size()) {
                currentPosition = currentItem;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discovery_holder_pager, container, false);
        pager = (ViewPager) view.findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.indicator);

        if (channel != null) {
            // The adapter is set before the tabs are bound to the pager and before setCurrentItem
            // chooses the page.
            pager.setAdapter(getPagerAdapter());
            if (hasSubChannels) {
                tabStrip.setVisibility(View.VISIBLE);
                setupTabs(inflater);
            } else {
                tabStrip.setVisibility(View.GONE);
            }
            // currentPosition is kept up to date by onPageSelected, so a recreated view returns to
            // the last page shown.
            pager.setCurrentItem(currentPosition);
        }

        return view;
    }

    private void updateTabSelection(int position) {
        // Loops over the size of subChannels, so tabTitles must already have been built by
        // setupTabs from the same list.
        for (int i = 0, count = subChannels.size(); i < count; i++) {
            TextView text = tabTitles[i];
            if (i == position) {
                text.setSelected(true);
            } else {
                text.setSelected(false);
            }
        }
    }

    private void setupTabs(final LayoutInflater inflater) {
        int count = subChannels.size();
        tabViews = new View[count];
        tabTitles = new TextView[count];

        for (int i = 0; i < count; i++) {
            SubChannelInfo subChannelInfo = subChannels.get(i);
            // Inflated with no parent; the strip gets these views through bindViewPager.
            View tabView = inflater.inflate(R.layout.layout_tab_indicator, null);
            TextView textView = (TextView) tabView.findViewById(R.id.text);

            textView.setText(subChannelInfo.getName());

            tabViews[i] = tabView;
            tabTitles[i] = textView;
        }

        tabStrip.bindViewPager(pager, tabViews);

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                updateTabSelection(position);
                currentPosition = position;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        tabStrip.setOnCurrentTabClickListener(new OnCurrentTabClickListener() {

            @Override
            public void onCurrentTabClick(int position) {
                // Sent through LocalBroadcastManager, so only receivers registered inside this app
                // get it; what refreshes depends on those receivers.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(
                        new Intent("REFRESH_LIST"));
            }

        });

        // Marks the starting tab as selected before any page change has happened.
        updateTabSelection(currentPosition);
    }

    private FragmentPagerAdapter getPagerAdapter() {
        // Built once and kept, so a recreated view reuses the same adapter over the child fragment
        // manager.
        if (pagerAdapter == null) {
            pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {

                private List<SubChannelInfo> subChannels = channel.getSubChannels();

                @Override
                public int getCount() {
                    // Without sub-channels there is a single page.
                    return hasSubChannels ? channel.getSubChannels().size() : 1;
                }

                @Override
                public Fragment getItem(int position) {
                    // Without sub-channels, the single page gets the channel detail id and false;
                    // otherwise each page gets its sub-channel's id and true.
                    return !hasSubChannels ? DiscoveryFragment.newInstance(channel.getChannelDetailInfo().getId(),
                            false) : DiscoveryFragment.newInstance(subChannels.get(position).getId(), true);
                }
            };
        }
        return pagerAdapter;
    }
}
