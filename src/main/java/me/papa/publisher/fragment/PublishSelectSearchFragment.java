/*
 * Lets the user search for accounts to mention while publishing, and pick them from the results. A
 * typed keyword is stored, and one FetchSearchAtRequest is built and then reused. Its URL is
 * assembled on each call from the path, the encoded keyword and the next cursor. Successful
 * responses are converted from InviteInfo to AtInfo and appended to a FriendSelectedAdapter.
 * Selections are toggled in PublishSelectActivity.mSelectedMap, which this fragment shares with
 * its activity. The compose button returns that map as the activity result and finishes.
 */
package me.papa.publisher.fragment;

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

public class PublishSelectSearchFragment extends BaseSelectFragment {

    private PublishSelectSearchFragment.StreamingRequestCallbacks callbacks;

    public static final String ARGUMENT_EXTRA_SEARCH_KEYWORD = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD";

    private ImageView clearButton;
    private EditText searchEditText;
    private LinearLayout searchLayout;
    private ActionbarButton searchButton;
    private ImageButton backButton, composeButton;
    protected FetchSearchAtRequest searchRequest;

    private TextView noResultView;

    private String searchKeyword;

    private FriendSelectedAdapter friendAdapter;

    /**
     * Only ids picked in this fragment are tracked here, so entries already in the shared map do
     * not count towards showing the selection bar.
     */
    private HashSet<String> selectedIds = new HashSet<String>();//选中的好友

    /**
     * From onCreate on, this points at the activity's static map, so every put or remove here is
     * also seen by the activity and the adapter.
     */
    public Map<String, AtInfo> selectedAtMap;//选中的好友

    /**
     * Set once the search layout has been animated for a first selection, so the animation runs
     * only on a change between zero and some selections.
     */
    private boolean selectionBarShown = false;

    @SuppressWarnings("rawtypes")
    @Override
    protected void constructAndPerformRequest(final boolean clear, final boolean isLoadMore) {
        // A call with clear set always goes ahead, even while a request is running; only
        // non-clearing calls are dropped while isLoading is true.
        if (isLoading && !clear) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
            return;
        }

        // The callbacks and the request are created on the first search and reused afterwards, so
        // later searches change only the keyword that buildQueryString reads.
        if (callbacks == null) {
            callbacks = createCallbacks();
        }

        if (searchRequest == null) {
            searchRequest = createSearchRequest(callbacks);
        }

        // With clear true the request is told to replace its results rather than append to them,
        // which performSearch relies on for a new keyword.
        searchRequest.setClearOnAdd(clear);
        callbacks.setLoading(clear);

        searchRequest.perform();
    }

    @SuppressWarnings("rawtypes")
    private StreamingRequestCallbacks createCallbacks() {
        return new StreamingRequestCallbacks();
    }

    /**
     * Reads searchKeyword at the moment the URL is built, so the field must be set before perform
     * is called. For the keyword "a b" the result is "?key=a+b", since URLEncoder turns spaces
     * into plus signs.
     */
    protected String buildQueryString() {

        String encodedString = null;
        try {
            encodedString = URLEncoder.encode(searchKeyword, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringBuilder builder = new StringBuilder();
        builder.append("?");
        builder.append("key");
        builder.append("=");
        builder.append(encodedString);


        return builder.toString();
    }

    @SuppressWarnings("rawtypes")
    protected FetchSearchAtRequest createSearchRequest(AbstractStreamingApiCallbacks<BaseListResponse<InviteInfo>> streamCallbacks) {
        // The anonymous request joins path, query and cursor, giving for example
        // "search/at?key=a+b" followed by whatever getNextCursorIdString adds for paging.
        return new FetchSearchAtRequest(this, 0, streamCallbacks) {

            @Override
            protected final String getUrl() {
                StringBuilder builder = new StringBuilder();
                builder.append(getPath());
                builder.append(getQueryString());
                builder.append(getNextCursorIdString());
                return builder.toString();
            }

            protected String getQueryString() {
                return buildQueryString();
            }

            @Override
            protected String getPath() {
                return "search/at";
            }
        };
    }

    /**
     * Routes request events back into the fragment's views and adapter; the loading flag is set by
     * constructAndPerformRequest and cleared on success.
     */
    protected class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<InviteInfo>> {
        private boolean loading;

        @Override
        protected void onResponse(ApiResponse<BaseListResponse<InviteInfo>> response) {
            Toaster.toastLong(R.string.could_not_refresh);
            getFriendAdapter().notifyDataSetChanged();
            super.onResponse(response);
        };

        @Override
        protected void onRequestSuccess(BaseListResponse<InviteInfo> result) {
            loading = false;

            // When the loose list is missing or empty, nothing is added, but the empty view and
            // load-more view are still updated below.
            final LooseListResponse<InviteInfo> looseListResponse = result.getLooseListResponse();
            if (looseListResponse != null) {
                if (!CollectionUtils.isEmpty(looseListResponse.getList())) {
                    final List<AtInfo> atInfoList = toAtInfoList(looseListResponse.getList());
                    getFriendAdapter().addItem(atInfoList);
                    getFriendAdapter().notifyDataSetChanged();
                    if (!CollectionUtils.isEmpty(atInfoList)) {
                        // Items whose id is already in the shared selection map are marked
                        // selected, so people picked in an earlier search still show as chosen in
                        // new results.
                        for(int i=0; i<atInfoList.size(); i++){
                            if(PublishSelectActivity.mSelectedMap.keySet().contains(atInfoList.get(i).getId())){
                                atInfoList.get(i).setSelected(true);
                            }
                        }
                    }
                }
            }

            updateEmptyView();

            pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
        }

        protected void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public void onRequestFinished() {
            // toggleLoading is called here and again in onRequestStart, so the two calls come in a
            // pair for each request.
            toggleLoading();
            pullToRefreshListView.onRefreshComplete();

        }

        @Override
        public void onRequestStart() {
            toggleLoading();
            // The no-result text is hidden while a request runs; after a success, updateEmptyView
            // decides again.
            noResultView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDiskCacheLoaded(DiskCache result) {
        // Both a disk-cache load and a cache miss hide the load-more view.
        pullToRefreshListView.showLoadMoreView(false);
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getFriendAdapter();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_publisher_at_search;
    }

    @Override
    protected int getEmptyTextResource() {
        return R.string.no_search_result;
    }

    @Override
    protected void onCacheMissing() {
        pullToRefreshListView.showLoadMoreView(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before getFriendAdapter is first called, because the adapter is built with
        // whatever selectedAtMap holds at that moment.
        selectedAtMap = PublishSelectActivity.mSelectedMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        // Pull-to-refresh is turned off and any header views are hidden.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        if(pullToRefreshListView.getHeaderLayout()!=null){
            pullToRefreshListView.getHeaderLayout().hideAllViews();
        }
        searchLayout = (LinearLayout) view.findViewById(R.id.search_layout);

        noResultView = (TextView) view.findViewById(R.id.no_result);
        clearButton = (ImageView) view.findViewById(R.id.clear);
        searchEditText = (EditText) view.findViewById(R.id.search);
        backButton =(ImageButton)view.findViewById(R.id.actionbar_transparent_back);
        searchButton = (ActionbarButton) view.findViewById(R.id.search_button);
        composeButton =(ImageButton)view.findViewById(R.id.actionbar_compose);



        searchButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        composeButton.setOnClickListener(this);

        //设置确定按钮的可用状态
        composeButton.setEnabled(true);


        setupViews();

        // The superclass call comes after the views are found and wired; its returned view is
        // ignored and the inflated one is returned.
        super.onCreateView(inflater, container, savedInstanceState);

        requestSearchFocus();
        return view;
    }

    private void setupViews() {

        searchEditText.setHint(AppContext.getContext().getString(R.string.search_at));
        // The first button state follows searchKeyword, which is null on a fresh fragment, so the
        // search button starts disabled and the clear button hidden.
        if (TextUtils.isEmpty(searchKeyword)) {
            searchButton.setEnabled(false);
            clearButton.setVisibility(View.INVISIBLE);
        } else {
            searchButton.setEnabled(true);
            clearButton.setVisibility(View.VISIBLE);
        }

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            // A search runs when the action comes without a key event, or on its key-down.
            // Returning false leaves the editor's default handling in place.
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    performSearch();
                }
                return false;
            }

        });

        searchEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Keeps the search and clear buttons in step with the text: an empty box disables
            // search and hides clear.
            public void afterTextChanged(Editable s) {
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

    /**
     * Toggles the clicked person in the shared map. On select it stores a new AtInfo built from
     * the clicked item's fields, not the item itself. The search layout animates when this
     * fragment's own selection count goes from zero to one, and back again when it returns to
     * zero. For example, selecting A then B animates once, and deselecting both animates back
     * once.
     */
    @Override
    public void onAtClick(AtInfo atInfo) {
        if (atInfo != null) {
            String id = atInfo.getId();
            String name = atInfo.getName();
            String type = atInfo.getType();
            String avatar = atInfo.getAvatar();
            String nickname = atInfo.getNickname();
            if (selectedAtMap.get(atInfo.getId()) == null) {
                selectedIds.add(id);
                selectedAtMap.put(id, new AtInfo(id, name, type, avatar, nickname));
                atInfo.setSelected(true);
                if (selectedIds.size() > 0 && !selectionBarShown) {
                    selectionBarShown = true;
                    ViewHorizontalExpandAnimation viewAnimation = new ViewHorizontalExpandAnimation(searchLayout,
                            PapaApplication.getScreenWidth() , ViewUtils.getDimenPx(R.dimen.actionbar_min_width),
                            300, false);
                    searchLayout.startAnimation(viewAnimation);
                }

            } else {
                selectedIds.remove(id);
                selectedAtMap.remove(atInfo.getId());
                atInfo.setSelected(false);
                if (selectedIds.size() <= 0 && selectionBarShown) {
                    selectionBarShown = false;
                    ViewHorizontalExpandAnimation viewAnimation = new ViewHorizontalExpandAnimation(searchLayout,
                            PapaApplication.getScreenWidth()-ViewUtils.getDimenPx(R.dimen.actionbar_min_width), ViewUtils.getDimenPx(R.dimen.actionbar_min_width),
                            300, true);
                    searchLayout.startAnimation(viewAnimation);
                }

            }
            // The adapter is refreshed in both branches so that each row's drawn selected state
            // matches the map.
            getFriendAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.clear:{

            searchEditText.setText("");
            break;
        }
        case R.id.search_button:{

            performSearch();
            break;
        }
        case R.id.actionbar_transparent_back:{

            getActivity().onBackPressed();
            break;
        }
        case R.id.actionbar_compose:{
            // The map goes into a Bundle, and the Bundle into the Intent, under the same key, so
            // the receiver must read the Bundle first and then the serializable inside it. The
            // cast throws ClassCastException if the shared map's class is not Serializable.
            Intent result = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_AT_JSON", (Serializable) selectedAtMap);
            result.putExtra("PublisherSubmitFragment.INTENT_EXTRA_AT_JSON", bundle);
            getActivity().setResult(Activity.RESULT_OK, result);
            getActivity().finish();
            break;
        }
        default:
            break;
        }
    }

    private void performSearch() {
        // An empty box does nothing. Otherwise old results are dropped, then the keyword is stored
        // and a clearing request is sent.
        if (!TextUtils.isEmpty(searchEditText.getText().toString())) {
            getFriendAdapter().clearItem();
            getFriendAdapter().notifyDataSetChanged();

            pullToRefreshListView.showLoadMoreView(true);

            searchKeyword = searchEditText.getText().toString();
            constructAndPerformRequest(true, false);
            hideKeyboard();
        }
    }

    private void requestSearchFocus() {
        // Focus and keyboard are requested after a delay, and only if the fragment is still
        // resumed, so leaving quickly does not raise the keyboard afterwards.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isResumed()) {
                    searchEditText.setFocusable(true);
                    searchEditText.setFocusableInTouchMode(true);
                    searchEditText.requestFocus();
                    showKeyboard();
                }
            }
        }, 300);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the keyboard whenever the fragment leaves the foreground, undoing the showKeyboard
        // call made by requestSearchFocus.
        hideKeyboard();
    }

    /**
     * Converts each entry field by field, keeping the order; an empty input gives an empty list.
     */
    private ArrayList<AtInfo> toAtInfoList(List<InviteInfo> listInviteInfo) {
        ArrayList<AtInfo> listAtInfo = new ArrayList<AtInfo>();
        for (int i = 0; i < listInviteInfo.size(); i++) {
            listAtInfo.add(toAtInfo(listInviteInfo.get(i)));
        }
        return listAtInfo;
    }

    private AtInfo toAtInfo(InviteInfo inviteInfo) {
        return new AtInfo(inviteInfo.getId(), inviteInfo.getName(), inviteInfo.getType(), inviteInfo.getAvatar(),inviteInfo.getNickname());
    }

    protected FriendSelectedAdapter getFriendAdapter() {
        if(friendAdapter==null){
            friendAdapter = new FriendSelectedAdapter(getActivity(), this, selectedAtMap);
        }
        return friendAdapter;
    }

}
