/*
 * Lists contacts to invite from an external social network, in sections, with keyword filtering
 * and multi-select. A full load starts at initFetchList, which empties the cached sections and
 * chains three steps through ListCompleteCallbacks: the internal recommendation request, then the
 * paged external request, then appending the followed section and updating the empty view. Each
 * keyword change re-filters the locally held sections through buildSectionList. A non-empty
 * keyword also searches the server at once, while an emptied keyword reloads after a 500 ms delay
 * through searchHandler. Selections live in selectedMap, keyed by item id, and drive the label and
 * enabled state of the activity's invite button.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FriendsInviteAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchInviteInternalListRequest;
import me.papa.api.request.FetchInviteListRequest;
import me.papa.utils.ThirdPartyShareUtil;
import me.papa.model.InternalInfo;
import me.papa.model.InviteInfo;
import me.papa.model.NeverBound;
import me.papa.model.RecommendInternalInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.InviteInternalListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.thirdparty.pinyin4j.PinYin;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Log;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.ActionbarButton;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * Subclasses supply getConnectType and override the sina defaults (paths, texts, inviteType,
 * isSearchEnabled). With isSearchEnabled returning false as here, initFetchList does nothing and
 * no request is ever sent.
 */
public abstract class InviteListFragment extends BaseListFragment {
    public static final String ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD";
    public static final String ARGUMENTS_KEY_QZONE_OPEN_ID = "me.papa.fragment.qzone_open_id";
    public static final String ARGUMENTS_KEY_QZONE_ACCESS_TOKEN = "me.papa.fragment.qzone_access_token";
    public static final String ARGUMENTS_KEY_SINA_ACCESS_TOKEN = "me.papa.fragment.sina_access_token";
    public static final String ARGUMENTS_KEY_IS_NEVER_BINDED = "me.papa.fragment.is_never_binded";

    public static final String SINA_WEIBO_CACHED_FILENAME = "invite_sina_v2.1";
    public static final String QQ_WEIBO_CACHED_FILENAME = "invite_qq_v2";
    public static final String WECHAT_CACHED_FILENAME = "invite_wechat_v2";
    public static final String RENREN_CACHED_FILENAME = "invite_renren_v2";

    /**
     * Static, so it is shared by every instance. When it is set, the next onResume of a visible
     * instance resets it and drops all selections.
     */
    public static boolean sHasInvited = false;

    /**
     * Channel identifiers returned by inviteType. Only the sina, qq_weibo and renren values open
     * the invite screen in navigateToInvite.
     */
    public static final String INVITE_FROM_SINA = "sina_weibo";
    public static final String INVITE_FROM_WEIXIN = "mm";
    public static final String INVITE_FROM_QQWEIBO = "qq_weibo";
    public static final String INVITE_FROM_RENREN = "renren";
    public static final String INVITE_FROM_MOBILE = "mobile";

    /**
     * Appended to external request URLs as the user parameter when non-empty.
     */
    protected String userId;

    protected EditText searchInput;
    private ImageView clearButton;
    protected ViewGroup searchLayout;
    protected LinearLayout doBindLayout;
    protected TextView doBindContent;
    protected TextView doBindButton;
    public ThirdPartyShareUtil shareUtil;
    protected List<RecommendInternalInfo> recommendList;
    protected FetchInviteListRequest externalRequest;
    /**
     * True while the keyword is non-empty. It switches the external path to the search endpoint,
     * adds the key parameter to the URL and picks the no-search-result text.
     */
    protected boolean searching;
    /**
     * When this is true at an empty result, updateEmptyView schedules one retry of initFetchList
     * after 5 seconds. Every updateEmptyView call resets it to false.
     */
    protected boolean initialLoad;
    /**
     * Gate for constructAndPerformRequest. Only initFetchList sets it, so no external request goes
     * out before the first full load.
     */
    protected boolean fetchRequested;
    /**
     * justJoinList and unfollowList are re-shown through buildSectionList on each keyword change,
     * while followedList is appended only after the last external page. All three hold shared item
     * objects whose separator flags are rewritten each time they are filtered.
     */
    protected List<InviteInfo> justJoinList = new ArrayList<InviteInfo>();
    protected List<InviteInfo> followedList = new ArrayList<InviteInfo>();
    protected List<InviteInfo> unfollowList = new ArrayList<InviteInfo>();
    /**
     * Selected items keyed by getId. Items with the same id share one entry, so the invite count
     * counts distinct ids.
     */
    protected HashMap<String, InviteInfo> selectedMap = new HashMap<String, InviteInfo>();
    private ExternalRequestCallbacks externalCallbacks;
    /**
     * Flipped by InternalRequestCallbacks on start and finish. While it is true,
     * performInternalRequest refuses to start another internal request.
     */
    private boolean internalLoading;

    private FriendsInviteAdapter adapter;
    private ActionbarButton inviteButton;
    /**
     * Starts empty, which means no filter, and mirrors the search box after each text change.
     */
    private String keyword = "";
    /**
     * Time of the last empty-keyword reload scheduling, used to cancel a reload that is still
     * queued within 500 ms.
     */
    private long lastSearchTime;
    private FetchInviteInternalListRequest internalRequest;
    private InternalRequestCallbacks internalCallbacks;
    /**
     * The last delayed reload message posted to searchHandler, kept so it can be cancelled.
     */
    private Message pendingMessage;
    /**
     * Set when a clearing request is asked for while loading. The running request's result is then
     * dropped and a fresh request follows.
     */
    private boolean searchAgain;

    // A message whose what was set to 998 has been cancelled and must not trigger a request
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what != 998) {
                // Runs a fresh clearing load with the current keyword. It is reached from the 500
                // ms delay in onKeywordChanged and from a deferred search posted in
                // onRequestFinished.
                constructAndPerformRequest(true, false);
            }
        }
    };

    /**
     * Filters a list by the current keyword and marks the first kept item as a section header
     * showing resId's text. Later kept items have their header flag cleared, so a re-filtered list
     * never keeps a stale header. Null items and items without a nickname are always dropped; with
     * an empty keyword every other item is kept. Returns a new list, which is empty when nothing
     * matches.
     */
    protected List<InviteInfo> buildSectionList(List<InviteInfo> list, int resId) {
        final List<InviteInfo> sectionList = new ArrayList<InviteInfo>();
        if (!CollectionUtils.isEmpty(list)) {
            boolean isHeader = true;
            for (final InviteInfo item : list) {
                boolean isValidSearchItem = false;
                if ((null != item) && !TextUtils.isEmpty(item.getNickname())) {
                    if (TextUtils.isEmpty(getKeyWord())) {
                        isValidSearchItem = true;
                    } else if (getKeyWord().length() == getKeyWord().getBytes().length) {
                        // The pinyin forms from PinYin are compared with the lower-cased keyword,
                        // so an ASCII keyword can match a nickname written in Chinese characters.
                        if (PinYin.getPinYin(item.getNickname()).contains(getKeyWord().toLowerCase(Locale.getDefault()))) {
                            isValidSearchItem = true;
                        } else if (PinYin.getPinYinHeadChar(item.getNickname()).contains(getKeyWord().toLowerCase(Locale.getDefault()))) {
                            isValidSearchItem = true;
                        } else if (item.getNickname().toLowerCase(Locale.getDefault()).contains(getKeyWord().toLowerCase(Locale.getDefault()))) {
                            isValidSearchItem = true;
                        }
                    } else if (item.getNickname().toLowerCase(Locale.getDefault()).contains(getKeyWord().toLowerCase(Locale.getDefault()))) {
                        isValidSearchItem = true;
                    }
                }
                if (isValidSearchItem) {
                    if (isHeader) {
                        isHeader = false;
                        item.setSeperator(true);
                        item.setSeperatorText(AppContext.getContext().getString(resId));
                    } else {
                        item.setSeperator(false);
                    }
                    sectionList.add(item);
                }
            }
        }
        return sectionList;
    }

    public HashMap<String, InviteInfo> getOperationMap() {
        return selectedMap;
    }

    protected FriendsInviteAdapter getInviteAdapter() {
        if (adapter == null) {
            adapter = new FriendsInviteAdapter(AppContext.getContext(), this, inviteType());
        }
        return adapter;
    }

    /**
     * Toggles an item's selection and keeps selectedMap in step with the item's selected flag,
     * then refreshes the invite button count and the list.
     */
    public void initSelect(InviteInfo item) {
        if (item.isSelected()) {
            item.setSelected(false);
            selectedMap.remove(item.getId());
        } else {
            item.setSelected(true);
            selectedMap.put(item.getId(), item);
        }
        updateInviteButton();
        getInviteAdapter().notifyDataSetChanged();
    }

    protected String inviteType() {
        return INVITE_FROM_SINA;
    }

    /**
     * Flips rather than sets, so start and finish hooks must come in pairs to leave it false when
     * idle.
     */
    protected void toggleInternalLoading() {
        if (!internalLoading) {
            internalLoading = true;
        } else {
            internalLoading = false;
        }
    }

    /**
     * Unselects every item now in the adapter and empties the map; onResume uses this after
     * invites were sent.
     */
    protected void clearSelection() {
        selectedMap.clear();
        for (final InviteInfo item : getInviteAdapter().getList()) {
            item.setSelected(false);
        }
        updateInviteButton();
        getInviteAdapter().notifyDataSetChanged();
    }

    /**
     * Rebuilds the locally held sections for the current keyword after the adapter was cleared:
     * just-joined first, then unfollowed. The followed section is not added here; it comes from
     * the EXTERNAL step.
     */
    protected void addSectionItems() {
        if (!CollectionUtils.isEmpty(justJoinList)) {
            getInviteAdapter().addItem(this.buildSectionList(justJoinList, R.string.friends_just_join));
        }
        if (!CollectionUtils.isEmpty(unfollowList)) {
            getInviteAdapter().addItem(this.buildSectionList(unfollowList, R.string.friends_unfollow));
        }
        getInviteAdapter().notifyDataSetChanged();
    }

    @Override
    protected void setupRefresh() {
        if (listView != null) {
            // A pull-to-refresh restarts the whole chain through initFetchList, so it also does
            // nothing while search is disabled.
            listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    AnalyticsManager.getAnalyticsLogger().logOnClick(InviteListFragment.this, "refresh");
                    InviteListFragment.this.initFetchList();
                }
            });
        }
    }

    /**
     * True only when the item has a user whose id is non-empty.
     */
    public boolean hasUserId(InviteInfo item) {
        return item != null && item.getUser() != null && !TextUtils.isEmpty(item.getUser().getId());
    }

    /**
     * Receives the pages of the external list and adds them to the adapter after the sections
     * already shown.
     */
    protected class ExternalRequestCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<InviteInfo>> {
        private boolean clearOnAdd;

        /**
         * True for the first page of a fresh load. That page's first item gets the invite header;
         * later pages do not.
         */
        protected void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }

        @Override
        public void onRequestStart() {
            // Paired with the call in onRequestFinished, so the loading flag ends where it
            // started.
            toggleLoading();
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            listView.onRefreshComplete();
            // The search asked for meanwhile starts once this result has been dropped: the
            // success and failure hooks run after this one.
            if (searchAgain) {
                searchHandler.sendEmptyMessage(0);
            }
        }

        @Override
        protected void onRequestSuccess(BaseListResponse<InviteInfo> response) {
            // A newer clearing search is pending, so this stale page is discarded without touching
            // the cursor, the load-more state or the EXTERNAL step.
            if (searchAgain) {
                return;
            }
            if (response != null) {
                final LooseListResponse<InviteInfo> list = response.getLooseListResponse();
                if (list != null) {
                    List<InviteInfo> inviteList = list.getList();
                    if (!CollectionUtils.isEmpty(inviteList)) {
                        if (clearOnAdd) {
                            inviteList.get(0).setSeperator(true);
                            inviteList.get(0).setSeperatorText(AppContext.getContext().getString(R.string.friends_invite));
                        }
                        getInviteAdapter().addItem(inviteList);
                    }
                    // The cursor and the has-more flag feed the next page request and decide
                    // whether the followed section is appended yet.
                    setNextCursorId(list.getNextCursorId());
                    setNeedLoadMore(list.getHasMore());
                }
            }
            // Reset so that later pages of the same load are added without a header.
            clearOnAdd = false;
            listView.showLoadMoreView(isNeedLoadMore());
            getInviteAdapter().notifyDataSetChanged();
            // Runs the EXTERNAL step, which appends the followed items once no pages remain and
            // then updates the empty view.
            onExternalFinished();
        }

        @Override
        protected void onRequestFail(ApiResponse<BaseListResponse<InviteInfo>> response) {
            // On failure the EXTERNAL step does not run, so the followed section and the empty
            // view stay as they were.
            super.onRequestFail(response);

            Toaster.toastLong(R.string.could_not_refresh);
            getInviteAdapter().notifyDataSetChanged();
        }
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_invite_friends_list;
    }

    public abstract InternalInfo.ConnectType getConnectType();

    @Override
    protected int getEmptyTextResId() {
        return R.string.no_sinaweibo_friends_result;
    }

    protected int getNoSearchResultId() {
        return R.string.no_invite_sina_search_result;
    }

    protected boolean isSearchEnabled() {
        return false;
    }

    @Override
    protected boolean isLoadingEnabled() {
        return true;
    }

    /**
     * Builds the external request only once. Its URL is computed at each perform from the current
     * searching flag, keyword, cursor and userId, so the same object serves both paging and new
     * searches. For a search with keyword "a b" and userId "42", the URL ends with
     * &key=a+b&user=42 after the count and cursor parts.
     */
    protected FetchInviteListRequest createExternalRequest(AbstractStreamingApiCallbacks<BaseListResponse<InviteInfo>>
                                                                   callback, final boolean clear) {
        return new FetchInviteListRequest(this, R.id.invite_external, callback) {

            @Override
            protected String getPath() {
                return getRequestPath();
            }

            @Override
            protected final String buildUrl() {
                String url;
                if (searching) {
                    url = String.format("%s%s%s%s%s", getPath(), getCountString(), getNextCursorIdString(), keywordParam(),
                            userParam());
                } else {
                    url = String.format("%s%s%s%s", getPath(), getCountString(), getNextCursorIdString(),
                            userParam());
                }

                return url;
            }

            protected String keywordParam() {
                return getKeywordParam();
            }
        };
    }

    private FetchInviteInternalListRequest createInternalRequest(AbstractStreamingApiCallbacks<InviteInternalListResponse>
                                                                         callback) {
        // The channel from inviteType is passed with the internal request. The path comes from
        // getRecommendInternalUrl, so subclasses can change it.
        return new FetchInviteInternalListRequest(this, R.id.request_id_invite_internal, callback, inviteType()) {
            @Override
            protected String getPath() {
                return getRecommendInternalUrl();
            }
        };
    }

    /**
     * Default sina paths; the searching flag picks the search endpoint over the recommendation
     * one.
     */
    protected String getRequestPath() {
        if (searching) {
            return "search/sina";
        }
        return "recommend/sina/external";
    }

    /**
     * Form-encodes the keyword, so "a b" becomes "a+b". Every Java platform must support UTF-8, so
     * the catch branch is not expected to run.
     */
    protected String getKeywordParam() {
        String keyword = null;
        try {
            keyword = URLEncoder.encode(getKeyWord(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "&key=" + keyword;
    }

    /**
     * Empty when userId is unset, which leaves the parameter out.
     */
    private String userParam() {
        return TextUtils.isEmpty(userId) ? "" : String.format("&%s=%s", "user", userId);
    }

    @Override
    public void beforeScroll(int scrollState) {
        hideKeyboard();
    }

    /**
     * Shows the server's error description when there is one, and the generic bind error text
     * otherwise.
     */
    public void bindErrToaster(ApiResponse<NeverBound> response) {
        if (null != response && !TextUtils.isEmpty(response.getErrorDescription())) {
            Toaster.toastLong(response.getErrorDescription());
        } else {
            Toaster.toastLong(AppContext.getString(R.string.bind_err));
        }
    }

    @Override
    protected void loadInitial() {
        // Skips loading while detached, since the later steps need the activity.
        if (getActivity() == null)
            return;
        initFetchList();
    }

    /**
     * Entry point of a full load. It clears the cached sections, then INITIAL runs the internal
     * request, whose finish starts the external one. When search is disabled it does nothing and
     * fetchRequested stays false.
     */
    public void initFetchList() {
        if (isSearchEnabled()) {
            listView.showLoadMoreView(true);
            fetchRequested = true;
            clearAndLoad();
        }
    }

    @Override
    protected void constructAndPerformRequest(boolean clear, boolean say) {
        if (fetchRequested) {
            if (getActivity() == null) {
                Log.d("InviteListFragment", "Fragment not attached to Activity");
                return;
            }

            // A load-more request arriving while one is in flight is dropped; a clearing request
            // is repeated once the running one finishes.
            if (loading) {
                Log.d("TAG", "Is loading already set, not performing request");
                if (clear) {
                    searchAgain = true;
                }
                return;
            }

            if (externalCallbacks == null) {
                externalCallbacks = new ExternalRequestCallbacks();
            }

            if (externalRequest == null) {
                externalRequest = createExternalRequest(externalCallbacks, clear);
            }

            // Cleared before performing so that onRequestSuccess accepts the new result.
            searchAgain = false;
            externalCallbacks.setClearOnAdd(clear);
            externalRequest.setClearOnAdd(clear);
            externalRequest.perform();
        }
    }

    /**
     * Starts the internal recommendation request unless one is already running. Because clearFirst
     * is set on every run, each run clears the adapter on its first successful result.
     */
    private void performInternalRequest() {
        if (getActivity() == null) {
            Log.d("InviteListFragment", "Fragment not attached to Activity");
            return;
        }

        if (internalLoading) {
            Log.d("TAG", "Is mIsInternalLoading already set, not performing request");
            return;
        }

        if (internalCallbacks == null) {
            internalCallbacks = new InternalRequestCallbacks();
        }

        if (internalRequest == null) {
            internalRequest = createInternalRequest(internalCallbacks);
        }
        internalCallbacks.setClearFirst(true);
        internalRequest.setClearOnAdd(true);
        internalRequest.perform();
    }

    protected String getRecommendInternalUrl() {
        return "recommend/sina/internal";
    }

    @Override
    protected void reloadData() {
        loadInitial();
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getInviteAdapter();
    }

    @Override
    public boolean isNeedPreLoad() {
        return true;
    }

    protected void onSetupViews() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutResource(), container, false);
        // The fields are bound before onSetupViews and super.onCreateView run, so both can use
        // them.
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        doBindLayout = (LinearLayout) view.findViewById(R.id.do_bind_layout);
        doBindContent = (TextView) view.findViewById(R.id.do_bind_content);
        doBindButton = (TextView) view.findViewById(R.id.do_bind);

        onSetupViews();

        super.onCreateView(inflater, container, savedInstanceState);
        // The load-more footer stays hidden until a load or a keyword change shows it.
        listView.showLoadMoreView(false);

        // Restores a keyword kept from an earlier view; searchInput must already be bound by the
        // header setup at this point.
        if (!TextUtils.isEmpty(keyword)) {
            searchInput.setText(keyword);
        }

        return view;
    }

    public String getKeyWord() {
        return keyword;
    }

    public void setKeyWord(String key) {
        keyword = key;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible fragment consumes the shared invite flag, resetting it and clearing the
        // selection after invites were sent.
        if (getUserVisibleHint() && sHasInvited) {
            sHasInvited = false;
            clearSelection();
        }
        updateInviteButton();
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the keyword flow, including the programmatic setText calls
                // from the clear and back handlers.
                onKeywordChanged();
            }
        });
    }

    /**
     * Applies the search box text. It clears the adapter and re-adds the local sections filtered
     * by the new keyword. It then either searches the server at once (non-empty keyword) or
     * schedules a reload 500 ms later (empty keyword).
     */
    private void onKeywordChanged() {
        setKeyWord(searchInput.getText().toString());

        getInviteAdapter().clearItem();
        getInviteAdapter().notifyDataSetChanged();

        listView.showLoadMoreView(true);

        if (TextUtils.isEmpty(getKeyWord())) {
            searching = false;
            clearButton.setVisibility(View.INVISIBLE);
        } else {
            searching = true;
            clearButton.setVisibility(View.VISIBLE);
        }

        addSectionItems();

        if (!TextUtils.isEmpty(getKeyWord())) {
            // Sent at once with clear set to true. If a request is already running,
            // constructAndPerformRequest sets searchAgain instead, and the search follows when
            // that request finishes.
            constructAndPerformRequest(true, false);

            if (pendingMessage != null) {
                // A queued search message is removed here so it does not fire. A non-empty
                // keyword has just been requested directly and must not be requested again.
                searchHandler.removeMessages(0);
                pendingMessage = null;
            }

        } else {
            // When two empty-keyword changes come within 500 ms, the older queued message is
            // marked 998 so handleMessage ignores it and only the newer one reloads. For example,
            // changes at t=0 and t=300 ms give a single reload at about 800 ms.
            if (lastSearchTime != 0 && System.currentTimeMillis() - lastSearchTime < 500 && pendingMessage != null) {
                pendingMessage.what = 998;
            }

            Message msg = Message.obtain();
            searchHandler.sendMessageDelayed(msg, 500);
            pendingMessage = msg;
            lastSearchTime = System.currentTimeMillis();
        }
    }

    protected void setupSearchListeners() {
        searchInput.setHint(getString(R.string.search_sina));
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only key-generated actions (non-null event) with text present rerun the keyword
                // flow. Returning false leaves the default editor action in place.
                if (event != null && !TextUtils.isEmpty(searchInput.getText().toString())) {
                    onKeywordChanged();
                }
                return false;
            }
        });
        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isEnterKey = false;
                // Back key-down is always consumed here. With text present it clears the keyword;
                // either way it hides the clear button and drops focus.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    if (!TextUtils.isEmpty(searchInput.getText())) {
                        setKeyWord("");
                        searchInput.setText(getKeyWord());
                    }
                    clearButton.setVisibility(View.GONE);
                    searchInput.clearFocus();
                    isEnterKey = true;
                }
                return isEnterKey;
            }
        });
    }

    /**
     * Binds the search header's views; the whole search row is hidden when search is disabled.
     */
    private void initSearchView(LayoutInflater inflater, View container) {
        searchLayout = (ViewGroup) container.findViewById(R.id.search_layout);
        searchLayout.setVisibility(isSearchEnabled() ? View.VISIBLE : View.GONE);
        searchInput = (EditText) container.findViewById(R.id.search);

        clearButton = (ImageView) container.findViewById(R.id.clear);
        // Clearing goes through setText, so the text watcher runs the empty-keyword reload.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setKeyWord("");
                searchInput.setText(getKeyWord());
            }
        });

        setupSearchListeners();
    }

    @Override
    protected void addHeader(LayoutInflater inflater) {
        if (listView != null) {
            final ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.layout_list_search, null, false);
            listView.addHeaderView(headerView, null, false);
            initSearchView(inflater, headerView);
        }
    }

    @Override
    protected void updateEmptyView() {
        if (getInviteAdapter().getCount() == 0) {
            if (searching) {
                noResultView.setText(getNoSearchResultId());
            } else {
                noResultView.setText(getEmptyTextResId());
            }
            noResultView.setVisibility(View.VISIBLE);

            if (initialLoad) {
                // One retry of the full load 5 seconds after an empty result. Only the first call
                // after initialLoad was set can schedule it, because initialLoad is cleared below.
                contentView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initFetchList();
                    }
                }, 5000);
            }
        } else {
            noResultView.setVisibility(View.GONE);
        }

        initialLoad = false;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            inviteButton = (ActionbarButton) getActivity().findViewById(R.id.invite_button);
            inviteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateToInvite(selectedMap);
                }
            });
            updateInviteButton();
        } else {
            inviteButton = null;
        }
    }

    /**
     * Disabled and showing a count of 0 when nothing is selected; otherwise it shows the number of
     * selected ids, for example invite(3).
     */
    protected void updateInviteButton() {
        if (inviteButton != null) {
            inviteButton.setEnabled(!CollectionUtils.isEmpty(selectedMap));
            if (CollectionUtils.isEmpty(selectedMap)) {
                inviteButton.setText(getString(R.string.invite) + "(0)");
            } else {
                inviteButton.setText(getString(R.string.invite) + "(" + selectedMap.size() + ")");
            }
        }
    }

    /**
     * Opens the invite screen in a new activity with the selection map, the invite mode flag and
     * the channel. The mm and mobile channels do nothing here.
     */
    private void navigateToInvite(HashMap<String, InviteInfo> map) {
        if (StringUtils.equals(inviteType(), INVITE_FROM_QQWEIBO) ||
                StringUtils.equals(inviteType(), INVITE_FROM_SINA) ||
                StringUtils.equals(inviteType(), INVITE_FROM_RENREN)) {
            Bundle args = new Bundle();
            args.putBoolean("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_MODE", true);
            args.putSerializable("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_USERNAME", map);
            args.putString("me.papa.fragment.ShareBaseFragment.ARGUMENTS_KEY_EXTRA_INVITE_TYPE", inviteType());

            FragmentUtils.navigateToInNewActivity(getActivity(), new InviteFragment(), args);
        }

    }

    /**
     * Receives the internal recommendation list and splits it into followed and unfollowed users.
     * Only the unfollowed part is shown right away; the followed part waits for the EXTERNAL step.
     */
    protected class InternalRequestCallbacks extends AbstractStreamingApiCallbacks<InviteInternalListResponse> {
        private boolean clearFirst;

        protected void setClearFirst(boolean clearFirst) {
            this.clearFirst = clearFirst;
        }

        @Override
        public void onRequestStart() {
            toggleInternalLoading();
        }

        @Override
        public void onRequestFinished() {
            toggleInternalLoading();
            // Starts the external request (the RELOAD step) whether this request succeeded or
            // failed.
            onInternalFinished();
        }

        @Override
        protected void onRequestSuccess(InviteInternalListResponse response) {
            // The adapter is cleared on the first successful result of a load, replacing whatever
            // was shown.
            if (clearFirst) {
                clearFirst = false;
                getInviteAdapter().clearItem();
            }
            if (response != null) {
                LooseListResponse<InviteInfo> list = response.getUsers();

                List<InviteInfo> list1 = new ArrayList<InviteInfo>();
                if (list != null) {
                    List<InviteInfo> inviteList = list.getList();
                    if (!CollectionUtils.isEmpty(inviteList)) {
                        for (int i = 0; i < inviteList.size(); i++) {
                            // Each item must carry a user. The two lists accumulate across results
                            // until clearAndLoad empties them.
                            if (inviteList.get(i).getUser().getFollowed()) {
                                followedList.add(inviteList.get(i));
                            } else {
                                unfollowList.add(inviteList.get(i));
                            }
                        }
                        if (!CollectionUtils.isEmpty(unfollowList)) {
                            // The header goes on the first unfollowed item, and the whole
                            // accumulated list is added to the adapter.
                            unfollowList.get(0).setSeperator(true);
                            unfollowList.get(0).setSeperatorText(AppContext.getContext().getString(R.string.friends_unfollow));
                            getInviteAdapter().addItem(unfollowList);
                        }
                    }
                }
                getInviteAdapter().notifyDataSetChanged();
            }
        }

        @Override
        protected void onRequestFail(ApiResponse<InviteInternalListResponse> response) {
            // No splitting happens on failure, but the finished hook still moves on to the
            // external request.
            Toaster.toastLong(R.string.could_not_refresh);
            getInviteAdapter().notifyDataSetChanged();
        }
    }

    private void runCallbacks(ListCompleteCallbacks callback) {
        callback.finished();
    }

    protected void onInternalFinished() {
        runCallbacks(new ListCompleteCallbacks(ListCompleteCallbacks.RELOAD));
    }

    protected void onExternalFinished() {
        runCallbacks(new ListCompleteCallbacks(ListCompleteCallbacks.EXTERNAL));
    }

    /**
     * Empties the sections from the previous load so the new internal result is not added to them,
     * then runs INITIAL. justJoinList is left as it is.
     */
    protected void clearAndLoad() {
        if (!CollectionUtils.isEmpty(followedList)) {
            followedList.clear();
        }
        if (!CollectionUtils.isEmpty(unfollowList)) {
            unfollowList.clear();
        }
        if (!CollectionUtils.isEmpty(recommendList)) {
            recommendList.clear();
        }
        runCallbacks(new ListCompleteCallbacks(ListCompleteCallbacks.INITIAL));
    }

    /**
     * Dispatches the next step of the load chain by type: INITIAL starts the internal request,
     * RELOAD starts the external one with clear set to true, and EXTERNAL finishes a page.
     */
    public class ListCompleteCallbacks {
        private static final int INITIAL = 0;
        private static final int RELOAD  = 1;
        private static final int EXTERNAL  = 2;

        private final int type;

        public ListCompleteCallbacks(int type) {
            this.type = type;
        }

        public void finished() {
            switch (type) {
                case RELOAD:
                    constructAndPerformRequest(true, false);
                    break;
                case INITIAL:
                    performInternalRequest();
                    break;
                case EXTERNAL:
                    // The followed section comes last, filtered by the current keyword, and is
                    // added only once the external list has no more pages.
                    if (!isNeedLoadMore() && !CollectionUtils.isEmpty(followedList)) {
                        getInviteAdapter().addItem(InviteListFragment.this.buildSectionList(followedList, R.string.friends_followed));
                        getInviteAdapter().notifyDataSetChanged();
                    }
                    updateEmptyView();
                    break;
                default:
                    break;
            }
        }
    }
}
