/*
 * Lets the user search for people to mention and toggle them in a selection map, which is then
 * returned to the calling Activity. A search from the button or the keyboard's search action
 * stores the keyword and reloads the first page. loadData builds a FetchSearchAtRequest whose URL
 * carries the URL-encoded keyword and the cursor. StreamingRequestCallbacks turns the returned
 * InviteInfo items into AtInfo, marks those already chosen and toggles the empty message. Tapping
 * a row adds or removes it in selectedUsers, and the back label puts that map into the result
 * Intent and finishes the Activity.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.papa.R;
import me.papa.activity.PublisherSelectActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FriendSelectedAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FetchSearchAtRequest;
import me.papa.model.AtInfo;
import me.papa.model.InviteInfo;
import me.papa.model.InviteListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class PublisherSelectFragmentSearch extends BaseListFragment implements View.OnClickListener {
    /**
     * Raw map of user id to AtInfo. It is set from PublisherSelectActivity.mSelectedMap in
     * onCreate and replaced by the "map" argument in onActivityCreated.
     */
    public Map selectedUsers;

    private EditText searchInput;

    private TextView searchButton;

    protected FetchSearchAtRequest searchRequest;

    /**
     * Last searched text; set by performSearch or from the arguments and read by buildKeywordParam
     * whenever a URL is built, including for next pages.
     */
    private String keyword;

    /**
     * Shows the no-results message when the adapter is empty after a response, and is hidden
     * otherwise.
     */
    TextView emptyView;

    private FriendSelectedAdapter adapter;

    public class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {

        private final PublisherSelectFragmentSearch fragment;

        /**
         * Set through setRefresh before the page request; true makes onSuccess drop earlier
         * results, and it is reset after use so later pages append.
         */
        private boolean refresh;

        protected StreamingRequestCallbacks(PublisherSelectFragmentSearch fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(Object data) {
            InviteListResponse response = (InviteListResponse) data;

            if (this.refresh) {
                this.fragment.getAdapter().clearItem();
            }

            this.refresh = false;

            PublisherSelectFragmentSearch fragment = this.fragment;
            // Results arrive as InviteInfo and are copied into new AtInfo objects; the selection
            // marks below are set on these copies.
            List<AtInfo> result = fragment.tranInviteListToAtInfoList(response.getItems());

            this.fragment.setNextCursorId(response.getLastId());

            this.fragment.getAdapter().addItem(result);
            this.fragment.getAdapter().notifyDataSetChanged();
            // Items whose id is already a key in PublisherSelectActivity.mSelectedMap are marked
            // selected; this check reads that static map, not selectedUsers.
            if (!CollectionUtils.isEmpty(result)) {
                for (int i = 0; i < result.size(); i++) {
                    if (PublisherSelectActivity.mSelectedMap.keySet().contains(result.get(i).getId())) {
                        result.get(i).setSelected(true);
                    }
                }
            }
            // empty view
            if (this.fragment.getAdapter().getCount() == 0) {
                this.fragment.emptyView.setText(R.string.empty_msg_search_user);
                this.fragment.emptyView.setVisibility(View.VISIBLE);
            } else {
                this.fragment.emptyView.setVisibility(View.GONE);
            }

            this.fragment.listView.showLoadMoreView(this.fragment.isLoadMoreEnabled());
        }

        @Override
        protected void onError(ApiResponse response) {
            Toaster.show(this.fragment.getActivity(), R.string.unknown_error_message);
            this.fragment.getAdapter().notifyDataSetChanged();
            super.onError(response);
        }

        @Override
        public void onRequestStart() {
            this.fragment.toggleLoading();
        }

        @Override
        public void onRequestFinished() {
            this.fragment.toggleLoading();
            this.fragment.listView.onRefreshComplete();
        }

        protected void setRefresh(boolean refresh) {
            this.refresh = refresh;
        }

    }

    /**
     * Blank input is ignored; otherwise the keyword is replaced and the list reloaded from its
     * first page.
     */
    final void performSearch() {
        if (!TextUtils.isEmpty(searchInput.getText().toString())) {
            keyword = searchInput.getText().toString();
            this.loadData(true);
        }
    }

    @Override
    protected final void loadData(boolean refresh) {
        // Only next-page loads are dropped while a request runs; a refresh still goes ahead, so a
        // new search is not blocked by an earlier one.
        if (loading == true && !refresh) {
            Log.d("TAG", "Is loading already set, not performing request");
            return;
        }

        final StreamingRequestCallbacks callbacks = new StreamingRequestCallbacks(this);
        this.searchRequest = new FetchSearchAtRequest(this, callbacks) {
            @Override
            protected String buildUrl() {
                // Example: keyword "ab" gives "search/at", then the count string, "&key=ab" and
                // the cursor string, in that order.
                return String.format("%s%s%s%s", this.getBasePath(), this.getCountString(),
                            buildKeywordParam(), this.getNextCursorIdString());
            }

            @Override
            protected String getBasePath() {
                return "search/at";
            }
        };

        if (this.searchRequest != null) {

            callbacks.setRefresh(refresh);

            if (refresh) {
                this.searchRequest.loadFirstPage();
            } else {
                this.searchRequest.loadNextPage();
            }
        }
    }

    /**
     * Encodes the keyword in UTF-8 URL form, so "a b" becomes "a+b" and "&" becomes "%26", keeping
     * it from splitting the query string.
     */
    protected final String buildKeywordParam() {
        String keywordStr = null;
        try {
            keywordStr = URLEncoder.encode(keyword, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "&key=" + keywordStr;
    }
    
    /**
     * Copies id, name, type, avatar and nickname of each InviteInfo into a new AtInfo in input
     * order; an empty input gives an empty list.
     */
    private List tranInviteListToAtInfoList(List list) {
        List atInfoList = new ArrayList();
        for (int i = 0; i < list.size(); i++) {
            InviteInfo inviteInfo = (InviteInfo) list.get(i);
            AtInfo atInfo = new AtInfo(inviteInfo.getId(), inviteInfo.getName(), inviteInfo.getType(), inviteInfo.getAvatar(),
                    inviteInfo.getNickname());
            atInfoList.add(atInfo);
        }
        return atInfoList;
    }

    @Override
    protected final AbstractAdapter getAdapter() {
        if (this.adapter == null) {
            // Created lazily and given the selectedUsers map so rows can show their selection
            // state.
            this.adapter = new FriendSelectedAdapter(this.getActivity(), this, selectedUsers);
        }

        return this.adapter;
    }

    @Override
    protected final void setupItemClickListener() {
        if (this.listView != null) {
            this.listView.getRefreshableView()
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            int headerViewCount = getListHeaderViewsCount();
                            // Positions include header rows, so the adapter index is the position
                            // minus the header count.
                            if (position >= 0 && position < getAdapter().getCount() + headerViewCount) {
                                AtInfo item = (AtInfo) getAdapter().getItem(position - headerViewCount);
                                String itemId = item.getId();
                                String itemName = item.getName();
                                String itemType = item.getType();
                                String itemAvatar = item.getAvatar();
                                String itemNickname = item.getNickname();
                                if (item != null) {
                                    // Toggles membership by id: an absent id adds a fresh AtInfo
                                    // copy and marks the row, a present one is removed and the
                                    // mark cleared; the redraw then shows the new state.
                                    if (selectedUsers.get(item.getId()) == null) {
                                        selectedUsers.put(itemId, new AtInfo(itemId, itemName, itemType, itemAvatar, itemNickname));
                                        item.setSelected(true);
                                    } else {
                                        selectedUsers.remove(item.getId());
                                        item.setSelected(false);
                                    }
                                    getAdapter().notifyDataSetChanged();
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar(this) {
            private View backIcon;

            @Override
            public View createActionBarView(LayoutInflater inflater, ViewGroup container) {

                final View v = inflater.inflate(R.layout.fragment_share_label, container);

                // The back label goes through onClick, which returns the selection as the Activity
                // result instead of plain navigation.
                backIcon = v.findViewById(R.id.label_back);
                backIcon.setOnClickListener(PublisherSelectFragmentSearch.this);

                return v;
            }

            @Override
            public boolean isHomeAsUp() {
                return true;
            }

            @Override
            public boolean hasMenu() {
                return false;
            }

            @Override
            public String getTitle() {
                return getActivity().getString(R.string.at_someone);
            }

        };
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle arguments = this.getArguments();
        // The picker's selection, passed by PublisherSelectFragment, overrides the map taken in onCreate.
        selectedUsers = (Map) arguments.getSerializable("PublisherSelectFragment.INTENT_EXTRA_AT_MAP");
        // A keyword in the arguments is only put into the input field; no search starts here.
        if (arguments != null && arguments.containsKey("me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD")) {
            this.keyword = arguments.getString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD");
            this.searchInput.setText(this.keyword);
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.label_back:
                // The selection map goes into a Bundle under "data", which is itself an Intent
                // extra named "data", returned with RESULT_OK before the Activity closes.
                Intent data = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("data", (Serializable) selectedUsers);
                data.putExtra("data", bundle);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
                break;
            case R.id.search_button:
                performSearch();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Starts from PublisherSelectActivity's static selection map, assigned before
        // super.onCreate runs.
        this.selectedUsers = PublisherSelectActivity.mSelectedMap;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_discover_search, container, false);

        this.listView = (PullToRefreshListView) v.findViewById(R.id.search_list);
        // Doesn't currently support pull to refresh
        this.listView.setMode(PullToRefreshBase.Mode.DISABLED);
        // Any header layout is hidden as well, since pull to refresh is off.
        if (this.listView.getHeaderLayout() != null) {
            this.listView.getHeaderLayout().hideAllViews();
        }

        searchInput = (EditText) v.findViewById(R.id.search_input);

        emptyView = (TextView) v.findViewById(R.id.empty);

        searchButton = (TextView) v.findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);

        searchInput.setHint(getResources().getString(R.string.search_user_type_hint));
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning false leaves the action unconsumed, so default handling still follows
                // the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    performSearch();
                }
                return false;
            }
        });
        // super.onCreateView runs after listView and the other views are assigned; its return
        // value is ignored and this layout is returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return v;
    }

    @Override
    public void onPause() {
        // Hides the keyboard whenever the fragment pauses, before the base class handles the
        // pause.
        this.hideKeyboard();
        super.onPause();
    }
}
