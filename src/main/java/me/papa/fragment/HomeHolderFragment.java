/*
 * Builds the home screen: three swipeable pages (discovery, channel, timeline) in a ViewPager,
 * driven by a sliding tab strip. Tab titles come from server-provided constants loaded in
 * onCreate, with local strings as the fallback. Selecting a page recolours the titles, calls
 * registerAudioListener(true) on the visible child fragment and saves the position in Preferences,
 * and initTabs restores that position. Tapping the current tab sends "REFRESH_LIST". While the
 * fragment is resumed, its own receiver may first jump to the timeline and then relays an
 * ACTION_REFRESH_LIST broadcast. The inner adapter stores references to the child fragments so the
 * page callbacks can reach them.
 */
package me.papa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.analytics.AnalyticsManager;
import me.papa.home.fragment.HomeChannelFragment;
import me.papa.home.fragment.HomeDiscoveryFragment;
import me.papa.home.fragment.TimelineFragment;
import me.papa.listener.OnCurrentTabClickListener;
import me.papa.listener.OnOtherTabClickListener;
import me.papa.model.ApiConstants;
import me.papa.utils.ViewUtils;
import me.papa.widget.PagerSlidingTabStrip;
import me.papa.widget.pager.BaseViewPager;

public class HomeHolderFragment extends BaseFragment {
    /**
     * Broadcast relayed by tabReceiver; its ARGUMENT_KEY_EXTRA_REFRESH_DELAY extra is true only
     * when the holder has just switched to the timeline because of unread messages.
     */
    public static final String ACTION_REFRESH_LIST = "me.papa.fragment.HomeHolderFragment.HOME_HOLDER_REFRESH_LIST";
    public static final String ARGUMENT_KEY_EXTRA_REFRESH_DELAY = "me.papa.fragment.HomeHolderFragment.ARGUMENT_KEY_EXTRA_REFRESH_DELAY";
    /**
     * Optional argument naming a page; when it is present, onActivityCreated scrolls there after
     * 500 ms. The whole arguments bundle is also handed to every child fragment.
     */
    public static final String ARGUMENT_KEY_EXTRA_PAGER_POSITION = "me.papa.fragment.HomeHolderFragment.ARGUMENT_KEY_EXTRA_PAGER_POSITION";

    private BaseViewPager pager;
    private View[] tabViews;
    private TextView[] tabTitles;
    private View actionBarFake;
    private HomePagerAdapter pagerAdapter;
    private PagerSlidingTabStrip tabStrip;
    /**
     * Assigned in both getItem and instantiateItem, so after a restore they point at the fragments
     * the FragmentManager reused; each stays null until its page is created.
     */
    private HomeDiscoveryFragment discoveryFragment;
    private HomeChannelFragment channelFragment;
    private TimelineFragment timelineFragment;
    /**
     * Selected page index, 0 to 2. It starts at 0, is replaced by the saved position in initTabs
     * and is updated in onPageSelected.
     */
    private int currentTab;
    /**
     * Loaded in onCreate, which runs before onCreateView, so initTabs can read the home tab titles
     * from it.
     */
    private ApiConstants apiConstants;

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = mInflater.inflate(getLayoutResource(), null);
        actionBarFake = rootView.findViewById(R.id.actionbar_fake);
        pager = (BaseViewPager) rootView.findViewById(R.id.pager);
        // getPagerAdapter creates the adapter lazily, so a recreated view reuses the same adapter
        // instance.
        pager.setAdapter(getPagerAdapter());
        // Keeps one page on each side alive; from the middle tab, both other pages stay
        // instantiated.
        pager.setOffscreenPageLimit(1);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.indicator);
        initTabs(mInflater);
        return rootView;
    }

    /**
     * Creates the three tab views from one layout, titles them, binds them to the pager, installs
     * the click and page listeners, restores the saved page and applies the title colours.
     */
    private void initTabs(final LayoutInflater mInflater) {
        tabStrip.setLinePadding(ViewUtils.getDimenPx(R.dimen.normal_extreme_margin));
        tabViews = new View[3];
        tabTitles = new TextView[3];

        View tab0View = mInflater.inflate(R.layout.layout_home_tab, null);
        View tab1View = mInflater.inflate(R.layout.layout_home_tab, null);
        View tab2View = mInflater.inflate(R.layout.layout_home_tab, null);
        // home_tab is expected to hold three comma-separated titles, for example "A,B,C". A null
        // or empty string, or any other count (e.g. "A,B," splits to 2), keeps all local defaults.
        // An empty entry such as "A,,C" keeps only that tab's default.
        String tabString = apiConstants.getHome_tab();
        String[] tabs = null;
        if (!TextUtils.isEmpty(tabString)) {
            tabs = tabString.split(",");
        }
        String tab0 = AppContext.getString(R.string.slim);
        String tab1 = AppContext.getString(R.string.channel);
        String tab2 = AppContext.getString(R.string.feed);
        if (tabs != null && tabs.length == 3) {
            if (!TextUtils.isEmpty(tabs[0])) {
                tab0 = tabs[0];
            }
            if (!TextUtils.isEmpty(tabs[1])) {
                tab1 = tabs[1];
            }
            if (!TextUtils.isEmpty(tabs[2])) {
                tab2 = tabs[2];
            }
        }

        TextView textView0 = (TextView) tab0View.findViewById(R.id.tag_name);
        textView0.setText(tab0);
        TextView textView1 = (TextView) tab1View.findViewById(R.id.tag_name);
        textView1.setText(tab1);
        TextView textView2 = (TextView) tab2View.findViewById(R.id.tag_name);
        textView2.setText(tab2);

        tabViews[0] = tab0View;
        tabViews[1] = tab1View;
        tabViews[2] = tab2View;
        tabTitles[0] = textView0;
        tabTitles[1] = textView1;
        tabTitles[2] = textView2;

        // The strip receives the views in page order, so index i of tabViews and tabTitles must
        // match adapter position i.
        tabStrip.bindViewPager(pager, tabViews);
        tabStrip.setOnCurrentTabClickListener(new OnCurrentTabClickListener() {

            @Override
            public void onCurrentTabClick(int position) {
                logTabClick(position);
                // Tapping the tab that is already selected sends the plain "REFRESH_LIST" action,
                // which this fragment's own tabReceiver handles only while it is resumed.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("REFRESH_LIST"));
            }
        });

        tabStrip.setOnOtherTabClickListener(new OnOtherTabClickListener() {
            @Override
            public void onOtherTabClick(int position) {
                // A tap on a non-selected tab is only logged here.
                logTabClick(position);
            }
        });

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                currentTab = arg0;
                updateTabColors(arg0);
                // The null checks cover pages whose fragment has not been instantiated yet.
                // Selecting page 2 also calls loadRecommend on every selection, not just the
                // first.
                if (arg0 == 0 && discoveryFragment != null) {
                    discoveryFragment.registerAudioListener(true);
                } else if (arg0 == 1 && channelFragment != null) {
                    channelFragment.registerAudioListener(true);
                } else if (arg0 == 2 && timelineFragment != null) {
                    timelineFragment.registerAudioListener(true);
                    timelineFragment.loadRecommend();
                }

                // Saved so that the next initTabs reopens on this page.
                Preferences.getInstance().saveLastHomePagerPosition(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // A fresh instance has currentTab 0, so it jumps only when the saved page differs. For
        // example, a saved 2 sets currentTab to 2 and moves the pager there.
        if (currentTab != Preferences.getInstance().getLastHomePagerPosition()) {
            currentTab = Preferences.getInstance().getLastHomePagerPosition();
            pager.setCurrentItem(currentTab);
        }
        // The strip takes 15/16 of the screen width, with integer truncation. For example, 1080 px
        // gives 1080*15/16 = 1012.5, which truncates to 1012 px.
        tabStrip.getLayoutParams().width = PapaApplication.getScreenWidth() * 15 / 16;
        tabStrip.requestLayout();
        // Colours are set here directly, so the titles are right even when no page change occurs.
        updateTabColors(currentTab);
    }

    /**
     * Highlights the selected title in red and greys the others; any position other than 0 or 1
     * highlights the third tab.
     */
    private void updateTabColors(int position) {
        if (position == 0) {
            tabTitles[0].setTextColor(AppContext.getColor(R.color.red));
            tabTitles[1].setTextColor(AppContext.getColor(R.color.dark_gray));
            tabTitles[2].setTextColor(AppContext.getColor(R.color.dark_gray));
        } else if (position == 1) {
            tabTitles[0].setTextColor(AppContext.getColor(R.color.dark_gray));
            tabTitles[1].setTextColor(AppContext.getColor(R.color.red));
            tabTitles[2].setTextColor(AppContext.getColor(R.color.dark_gray));
        } else {
            tabTitles[0].setTextColor(AppContext.getColor(R.color.dark_gray));
            tabTitles[1].setTextColor(AppContext.getColor(R.color.dark_gray));
            tabTitles[2].setTextColor(AppContext.getColor(R.color.red));
        }
    }

    private void bindActionBarClick() {
        if (actionBarFake != null) {
            // Rebound on every onResume. The click uses sendBroadcastSync, so registered receivers
            // run before onClick returns.
            actionBarFake.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcastSync(
                            new Intent("me.papa.service.action_bar_clicked"));
                }
            });
        }

    }

    /**
     * Logs an analytics event for the tapped tab; positions outside 0 to 2 log nothing.
     */
    protected void logTabClick(int position) {
        switch (position) {
            case 0:
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_discovery");
                break;
            case 1:
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_channel");
                break;
            case 2:
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_timeline");
                break;
        }
    }

    protected HomePagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        }
        return pagerAdapter;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_home_holder;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar();
    }

    @Override
    public boolean isEnableAnalytics() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The bundle is read only if it holds the key, so a missing key never moves the pager. The
        // 500 ms post then smooth-scrolls to the requested page.
        if (getArguments() != null && getArguments().containsKey(ARGUMENT_KEY_EXTRA_PAGER_POSITION)) {
            final int pagerPosition = getArguments().getInt(ARGUMENT_KEY_EXTRA_PAGER_POSITION);

            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    pager.setCurrentItem(pagerPosition, true);
                }
            }, 500);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiConstants = ApiConstants.getApiConstants();

    }

    /**
     * Fixed three-page adapter. Its pages must keep the order discovery, channel, timeline,
     * because the tab views, colours and listeners all assume it.
     */
    public class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            BaseListFragment fragment;
            // Called only when the FragmentManager has no fragment for the position. Any position
            // other than 0 or 1 yields a timeline fragment.
            if (position == 0) {
                discoveryFragment = new HomeDiscoveryFragment();
                discoveryFragment.setArguments(getArguments());
                fragment = discoveryFragment;
            } else if (position == 1) {
                channelFragment = new HomeChannelFragment();
                channelFragment.setArguments(getArguments());
                fragment = channelFragment;
            } else {
                timelineFragment = new TimelineFragment();
                timelineFragment.setArguments(getArguments());
                fragment = timelineFragment;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns a fragment already held by the FragmentManager if one exists,
            // so the cast here, not getItem, is what keeps the references current after a restore.
            Object item = super.instantiateItem(container, position);
            if (position == 0) {
                discoveryFragment = (HomeDiscoveryFragment) item;
            } else if (position == 1) {
                channelFragment = (HomeChannelFragment) item;
            } else {
                timelineFragment = (TimelineFragment) item;
            }
            return item;
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so refresh requests are ignored while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tabReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        bindActionBarClick();
        // The timeline unread hint is re-evaluated on every resume.
        bindTipView();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tabReceiver, new IntentFilter("REFRESH_LIST"));
    }

    private BroadcastReceiver tabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against broadcasts that arrive while the fragment is not resumed.
            if (isResumed()) {
                boolean hasNewMsg = false;
                // Jump to the timeline tab when it has unread messages, then delay the refresh
                switch (currentTab) {
                    // For example, on tab 0 with 3 unread timeline messages, the pager moves to 2
                    // and the refresh goes out after 500 ms with the extra true. On tab 2, or with
                    // 0 unread, it is posted with no delay and the extra false.
                    case 0:
                    case 1:
                        int timelineMsgCount = Variables.getMsgCountTimeline();
                        if (timelineMsgCount > 0) {
                            hasNewMsg = true;
                            pager.setCurrentItem(2);
                        }
                        break;
                }
                final Intent refreshIntent = new Intent(ACTION_REFRESH_LIST);
                refreshIntent.putExtra(ARGUMENT_KEY_EXTRA_REFRESH_DELAY, hasNewMsg);
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(refreshIntent);
                    }
                }, hasNewMsg ? 500 : 0);
            }
        }
    };

    /**
     * Smooth-scrolls to a page; before onCreateView has run, pager is null and the call does
     * nothing.
     */
    public void setCurrentItem(int item) {
        if (pager != null) {
            pager.setCurrentItem(item, true);
        }
    }

    /**
     * Shows the hint on the third (timeline) tab when its unread count is above zero and hides it
     * otherwise; before initTabs has run, it does nothing.
     */
    public void bindTipView() {
        if (tabViews != null) {
            tabViews[2].findViewById(R.id.like_message_hint).setVisibility(
                    Variables.getMsgCountTimeline() > 0 ? View.VISIBLE : View.GONE);
        }
    }

}
