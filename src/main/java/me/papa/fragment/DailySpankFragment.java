/*
 * Loads one page of a tag's feed, either new or hot, as a grid list with an empty-state text and
 * no header. newInstance stores the view type and tag as arguments, and onCreate reads them back.
 * The request id and API path both follow viewType, and the tag is URL-encoded into the query.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FeedAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.utils.LoaderUtil;
import me.papa.widget.PullToRefreshListView;

public class DailySpankFragment extends BaseListFragment {
    /**
     * This screen's list, of the older pull-to-refresh widget.
     */
    protected PullToRefreshListView refreshView;

    int viewType;
    String tag;
    private TextView emptyView;

    /**
     * Storing the values as arguments lets the framework hand them back when it re-creates the
     * fragment, where onCreate reads them again.
     */
    public static DailySpankFragment newInstance(int viewType, String tag) {
        DailySpankFragment fragment = new DailySpankFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("view_type", viewType);
        bundle.putString("tag", tag);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected final int getLoaderId() {
        return LoaderUtil.getUniqueId();
    }

    protected final FeedAdapter.ViewMode getViewMode() {
        return FeedAdapter.ViewMode.GRID;
    }


    @Override
    protected final FeedRequest makeRequest(AbstractStreamingApiCallbacks streamingApiCallback) {
        // A viewType of 1 gives the hot request id and path; any other value gives the new ones.
        return new FeedRequest(this, viewType == 1 ? R.id.feed_hot : R.id.feed_new, streamingApiCallback) {
            @Override
            protected String getApiPath() {
                return viewType == 1 ? "timeline/tag/hot" : "timeline/tag/new";
            }

            @Override
            protected String buildUrl() {
                // Builds the URL as path, count, cursor and then "&tag=" with the UTF-8 encoded
                // tag, in that order.
                return String.format("%s%s%s%s", getApiPath(), getFeedCountString(), getNextCursorIdString(), buildTagQuery());
            }

            private String buildTagQuery() {
                String encodeTag = null;
                try {
                    encodeTag = URLEncoder.encode(tag, "UTF-8");
                } catch(UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return "&tag=" + encodeTag;
            }
        };
    }

    @Override
    protected final void updateEmptyView() {
        super.updateEmptyView();
        final AbstractAdapter adapter = getAdapter();
        boolean showEmptyView = false;
        // An adapter with zero items shows the tag empty text; any other count hides it.
        if (adapter.getCount() == 0) {
            showEmptyView = true;
        }

        if (showEmptyView) {
            emptyView.setText(R.string.empty_view_tag_text);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Reads without checking keys, so a missing tag gives null and a missing view_type
            // gives 0, the new feed.
            tag = bundle.getString("tag");
            viewType = bundle.getInt("view_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.topic_feed_list, container, false);
        refreshView = (PullToRefreshListView) view.findViewById(R.id.refresh_view);
        // Pull to refresh is disabled and its header hidden on this list.
        refreshView.setPullToRefreshEnabled(false);
        if(refreshView.getHeaderLayout() != null) {
            refreshView.getHeaderLayout().hide();
        }
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        // The base method runs once the list and empty view are set. Its result is dropped, and
        // the inflated topic_feed_list layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

}
