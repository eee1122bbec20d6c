/*
 * Discovery channel page placed inside a view pager, with a publisher enabled. It loads its list
 * only when its tab is selected and the list is still empty. newInstance packs the channel
 * arguments that DiscoveryBaseFragment reads in onCreate.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class DiscoveryFragment extends DiscoveryBaseFragment {

    /**
     * Sub-channel flag and channel id go into arguments, so they survive fragment re-creation.
     */
    public final static DiscoveryFragment newInstance(String channelId, boolean subChannel){
        DiscoveryFragment discoveryFragment = new DiscoveryFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARGUMENTS_KEY_EXTRA_CHANNEL_ID, channelId);
        bundle.putBoolean(ARGUMENTS_KEY_EXTRA_SUB_CHANNEL, subChannel);
        discoveryFragment.setArguments(bundle);
        return discoveryFragment;
    }
    @Override
    protected boolean needPublisher() {
        return true;
    }

    @Override
    public boolean isInViewPager() {
        return true;
    }

    /**
     * Called when its tab becomes the current one in the feed holder: an empty list loads.
     */
    public void onSelected() {
        if (getActivity() != null) {
            loadIfEmpty();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list and empty views are set before super.onCreateView runs, whose result is dropped
        // in favour of this layout.
        View v = inflater.inflate(R.layout.fragment_no_actionbar_list, container, false);
        pullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.list);
        noResultView = (TextView) v.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

}
