/*
 * Lets the user search by keyword for people to @mention, mark results, and return the chosen set
 * to the caller. Nothing loads on open: loadInitial and onCacheLoaded only hide the footer, and
 * results arrive only after performSearch sends "search/at" with the URL-encoded keyword. The
 * callbacks turn each InviteInfo into an AtInfo and append it to the adapter. Picks go straight
 * into PublishSelectActivity.mSelectedMap, which other pages also read. The search bar narrows
 * when the first pick is made here and widens when the last is removed. The compose button puts
 * the map in the activity result and finishes the activity.
 */
package me.papa.publish.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.activity.PublishSelectActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FriendSelectedAdapter;
import me.papa.animation.ViewHorizontalExpandAnimation;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchSearchAtRequest;
import me.papa.model.AtInfo;
import me.papa.model.DiskCache;
import me.papa.model.InviteInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class PublishSelectSearchFragmentPublish extends PublishBaseSelectFragment {

    protected FetchSearchAtRequest searchRequest;

    public static final String ARGUMENT_EXTRA_SEARCH_KEYWORD = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD";

    /**
     * Set in onCreate to the activity's static map itself, so every put and remove here changes
     * the selection shared with other pages.
     */
    public Map<String, AtInfo> selectedAts;

    protected class StreamingRequestCallbacks extends
            AbstractStreamingApiCallbacks<BaseListResponse<InviteInfo>> {
        /**
         * Set by constructAndPerformRequest before each call and reset to false when a page
         * arrives.
         */
        private boolean clearOnAdd;

        @Override
        protected void onResponse(ApiResponse<BaseListResponse<InviteInfo>> response) {
            // The could-not-refresh toast is shown before the base class handles the response.
            Toaster.toastLong(R.string.could_not_refresh);
            getSearchAdapter().notifyDataSetChanged();
            super.onResponse(response);
        }

        @Override
        protected void onSuccess2(final BaseListResponse<InviteInfo> response) {

            this.clearOnAdd = false;
            final LooseListResponse<InviteInfo> looseListResponse = response
                    .getLooseListResponse();
            // An absent or empty list adds nothing, but the empty view and footer are still
            // updated below.
            if (looseListResponse != null && !CollectionUtils.isEmpty(looseListResponse.getList())) {

                List<AtInfo> friendList = convertInvites(looseListResponse.getList());

                getSearchAdapter().addItem(friendList);

                getSearchAdapter().notifyDataSetChanged();

                if (!CollectionUtils.isEmpty(friendList)) {
                    // Results already in the shared selection map are marked as selected.
                    for (int i = 0; i < friendList.size(); i++) {
                        if (PublishSelectActivity.mSelectedMap.keySet()
                                .contains(friendList.get(i).getId()))
                            friendList.get(i).setSelected(true);
                    }

                }

            }
            updateEmptyView();
            listView.showLoadMoreView(isNeedLoadMore());
        }

        protected void setClearOnAdd(boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
            // The no-result text is hidden while a search runs so it doesn't show over a loading
            // list.
            noResultView.setVisibility(View.GONE);
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            listView.onRefreshComplete();
        }
    }

    private ArrayList<AtInfo> convertInvites(final List<InviteInfo> inviteInfos) {
        final ArrayList<AtInfo> atInfos = new ArrayList<AtInfo>();

        for (int i = 0; i < inviteInfos.size(); i++) {
            atInfos.add(toAtInfo(inviteInfos.get(i)));
        }

        return atInfos;
    }

    private AtInfo toAtInfo(final InviteInfo inviteInfo) {

        // The invite's own type is kept, unlike the follow page, which fixes the type; its
        // nickname goes in the last slot.
        return new AtInfo(inviteInfo.getId(), inviteInfo.getName(), inviteInfo.getType(), inviteInfo.getAvatar(), inviteInfo.getNickname());
    }

    private PublishSelectSearchFragmentPublish.StreamingRequestCallbacks callbacks;

    private EditText searchInput;


    private LinearLayout searchLayout;

    private TextView noResultView;

    private ImageView clearButton;

    private ActionbarButton searchButton;

    private ImageButton backButton;

    private ImageButton composeButton;

    private FriendSelectedAdapter adapter;

    private String keyword;

    /**
     * Only the ids picked on this page, used to decide when the search bar should narrow or widen;
     * people picked on other pages are not counted.
     */
    private HashSet<String> selectedIds = new HashSet<String>();

    /**
     * True while the search bar is in its narrowed state, so each animation runs once per change
     * of state.
     */
    private boolean expanded = false;


    private void initSearchBox() {
        searchInput.setHint(AppContext.getContext().getString(R.string.search_at));

        // The search button and the clear icon follow the stored keyword when the box is first set
        // up, and the text watcher below keeps them in step after that.
        if (TextUtils.isEmpty(keyword)) {
            searchButton.setEnabled(false);
            clearButton.setVisibility(View.INVISIBLE);
        } else {
            searchButton.setEnabled(true);
            clearButton.setVisibility(View.VISIBLE);
        }

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // An editor action without a key event, or a key-down, starts a search. Returning
                // false leaves the default IME handling in place.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    performSearch();
                }
                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty box hides the clear icon and disables search, matching performSearch,
                // which ignores empty input.
                if (TextUtils.isEmpty(s.toString())) {
                    clearButton.setVisibility(View.INVISIBLE);
                    searchButton.setEnabled(false);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    searchButton.setEnabled(true);
                }
            }
        });


    }


    private PublishSelectSearchFragmentPublish.StreamingRequestCallbacks createCallbacks() {
        return new PublishSelectSearchFragmentPublish.StreamingRequestCallbacks();
    }


    private void performSearch() {
        // A search clears the old results, shows the load-more footer, saves the keyword for
        // buildSearchQuery, and requests with clearOnAdd true.
        if (!TextUtils.isEmpty(searchInput.getText().toString())) {
            getSearchAdapter().clearItem();
            getSearchAdapter().notifyDataSetChanged();
            listView.showLoadMoreView(true);
            keyword = searchInput.getText().toString();
            constructAndPerformRequest(true, false);
            hideKeyboard();
        }
    }

    private void focusSearchInput() {
        // Focus and the keyboard come 300 ms later, and only if the fragment is still resumed by
        // then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (isResumed()) {
                    searchInput.setFocusable(true);
                    searchInput.setFocusableInTouchMode(true);
                    searchInput.requestFocus();
                    showKeyboard();
                }
            }
        }, 300);
    }

    protected FetchSearchAtRequest createSearchRequest(AbstractStreamingApiCallbacks<BaseListResponse<InviteInfo>> streamingRequestCallbacks) {

        return new FetchSearchAtRequest(this, 0, streamingRequestCallbacks) {

            @Override
            protected String getSearchPath() {
                return "search/at";
            }

            @Override
            protected final String getPath() {
                // For the keyword "cat", the path starts "search/at?key=cat" and then has the
                // cursor string added.
                return String.format("%s%s%s", getSearchPath(), getQueryString(),
                        getNextCursorIdString());
            }

            protected String getQueryString() {
                return buildSearchQuery();
            }
        };
    }

    @Override
    protected void onCacheLoaded(DiskCache diskCache) {
        // A cached list does not reopen the footer, since nothing should load until a search is
        // made.
        listView.showLoadMoreView(false);
    }

    @Override
    protected void loadInitial() {
        // Opening the page sends no request; the list stays empty until the user searches.
        listView.showLoadMoreView(false);
    }

    @Override
    protected void constructAndPerformRequest(final boolean clearOnAdd,
                                              final boolean incrementPageNum) {

        // A new search (clearOnAdd true) goes ahead even while a request runs; only paging calls
        // are dropped while loading.
        if (isLoading && !clearOnAdd) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
            return;
        }

        if (callbacks == null) {
            callbacks = createCallbacks();
        }

        if (searchRequest == null) {
            searchRequest = createSearchRequest(callbacks);
        }

        // The request and the callbacks get the same flag for each call.
        searchRequest.setClearOnAdd(clearOnAdd);
        callbacks.setClearOnAdd(clearOnAdd);
        searchRequest.perform();
    }


    @Override
    protected int getEmptyTextResource() {
        return R.string.no_search_result;
    }

    @Override
    protected AbstractAdapter getAdapter() {
        // The base class's adapter is this same search adapter, so both paths see the same rows.
        return getSearchAdapter();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_publish_at_search;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedAts = PublishSelectActivity.mSelectedMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);

        if (listView.getHeaderLayout() != null)
            listView.getHeaderLayout().hideAllViews();

        searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);
        noResultView = (TextView) view.findViewById(R.id.no_result);

        clearButton = (ImageView) view.findViewById(R.id.clear);
        searchInput = (EditText) view.findViewById(R.id.search);


        backButton = (ImageButton) view.findViewById(R.id.actionbar_transparent_back);

        searchButton = (ActionbarButton) view.findViewById(R.id.search_button);


        composeButton = (ImageButton) view.findViewById(R.id.actionbar_compose);


        searchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        composeButton.setOnClickListener(this);
        // Compose stays enabled even with nothing picked, so the user can return an empty
        // selection.
        composeButton.setEnabled(true);


        // The search box is set up before the base view setup, and the delayed focus is queued
        // last.
        initSearchBox();
        super.onCreateView(inflater, container, savedInstanceState);

        focusSearchInput();


        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hiding the keyboard on pause keeps it from staying up over the next screen.
        hideKeyboard();
    }

    protected FriendSelectedAdapter getSearchAdapter() {
        if (adapter == null)
            adapter = new FriendSelectedAdapter(getActivity(), this, selectedAts);
        return adapter;
    }

    protected String buildSearchQuery() {
        String encodedKeyWord = null;
        try {
            // The keyword is URL-encoded before it goes in the query; "a b" becomes "a+b".
            encodedKeyWord = URLEncoder.encode(keyword, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "?key=" + encodedKeyWord;
    }


    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.clear:
                searchInput.setText("");
                break;
            case R.id.search_button:
                performSearch();
                break;
            case R.id.actionbar_compose:

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The shared map itself is put in a bundle as Serializable, and that bundle is put
                // under the same key in the result intent.
                bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_AT_JSON", (Serializable) selectedAts);
                intent.putExtra("PublishCommitFragment.INTENT_EXTRA_AT_JSON", bundle);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                break;
            case R.id.actionbar_transparent_back:
                // Back goes through the activity's own back handling rather than finishing
                // directly.
                getActivity().onBackPressed();
                break;
        }
    }

    @Override
    public void onAtClick(AtInfo atInfo) {

        if (atInfo != null) {

            String id = atInfo.getId();
            String nickname = atInfo.getName();
            String userType = atInfo.getType();
            String avatar = atInfo.getAvatar();
            String name = atInfo.getNickname();

            // An absent id means select; the new AtInfo takes name as its nickname and nickname as
            // its name, reversing how toAtInfo built the row.
            if (selectedAts.get(atInfo.getId()) == null) {

                selectedIds.add(id);

                selectedAts.put(id, new AtInfo(id, nickname, userType, avatar, name));
                atInfo.setSelected(true);
                // shrink the search bar to make room for the compose button
                if (selectedIds.size() > 0 && expanded == false) {
                    // Right after an add the id set is never empty, so only the expanded flag
                    // decides whether the bar narrows.
                    expanded = true;
                    ViewHorizontalExpandAnimation expandAnim = new ViewHorizontalExpandAnimation(
                            searchLayout, PapaApplication.getScreenWidth(),
                            ViewUtils.getDimenPx(R.dimen.actionbar_min_width), 300, false);
                    searchLayout.startAnimation(expandAnim);
                }

            } else {
                selectedIds.remove(id);
                selectedAts.remove(atInfo.getId());
                atInfo.setSelected(false);

                // The bar widens again only when no ids picked on this page remain and it is
                // currently narrowed.
                if (selectedIds.size() <= 0 && expanded == true) {
                    expanded = false;
                    ViewHorizontalExpandAnimation expandAnim = new ViewHorizontalExpandAnimation(
                            searchLayout,
                            PapaApplication.getScreenWidth()
                                    - ViewUtils.getDimenPx(R.dimen.actionbar_min_width),
                            ViewUtils.getDimenPx(R.dimen.actionbar_min_width), 300, true);
                    searchLayout.startAnimation(expandAnim);
                }
            }

                // The list is redrawn on every toggle so the row's checkmark matches the shared
                // map.
                getSearchAdapter().notifyDataSetChanged();

        }
    }
}
