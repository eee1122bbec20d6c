/*
 * Shows a grid feed of posts for one topic tag, paged from "timeline/tag/new" with the tag
 * URL-encoded into the path. The tag comes from the arguments or, when there are none, from the
 * first recommended topic. Once that arrives, the title, publisher tags and list are reloaded. The
 * first load and pull-to-refresh ask for 21 items, and later pages ask for 20. An empty result
 * gets one publish placeholder, and no cached feed is used.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import me.papa.R;
import me.papa.activity.BaseFragmentActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FeedAdapter;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FeedRequest;
import me.papa.api.request.RecommendTopicRequest;
import me.papa.model.response.FeedListResponse;
import me.papa.model.FeedAdItemInfo;
import me.papa.model.FeedInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.PostInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.PublisherHelper;
import android.widget.ListView;

import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshBase.OnRefreshListener;

public class TopicFragment extends BaseFeedFragment {

    /**
     * Built lazily by getAdapter and shared with the base class through createAdapter.
     */
    private FeedAdapter adapter;

    /**
     * Set true once a tag is known, either at once from the arguments or later by the
     * recommendation callback.
     */
    boolean topicMode;

    /**
     * Empty until a tag is known; it is also the action-bar title. It can become null if the
     * argument is absent, which tagParam treats like empty.
     */
    String topicTag = "";

    /**
     * Receives the topic tag as a one-element set.
     */
    PublisherHelper publisherHelper;

    /**
     * @return 是否已获取到专题标签
     */
    protected final boolean isTopicMode() {
        return topicMode;
    }

    @Override
    protected final void setupRefresh() {
        if (listView != null) {
            listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

                @Override
                public final void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    // Refresh asks for 21 items. onResponse sets later pages back to 20.
                    setItemCountPerPage(21);
                    loadData(Boolean.TRUE);
                }
            });
        }
    }

    @Override
    protected final void onDataReady() {
        super.onDataReady();
        // 列表为空时添加发布入口
        if (getAdapter().getCount() == 0) {
            List<FeedInfo> data = new ArrayList<FeedInfo>();
            FeedInfo feedInfo = new FeedInfo();
            feedInfo.setPost(new PostInfo());
            // The fixed id is the only thing that marks this item; its post is blank.
            feedInfo.setId("me.papa.TopicFragment.ID_PUBLISH");
            data.add(feedInfo);
            getAdapter().addFeeds(data);
            getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected final AbstractAdapter createAdapter() {
        // Returns the same instance as getAdapter so the base class and this fragment work on one
        // list.
        return getAdapter();
    }

    @Override
    final protected FeedAdapter.ViewMode getViewMode() {
        return FeedAdapter.ViewMode.GRID;
    }

    protected final FeedAdapter getAdapter() {
        if (adapter == null) {
            adapter = new FeedAdapter(getActivity(), this);
            adapter.setViewMode(FeedAdapter.ViewMode.GRID);
        }

        return adapter;
    }

    @Override
    protected final FeedRequest makeRequest(AbstractStreamingApiCallbacks callbacks) {
        return new FeedRequest(this, R.id.method_feed, callbacks) {

            // Returns an empty string without a tag, so the request then carries no tag parameter.
            // For example, "a b" becomes "&tag=a+b", because URLEncoder encodes spaces as plus.
            private String tagParam() {
                String tagParam = "";

                if (!TextUtils.isEmpty(topicTag)) {
                    try {
                        tagParam = "&tag=" + URLEncoder.encode(topicTag, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                return tagParam;
            }

            @Override
            protected final String getAction() {
                return "timeline/tag/new";
            }

            @Override
            protected final String getRequestPath() {
                // Appends count, cursor, location and tag to the fixed action path, in that order.
                return "timeline/tag/new" + super.getFeedCountString()
                        + this.getNextCursorIdString() + this.getLocationString() + tagParam();
            }
        };
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_topic;
    }

    @Override
    protected final void showNewMessageTip() {
        // 此页面不显示新消息提示
    }

    /**
     * 不加载缓存
     */
    @Override
    protected final LooseListResponse loadCachedFeed() {
        return null;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar(this) {

            @Override
            public final View createLeftView(LayoutInflater inflater, ViewGroup actionbar) {
                View view = inflater.inflate(R.layout.actionbar_topic_left, actionbar);

                ImageView search = (ImageView) view.findViewById(R.id.actionbar_topic_left_search);
                search.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        FragmentUtils.showFragment(getActivity(), new GlobalSearchFragment(), null);
                    }
                });

                return view;
            }

            @Override
            public final String getTitle() {
                return topicTag;
            }
        };
    }

    /**
     * 在此页面需要下拉刷新
     */
    @Override
    protected final boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Topic known up front: the publisher gets this tag and topic mode starts on.
            topicTag = getArguments().getString("me.papa.activity.ARGUMENTS_KEY_TOPIC_TAG");
            publisherHelper = getPublisherHelper();
            publisherHelper.setTags(new HashSet<String>(Arrays.asList(topicTag)));
            topicMode = true;

        } else {
            // 获取推荐的专题，若获取到有效的专题，则刷新界面
            new RecommendTopicRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks() {

                @Override
                protected final void onSuccess(Object response) {
                    FeedAdItemInfo[] items = (FeedAdItemInfo[]) response;
                    // Only the first recommended item is used. A null or empty answer leaves
                    // topicMode false and triggers no reload.
                    if (items != null && items.length > 0 && items[0] != null) {
                        topicTag = items[0].getTag();
                        publisherHelper = getPublisherHelper();
                        publisherHelper.setTags(new HashSet<String>(Arrays.asList(topicTag)));
                        ((BaseFragmentActivity) getActivity()).configureActionBar();
                        topicMode = true;

                        // Reloads the list now that the path carries the recommended tag.
                        reloadData();
                    }
                }
            }).perform();

            // Stays false until the recommendation callback sets it.
            topicMode = false;
        }

        // First page size; onResponse switches later pages to 20.
        setItemCountPerPage(21);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setupViews(view);
        return view;
    }

    /**
     * 创建接口返回的后续操作，如展示列表等
     */
    @Override
    protected final StreamingRequestCallbacks getRequestCallbacks() {
        return new StreamingRequestCallbacks() {

            // Set by the base class through setClearOnAdd; when true, the next response replaces
            // the list instead of appending.
            private boolean needClear;

            @Override
            public final void setClearOnAdd(boolean needClear) {
                this.needClear = needClear;
            }

            @Override
            protected final boolean isClearOnAdd() {
                return needClear;
            }

            @Override
            protected final void onResponse(FeedListResponse response) {
                if (needClear) {
                    // Drops every feed except the first, then resets the flag so later pages
                    // append normally.
                    getAdapter().keepFirstOnly();
                    needClear = false;
                }

                if (response != null) {
                    if (response.getLooseListResponse() != null) {
                        LooseListResponse listResponse = response.getLooseListResponse();
                        // 取出新消息，并加入到FeedAdapter中
                        List<FeedInfo> data = listResponse.getList();
                        if (!CollectionUtils.isEmpty(data)) {
                            getAdapter().addFeeds(data);
                        }

                        // 更新分页的cursor id
                        setNextCursorId(listResponse.getNextCursorId());
                        // 设置是否可以加载更多
                        setNeedLoadMore(listResponse.getHasMore());
                    }
                }

                // 刷新界面
                getAdapter().notifyDataSetChanged();
                // The load-more footer follows hasMore from the last response, or the earlier
                // state when the response was null.
                listView.showLoadMoreView(isNeedLoadMore());

                // 刷新后显示新消息的逻辑
                showNewMessageTip();
                // 刷新后每页读取的消息设置回正常读取
                setItemCountPerPage(20);
            }
        };
    }

}
