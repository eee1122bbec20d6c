package me.papa.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.widget.PagerSlidingTabStrip;

/**
 * Holds getPageCount() pages in a view pager under a tab strip, one tab per name of getTabNames().
 * Subclasses build each page in getFragmentItem and hear page changes through onPageSelected. The
 * layout (getLayoutResource) must hold the pager as R.id.pager and the tab strip as R.id.indicator.
 * The page shown first is the "pager_pager_position" argument (page 0 without one).
 */
public abstract class ViewPageHolderFragment extends BaseFragment {
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private TextView[] tabTitles;
    private HolderPagerAdapter pagerAdapter;
    private int currentPosition;

    public abstract int getPageCount();

    public abstract String[] getTabNames();

    public abstract Fragment getFragmentItem(int position);

    /**
     * Called when the pager settles on another page.
     */
    public void onPageSelected(int position) {
    }

    public void setCurrentItem(int position) {
        if (viewPager != null) {
            viewPager.setCurrentItem(position, false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            currentPosition = getArguments().getInt("pager_pager_position", 0);
        }
        // Subclasses follow the page on show through onPageSelected, also for the first one.
        onPageSelected(currentPosition);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_normal_holder;
    }

    /**
     * The selected tab is red and the others dark gray.
     */
    private void updateTabColors(int position) {
        for (int i = 0; i < tabTitles.length; i++) {
            tabTitles[i].setTextColor(AppContext.getColor(i == position ? R.color.red : R.color.dark_gray));
        }
    }

    private void setupTabs(LayoutInflater inflater) {
        String[] names = getTabNames();
        int count = getPageCount();
        View[] tabViews = new View[count];
        tabTitles = new TextView[count];
        for (int i = 0; i < count; i++) {
            tabViews[i] = inflater.inflate(R.layout.layout_normal_tab, null);
            tabTitles[i] = (TextView) tabViews[i].findViewById(R.id.tag_name);
            if (names != null && i < names.length) {
                tabTitles[i].setText(names[i]);
            }
        }
        updateTabColors(currentPosition);
        tabStrip.bindViewPager(viewPager, tabViews);
        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
                updateTabColors(position);
                ViewPageHolderFragment.this.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutResource(), container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.indicator);
        if (pagerAdapter == null) {
            pagerAdapter = new HolderPagerAdapter(getChildFragmentManager());
        }
        // The adapter is set before the tab strip binds to the pager.
        viewPager.setAdapter(pagerAdapter);
        setupTabs(inflater);
        viewPager.setCurrentItem(currentPosition, false);
        return rootView;
    }

    private class HolderPagerAdapter extends FragmentPagerAdapter {

        HolderPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getFragmentItem(position);
        }

        @Override
        public int getCount() {
            return getPageCount();
        }
    }
}
