/*
 * A discovery list for channel "0" with sub-channel off, cached in its own JSON file; it inflates
 * its own layout and hands the list and empty-state views to the inherited fields before
 * delegating to the base class.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class HotRecommendFragment extends DiscoveryBaseFragment {
    public final static String CACHED_FILENAME = "discovery_hot_recommend.json";

    /**
     * Factory that fills the arguments under keys named after DiscoveryBaseFragment; instances
     * made any other way have no channel arguments.
     */
    public final static HotRecommendFragment newInstance() {
        HotRecommendFragment fragment = new HotRecommendFragment();
        Bundle arguments = new Bundle();
        arguments.putString("me.papa.fragment.DiscoveryBaseFragment.CHANNEL_ID", "0");
        arguments.putBoolean("me.papa.fragment.DiscoveryBaseFragment.SUB_CHANNEL", false);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public String getCacheFilename() {
        return CACHED_FILENAME;
    }

    @Override
    public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = mInflater.inflate(R.layout.fragment_no_actionbar_list, container, false);
        noResultView = (TextView) rootView.findViewById(R.id.no_result);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        // noResultView and listView are assigned before this call so the base class can use them.
        // Its return value is ignored, and this fragment's own root view is returned.
        super.onCreateView(mInflater, container, savedInstanceState);
        return rootView;
    }
}
