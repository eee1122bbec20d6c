/*
 * Shows one tag's posts as a grid list, topped by a header with the tag's cover image, a publish
 * button and "new" and "hot" tabs. onCreate reads the tag, image URL and view type from the
 * arguments. makeRequest then builds the feed URL from a path chosen by viewType plus the encoded
 * tag. The tabs do not switch the list in place; each one opens a new instance of this fragment
 * with the matching view type. updateEmptyView shows a text while the adapter holds no items.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.BaseFragmentActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FeedAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.utils.FragmentUtils;
import me.papa.widget.image.PaImageView;
import me.papa.widget.PullToRefreshListView;

public class DailySpankDetailFragment extends BaseListFragment {
    /**
     * This screen's list, of the older pull-to-refresh widget.
     */
    protected PullToRefreshListView refreshView;

    private TextView emptyView;
    private TextView newTab;
    private TextView hotTab;
    private PaImageView headerImage;
    private LinearLayout publishButton;
    private ViewGroup headerView;
    /**
     * Filled from the arguments in onCreate; a viewType of 1 selects the hot feed and any other
     * value, including the default 0, the new feed.
     */
    String tag;
    String bigImageUrl;
    int viewType;



    protected final FeedAdapter.ViewMode getViewMode() {
        return FeedAdapter.ViewMode.GRID;
    }

    @Override
    protected final FeedRequest makeRequest(AbstractStreamingApiCallbacks streamingApiCallback) {
        // Both view types use the same request id, R.id.feed_url; only the API path changes with
        // viewType.
        return new FeedRequest(this, R.id.feed_url, streamingApiCallback) {
            @Override
            protected String buildUrl() {
                // Joins path, count, cursor and tag query in that order, so a tag "a b" on the new
                // list ends the URL with "&tag=a+b", since URLEncoder turns a space into a plus.
                return String.format("%s%s%s%s", getApiPath(), getFeedCountString(), getNextCursorIdString(),
                        buildTagQuery());
            }

            @Override
            protected String getApiPath() {
                return viewType == 1 ? "timeline/tag/hot" : "timeline/tag/new";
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
    protected final void onInflateHeader(LayoutInflater layoutInflater) {
        // The header is built only once onCreateView has assigned refreshView; before that,
        // nothing is added.
        if (refreshView != null) {
            headerView = (ViewGroup) layoutInflater.inflate(R.layout.listview_topic_header, null, false);
            final PullToRefreshListView.InternalListView listView =
                    (PullToRefreshListView.InternalListView) refreshView.getRefreshableView();
            // Adding the header as not selectable keeps taps on it from being handled as list item
            // clicks.
            listView.addHeaderView(headerView, null, false);
            headerImage = (PaImageView) headerView.findViewById(R.id.daily_spank_image);
            publishButton = (LinearLayout) headerView.findViewById(R.id.daily_spank_publisher);
            newTab = (TextView) headerView.findViewById(R.id.topic_new);
            hotTab = (TextView) headerView.findViewById(R.id.topic_hot);

            ViewGroup.LayoutParams layoutParams = headerImage.getLayoutParams();
            // The image fills the screen width at 65% of that as height, so a 1080 px wide screen
            // gives a 1080 by 702 px image.
            layoutParams.height = (int) (0.65f * PapaApplication.getScreenWidth());
            layoutParams.width =  PapaApplication.getScreenWidth();
            headerImage.setLayoutParams(layoutParams);
            if (!TextUtils.isEmpty(bigImageUrl)) {
                headerImage.setUrl(bigImageUrl);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // The top margin of 0.4 of the width (432 px on a 1080 px screen) places the centred
            // button inside the 702 px image.
            params.topMargin = (int) (0.4f * PapaApplication.getScreenWidth());
            params.gravity = Gravity.CENTER_HORIZONTAL;
            publishButton.setLayoutParams(params);
            publishButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes this fragment's tag as the only tag to the publisher helper before
                    // opening its menu.
                    ArrayList<String> tags = new ArrayList<>();
                    tags.add(tag);
                    getPublisherHelper().setTags(new HashSet<String>(tags));
                    getPublisherHelper().showMenu(DailySpankDetailFragment.this);
                }
            });

            // Highlight the tab of the list currently shown
            if(viewType == 1) {
                // Only the active tab is restyled; the other keeps the look given by the header
                // layout.
                hotTab.setTextColor(AppContext.getContext().getResources().getColor(R.color.text_border));
                hotTab.setBackgroundResource(R.drawable.topic_tab_close);
            } else {
                newTab.setTextColor(AppContext.getContext().getResources().getColor(R.color.text_border));
                newTab.setBackgroundResource(R.drawable.topic_tab_open);
            }
            // The bundle has no view_type, so the new instance reads 0 and loads the new feed. Any
            // exception from showing it is swallowed, which leaves the current screen in place.
            newTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("big_image_url", bigImageUrl);
                    bundle.putString("tag", tag);
                    try{
                        FragmentUtils.showFragment(getFragmentManager(), new DailySpankDetailFragment(), bundle);
                    }
                    catch (Exception e) {}
                }
            });
            hotTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putString("big_image_url", bigImageUrl);
                    bundle.putString("tag", tag);
                    // Putting 1 here makes the new instance request the hot path and highlight the
                    // hot tab.
                    bundle.putInt("view_type", 1);
                    try {
                        FragmentUtils.showFragment(getActivity().getSupportFragmentManager(), new DailySpankDetailFragment(), bundle);
                    } catch (Exception e) {}
                }
            });
        }
    }

    @Override
    protected final void updateEmptyView() {
        // Runs after the base handling, so the visibility set here is the one that stays on
        // screen.
        super.updateEmptyView();
        final AbstractAdapter adapter = getAdapter();
        boolean showEmptyView = false;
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
    public ActionBarConfigurer getActionBarConfigurer() {
        // Uses the tag as the action bar title, with the home button turned off.
        return new StandardActionBar(this) {
            @Override
            public boolean isHomeEnabled() {
                return false;
            }

            @Override
            public String getTitle() {
                return tag;
            }
        };
    }

    @Override
    protected final boolean needPublisher() {
        return true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Casts the host to BaseFragmentActivity, so this fragment works only in such an activity;
        // the call reapplies the action bar with the tag title.
        super.onActivityCreated(savedInstanceState);
        ((BaseFragmentActivity) getActivity()).configureActionBar();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Each key is checked before it is read, so a missing key leaves its field at the default:
        // null for the strings and 0, meaning new, for viewType.
        if (bundle != null) {
            if (bundle.containsKey("tag")) {
                tag = bundle.getString("tag");
            }
            if (bundle.containsKey("big_image_url")) {
                bigImageUrl = bundle.getString("big_image_url");
            }
            if (bundle.containsKey("view_type")) {
                viewType = bundle.getInt("view_type");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragemnt_daily_spank_detail, container, false);
        refreshView = (PullToRefreshListView) view.findViewById(R.id.refresh_view);
        // Pull to refresh is turned off and its header hidden, so the list only pages forward.
        refreshView.setPullToRefreshEnabled(false);
        if(refreshView.getHeaderLayout() != null) {
            refreshView.getHeaderLayout().hide();
        }
        emptyView = (TextView) view.findViewById(R.id.empty_view);
        // The base method runs after refreshView and emptyView are set. Its returned view is
        // ignored, and this fragment's own layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

}
