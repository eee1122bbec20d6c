/*
 * Lists friends in a list with a search header that filters them by name or pinyin. onCreateView
 * looks up the list, addHeader inflates the search bar and wires its listeners, and
 * constructAndPerformRequest loads the friends into mutualFriends and sets loaded. Until loaded is
 * true applyFilter does nothing; after that each text change posts a delayed rebuild that runs
 * filterFriends over the mutual list and then the one-way list using the current keyWord. keyWord,
 * the two friend lists and the lazily created adapter are shared by these callbacks, and
 * performWatchRequest toggles a friend's watched flag through WatchRequest.
 */
package me.papa.setting.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PostRemindAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.WatchRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.model.ProfileInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.setting.request.FriendsPostRemindRequest;
import me.papa.thirdparty.pinyin4j.PinYin;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class FriendsPostRemindFragment extends BaseListFragment {
    /**
     * Current filter text; the empty string makes filterFriends keep every friend that has a name.
     */
    private String keyWord = "";
    /**
     * Source lists for filtering; applyFilter shows matches from mutualFriends first, then from
     * oneWayFriends, and a null list contributes nothing.
     */
    private List<ProfileInfo> oneWayFriends;
    private List<ProfileInfo> mutualFriends;
    private PostRemindAdapter adapter;
    /**
     * Set after the first successful load; applyFilter ignores calls until then.
     */
    private boolean loaded;
    private EditText searchInput;
    private TextView noResultView;
    private ImageView clearButton;
    /**
     * True while a non-empty keyword is applied, as set by the delayed filter run.
     */
    protected boolean searching;
    /**
     * Kept so onResume can remove the previous watcher before adding a new one, leaving at most
     * one registered.
     */
    private TextWatcher searchWatcher;
    /**
     * Wait in milliseconds before redrawing the list after an offline watch attempt.
     */
    private final long delayMillis = 1000;

    private void initSearchView(LayoutInflater inflater, View resultView) {
        searchInput = (EditText) resultView.findViewById(R.id.search);

        clearButton = (ImageView) resultView.findViewById(R.id.clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires the text watcher when one is registered, which reruns
                // the filter with an empty keyword.
                setKeyWord("");
                searchInput.setText(getKeyWord());
            }
        });

        setupSearchListeners();
    }

    private void setupSearchListeners() {
        searchInput.setHint(this.getString(R.string.search_at));
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsManager.getAnalyticsLogger().logOnClick(FriendsPostRemindFragment.this, "c_search");
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // A non-null key event means the action came from a key press such as Enter; only
                // then is a non-empty query filtered at once. Returning true consumes every editor
                // action.
                if (keyEvent != null) {
                    String text = searchInput.getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        FriendsPostRemindFragment.this.applyFilter();
                    }
                }

                return true;
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                boolean isBackKey = false;
                // Back key-down clears the query, hides the clear button and drops focus, and
                // returning true keeps that press from being handled elsewhere; every other key
                // returns false.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                    isBackKey = true;
                    setKeyWord("");
                    searchInput.setText(getKeyWord());
                    clearButton.setVisibility(View.GONE);
                    searchInput.clearFocus();
                }

                return isBackKey;
            }
        });
    }

    /**
     * Does nothing before the first load. Otherwise posts a rebuild 200 ms later that reads the
     * input text at run time, so it uses the latest text; none of these posts are removed, so each
     * keystroke queues its own rebuild.
     */
    private void applyFilter() {
        if (loaded) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setKeyWord(searchInput.getText().toString());

                    // The clear button shows only for a non-empty query.
                    if (TextUtils.isEmpty(getKeyWord())) {
                        searching = false;
                        clearButton.setVisibility(View.INVISIBLE);
                    } else {
                        searching = true;
                        clearButton.setVisibility(View.VISIBLE);
                    }

                    // The adapter is emptied and refilled rather than updated in place, with
                    // mutual matches ahead of one-way matches.
                    getPostRemindAdapter().clearItem();
                    List<ProfileInfo> filterObjects = new ArrayList<ProfileInfo>();
                    filterObjects.addAll(filterFriends(mutualFriends, R.string.friend_follow_each_other));
                    filterObjects.addAll(filterFriends(oneWayFriends, R.string.friend_follow_one_way));
                    getPostRemindAdapter().addItem(filterObjects);
                    getPostRemindAdapter().notifyDataSetChanged();

                    // Keeps the cursor at the end of the query.
                    searchInput.setSelection(searchInput.getText().length());
                    FriendsPostRemindFragment.this.updateEmptyView();
                }
            }, 200);
        }
    }

    @Override
    protected void updateEmptyView() {
        // Shown whenever the adapter is empty, whether or not a query is set.
        if (getPostRemindAdapter().getCount() == 0) {
            noResultView.setText(getString(R.string.no_search_result));
            noResultView.setVisibility(View.VISIBLE);
        } else {
            noResultView.setVisibility(View.GONE);
        }
    }

    /**
     * Returns a new list of friends from allFriends that match keyWord, skipping entries with no
     * user or an empty name. A keyword whose character count equals its byte count in the platform
     * charset is matched case-insensitively against the full pinyin, then the pinyin initials,
     * then the name itself; any other keyword is a case-insensitive substring test on the name
     * only. For example, with UTF-8 the keyword "Zs" has 2 chars and 2 bytes, so "zs" is tried
     * against all three strings.
     */
    protected List<ProfileInfo> filterFriends(List<ProfileInfo> allFriends, final int titleId) {
        List<ProfileInfo> resultList = new ArrayList<ProfileInfo>();
        if (!CollectionUtils.isEmpty(allFriends)) {
            boolean match;

            for (ProfileInfo friend : allFriends) {
                if (friend != null && friend.getUser() != null && !TextUtils.isEmpty(friend.getUser().getName())) {
                    if (TextUtils.isEmpty(getKeyWord())) {
                        match = true;
                    } else {
                        // Single-byte keyword: also match against the name's pinyin and pinyin initials
                        if (getKeyWord().length() == getKeyWord().getBytes().length) {
                            match = false;
                            String pinYin = PinYin.getPinYin(friend.getUser().getName());
                            if (pinYin.contains(getKeyWord().toLowerCase())) {
                                match = true;
                            }

                            if (!match) {
                                String pinYinHeadChar = PinYin.getPinYinHeadChar(friend.getUser().getName());
                                if (pinYinHeadChar.contains(getKeyWord().toLowerCase())) {
                                    match = true;
                                }
                            }
                            if (!match) {
                                if (friend.getUser().getName().toLowerCase().contains(getKeyWord().toLowerCase())) {
                                    match = true;
                                }
                            }
                        } else {
                            match = friend.getUser().getName().toLowerCase().contains(getKeyWord().toLowerCase());
                        }
                    }

                    if (match) {
                        // Each match is marked as having no separator; this changes the shared
                        // ProfileInfo object held in the source list.
                        friend.setSeperator(false);
                        resultList.add(friend);
                    }
                }
            }
        }

        return resultList;
    }

    @Override
    protected void addHeader(LayoutInflater inflater) {
        if (pullToRefreshListView != null) {
            ViewGroup searchBar = (ViewGroup) inflater.inflate(R.layout.layout_list_search, null);
            // Added as a non-selectable header, so it shifts list positions by the header count,
            // which the item click handler subtracts.
            pullToRefreshListView.addHeaderView(searchBar, null, false);
            initSearchView(inflater, searchBar);
        }
    }

    @Override
    protected void constructAndPerformRequest(boolean isLoadMore, boolean showLoadingLayout) {
        // Loads the friend list from the fixed path relation/friend whatever isLoadMore or
        // showLoadingLayout say.
        AbstractApiCallbacks<BaseListResponse<ProfileInfo>> friendsCallbacks = new AbstractApiCallbacks<BaseListResponse<ProfileInfo>>() {

            @Override
            protected void onSuccess(BaseListResponse<ProfileInfo> result) {
                if (result != null) {
                    LooseListResponse<ProfileInfo> looseListResponse = result.getLooseListResponse();
                    if (looseListResponse != null) {
                        if (mutualFriends == null) {
                            mutualFriends = new ArrayList<ProfileInfo>();
                        } else {
                            mutualFriends.clear();
                        }

                        // The response list replaces mutualFriends and is shown unfiltered; the
                        // current keyword applies again only on the next applyFilter call.
                        mutualFriends = looseListResponse.getList();
                        getPostRemindAdapter().clearItem();
                        getPostRemindAdapter().addItem(mutualFriends);
                    }
                }

                // These steps run even for a null result, so any success callback sets loaded and
                // enables filtering.
                getPostRemindAdapter().notifyDataSetChanged();
                pullToRefreshListView.showLoadMoreView(false);
                loaded = true;
            }

        };

        new FriendsPostRemindRequest(AppContext.getContext(), getLoaderManager(), 0, friendsCallbacks) {
            @Override
            protected String getPath() {
                return "relation/friend";
            }
        }.perform();
    }

    @Override
    protected void bindItemClickListener() {
        if (pullToRefreshListView != null) {
            ListView list = pullToRefreshListView.getRefreshableView();
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // position counts header rows, so the adapter index is position minus the
                    // header count; e.g. with one header, position 1 is adapter item 0. Positions
                    // past the last item are ignored.
                    int headerViewCount = getListHeaderViewsCount();
                    if (position < 0 || position >= (getPostRemindAdapter().getCount() + headerViewCount)) {
                        return;
                    }

                    ProfileInfo item = (ProfileInfo) getPostRemindAdapter().getItem(position - headerViewCount);
                    getUserLinkClickListener().onClick(item.getUser());
                    AnalyticsManager.getAnalyticsLogger().logOnClick(FriendsPostRemindFragment.this, "c_avatar");
                }
            });
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new FriendsPostRemindActionBar(this);
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getPostRemindAdapter();
    }

    public String getKeyWord() {
        return keyWord;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_normal_list;
    }

    protected PostRemindAdapter getPostRemindAdapter() {
        // Created on first use so every caller shares one adapter that holds this fragment.
        if (adapter == null) {
            adapter = new PostRemindAdapter(this, AppContext.getContext());
        }
        return adapter;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list and no-result view are looked up before super.onCreateView runs; addHeader and
        // bindItemClickListener do nothing while the list field is null.
        View view = inflater.inflate(getLayoutResource(), container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        // Pull-to-refresh is turned off and its header views hidden.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        if (pullToRefreshListView.getHeaderLayout() != null) {
            pullToRefreshListView.getHeaderLayout().hideAllViews();
        }

        noResultView = (TextView) view.findViewById(R.id.no_result);

        super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Removing the old watcher first stops repeated onResume calls from stacking watchers that
        // would each call applyFilter.
        if (searchWatcher != null) {
            searchInput.removeTextChangedListener(searchWatcher);
        }
        searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every text change, including programmatic clears, reruns the filter and shows
                // the clear button only while text remains.
                FriendsPostRemindFragment.this.applyFilter();
                if (!TextUtils.isEmpty(editable.toString())) {
                    clearButton.setVisibility(View.VISIBLE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        };
        searchInput.addTextChangedListener(searchWatcher);
    }

    public void performWatchRequest(final ProfileInfo profile) {
        // A null profile is ignored; when online profile.getUser() must be non-null because its id
        // is sent.
        if (profile == null) {
            return;
        }

        // Offline: shows a toast and after delayMillis redraws the list from the unchanged data.
        if (!NetworkUtil.hasConnection()) {
            Toaster.toastShort(R.string.network_error_message);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getPostRemindAdapter().notifyDataSetChanged();
                }
            }, delayMillis);

            return;
        }

        WatchRequest request = new WatchRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<String>() {
            @Override
            protected void onSuccess(String data) {
                // The watched flag is toggled locally only after the server accepts the request;
                // on failure the base handling runs and the list is redrawn with the flag
                // unchanged.
                profile.setWatched(!profile.getWatched());
                getPostRemindAdapter().notifyDataSetChanged();
            }

            @Override
            protected void onRequestFail(ApiResponse<String> response) {
                super.onRequestFail(response);
                getPostRemindAdapter().notifyDataSetChanged();
            }
        });

        request.perform(profile, profile.getUser().getId());
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }
}
