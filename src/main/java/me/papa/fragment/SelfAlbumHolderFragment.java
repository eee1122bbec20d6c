/*
 * Shows the user's albums on two pager tabs, created and favored, with a tab strip above them.
 * onCreateView builds the pager and its adapter, then setupTabs inflates two tab labels, binds
 * them to the strip and colors the selected one. Page changes update currentTab and the colors.
 * Tapping the tab that is already selected sends a local "REFRESH_LIST" broadcast. The pager
 * adapter creates each album fragment on demand and keeps a reference to it.
 */
package me.papa.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.album.fragment.AlbumCreatedFragment;
import me.papa.album.fragment.AlbumFavoredFragment;
import me.papa.listener.OnCurrentTabClickListener;
import me.papa.widget.PagerSlidingTabStrip;
import me.papa.widget.pager.BaseViewPager;

public class SelfAlbumHolderFragment extends BaseFragment {
    private BaseViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private View[] tabViews;
    private AlbumPagerAdapter pagerAdapter;

    private AlbumCreatedFragment createdFragment;
    private AlbumFavoredFragment favoredFragment;

    private TextView createdTab;
    private TextView favoredTab;

    /**
     * Survives view re-creation in this instance, so setupTabs colors the tab that was last
     * selected rather than always the first.
     */
    private int currentTab;

    /**
     * Red marks the selected tab and dark gray the other one; any index other than 0 or 1 leaves
     * both colors unchanged.
     */
    private void updateTabColors(int currentTab) {
        if (currentTab == 0) {
            createdTab.setTextColor(AppContext.getColor(R.color.red));
            favoredTab.setTextColor(AppContext.getColor(R.color.dark_gray));
        } else if (currentTab == 1) {
            createdTab.setTextColor(AppContext.getColor(R.color.dark_gray));
            favoredTab.setTextColor(AppContext.getColor(R.color.red));
        }
    }

    private void setupTabs(LayoutInflater inflater) {
        // Two tabs, matching the adapter's count of 2; index 0 is created albums and index 1 is
        // favored albums.
        tabViews = new View[2];

        View v1 = inflater.inflate(R.layout.layout_normal_tab, null);
        View v2 = inflater.inflate(R.layout.layout_normal_tab, null);

        createdTab = (TextView) v1.findViewById(R.id.tag_name);
        createdTab.setText(AppContext.getString(R.string.album_created));

        favoredTab = (TextView) v2.findViewById(R.id.tag_name);
        favoredTab.setText(getResources().getString(R.string.album_favored));

        tabViews[0] = v1;
        tabViews[1] = v2;

        updateTabColors(currentTab);
        // The strip receives the tab views in the same order as the pager's pages, so tab i
        // selects page i.
        tabStrip.bindViewPager(viewPager, tabViews);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentTab = position;
                updateTabColors(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        tabStrip.setOnCurrentTabClickListener(new OnCurrentTabClickListener() {
            @Override
            public void onCurrentTabClick(int position) {
                // A second tap on the current tab asks the listening lists to reload; the intent
                // carries no page index, so the broadcast does not say which tab was tapped.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("REFRESH_LIST"));
            }
        });

    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getString(R.string.self_album);
            }
        };
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_normal_holder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResource(), null);

        viewPager = (BaseViewPager) rootView.findViewById(R.id.pager);
        // The adapter must be set before setupTabs, because the strip is bound to this pager
        // there.
        viewPager.setAdapter(getPagerAdapter());

        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.indicator);
        setupTabs(inflater);

        return rootView;
    }

    protected AlbumPagerAdapter getPagerAdapter() {
        if (pagerAdapter == null) {
            // Built once with the child fragment manager, so the album pages are owned by this
            // fragment and not by the activity.
            this.pagerAdapter = new AlbumPagerAdapter(getChildFragmentManager());
        }

        return pagerAdapter;
    }

    public class AlbumPagerAdapter extends FragmentPagerAdapter {
        public AlbumPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when the child manager has no fragment for
            // the position, so the two fields are set only when a page is first created; positions
            // other than 0 get the favored page.
            BaseListFragment result = null;
            if (position == 0) {
                createdFragment = new AlbumCreatedFragment();
                result = createdFragment;
            } else {
                favoredFragment = new AlbumFavoredFragment();
                result = favoredFragment;
            }

            return result;
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
