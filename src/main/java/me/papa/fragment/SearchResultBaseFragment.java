/*
 * Shows one page of search results (users or topics) and restarts its search when a local
 * broadcast brings a new keyword. onResume registers the receiver and looks up the two tab labels
 * in the host activity, and onPause unregisters it. The receiver clears the adapter and tab counts
 * and then calls constructAndPerformRequest, which each subclass implements. A tap on a row is
 * dispatched by the item's type code to the user or channel link listener. updateEmptyView shows
 * the no-result text whenever the adapter holds no items.
 */
package me.papa.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.SearchAdapter;
import me.papa.model.FollowInfo;
import me.papa.model.ModeHolder;
import me.papa.model.TagInfo;
import me.papa.utils.StringUtils;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class SearchResultBaseFragment extends BaseListFragment {
    public static final String INTENT_ACTION_SEARCH = "me.papa.SearchResultBaseFragment.INTENT_ACTION_SEARCH";
    public static final String ARGUMENTS_KEY_WORD = "keyWord";
    public String keyWord;
    public TextView noResultView;

    protected TextView userTab;
    protected TextView topicTab;

    private SearchAdapter adapter;

    @Override
    protected void updateEmptyView() {
        if (getSearchAdapter().getCount() == 0) {
            noResultView.setText(getResources().getString(R.string.no_search_result));
            noResultView.setVisibility(View.VISIBLE);
        } else {
            noResultView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs only between onResume and onPause; an intent with the same keyword as the current one
     * is ignored, so a repeated broadcast does not reload the list.
     */
    protected BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String keywordStr = intent.getStringExtra(ARGUMENTS_KEY_WORD);
            if (!StringUtils.equals(keyWord, keywordStr)) {
                keyWord = keywordStr;
                // An empty or null keyword is stored but starts no request, so the old results
                // stay on screen until a non-empty keyword arrives.
                if (!TextUtils.isEmpty(keyWord)) {
                    // Resets both tab labels to their bare titles, since setTopicCount and
                    // setUserCount print no number for zero.
                    setTopicCount(0);
                    setUserCount(0);
                    noResultView.setVisibility(View.GONE);
                    // The list is emptied and the load-more footer shown before the request is
                    // sent, so the page shows a loading state instead of stale rows; true makes
                    // the first result replace rather than append.
                    pullToRefreshListView.showLoadMoreView(true);
                    getSearchAdapter().clearItem();
                    getSearchAdapter().notifyDataSetChanged();
                    constructAndPerformRequest(true, false);
                }
            }
        }
    };

    protected void setTopicCount(int count) {
        if (topicTab != null) {
            if (count == 0) {
                topicTab.setText(R.string.channel);
            } else {
                // Counts above 99 are capped, so 150 becomes "99+" and 42 becomes "42", each
                // followed by the channel label.
                topicTab.setText(new StringBuilder().append(count > 99 ? "99+" : count).append(AppContext.getContext().getString(R.string.channel)).toString());
            }
        }
    }

    protected void setUserCount(int count) {
        if (userTab != null) {
            if (count == 0) {
                userTab.setText(R.string.user);
            } else {
                userTab.setText(new StringBuilder().append(count > 99 ? "99+" : count).append(AppContext.getContext().getString(R.string.user)).toString());
            }
        }
    }

    @Override
    protected void bindItemClickListener() {
        if (pullToRefreshListView != null) {
            pullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position,
                        long id) {
                    // Positions from the list view include header rows, so the header count is
                    // subtracted to get the adapter index; taps on headers or on rows past the
                    // adapter's last item are ignored.
                    int headerCount = getListHeaderViewsCount();
                    if (position >= headerCount && position < getSearchAdapter().getCount() + headerCount) {
                        ModeHolder modeHolder = getSearchAdapter().getItem(position - headerCount);
                        // Type 1 holds a FollowInfo and type 2 a TagInfo; any other type does
                        // nothing.
                        switch (modeHolder.getType()) {
                            // user item
                            case 1:
                                getUserLinkClickListener().onClick(((FollowInfo) modeHolder.getObject()).getUser());
                                break;
                            // topic item
                            case 2:
                                getChannelLinkClickListener().onClick((TagInfo) modeHolder.getObject(), -1);
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getSearchAdapter();
    }

    /**
     * Created on first use and then reused, so getAdapter and the receiver always work on the same
     * adapter instance.
     */
    protected SearchAdapter getSearchAdapter() {
        if (adapter == null) {
            adapter = new SearchAdapter(this);
        }
        return adapter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_no_actionbar_list, container, false);
        pullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
        noResultView = (TextView) rootView.findViewById(R.id.no_result);
        // Both views are assigned before the superclass call, so anything super.onCreateView does
        // with pullToRefreshListView sees this layout's list.
        super.onCreateView(inflater, container, savedInstanceState);
        // Pull-to-refresh is turned off; new data comes only from the search broadcast and from
        // load-more.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchReceiver, new IntentFilter(INTENT_ACTION_SEARCH));

        // The tab labels live in the host activity rather than in this fragment's layout; they
        // stay null until onResume, and the count setters skip null labels.
        userTab = (TextView) getActivity().findViewById(R.id.search_user_tab);
        topicTab = (TextView) getActivity().findViewById(R.id.search_topic_tab);
    }
}
