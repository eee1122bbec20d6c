/*
 * Lets the user search for people to mention and pick them. A search stores the typed keyword,
 * clears the adapter and sends a FetchSearchAtRequest to "search/at" with the URL-encoded key.
 * StreamingRequestCallbacks turns each returned InviteInfo into an AtInfo, appends it to the
 * adapter and marks ids already in the shared selection. Tapping a result toggles it in
 * selectedMap, which is the same map object as PublisherSelectActivity.mSelectedMap, and the
 * search bar animates on the first pick and the last unpick. The compose button returns the map to
 * the calling activity and finishes it. onCreate must run before getSelectedAdapter, because the
 * adapter is built with whatever selectedMap holds at that moment.
 */
package me.papa.publisher.fragment;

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
import me.papa.activity.PublisherSelectActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FriendSelectedAdapter;
import me.papa.animation.ViewHorizontalExpandAnimation;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FetchSearchAtRequest;
import me.papa.model.AtInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.DiskCacheResult;
import me.papa.model.InviteInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class PublisherSelectSearchFragment extends BaseSelectFragment {

    public static final String ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD = "me.papa.fragment.ARGUMENTS_KEY_EXTRA_SEARCH_KEYWORD";

    /**
     * Keyed by AtInfo id. It points at the activity's static map, so adds and removes here are
     * seen there too, and entries chosen before this screen opened are already present.
     */
    public Map<String, AtInfo> selectedMap;
    protected FetchSearchAtRequest searchRequest;
    private PublisherSelectSearchFragment.StreamingRequestCallbacks callbacks;
    private FriendSelectedAdapter selectedAdapter;

    private LinearLayout searchLayout;
    private TextView noResultView;
    private ImageView clearButton;
    private EditText searchInput;
    private ActionbarButton searchButton;
    private ImageButton backButton;
    private ImageButton composeButton;

    private String keyword;
    /**
     * Holds only the ids picked during this fragment's life, unlike selectedMap. Its size alone
     * decides the search bar animation, so unpicking an entry that was already in the map before
     * this screen opened leaves the size at zero and plays nothing.
     */
    private HashSet<String> selectedKeys = new HashSet<String>();
    /**
     * Records which of the two search bar animations ran last, so each plays once per transition
     * rather than on every tap.
     */
    private boolean expanded = false;

    /**
     * Waits 300 ms after view creation before focusing the input and opening the keyboard. The
     * isResumed check skips this if the fragment is no longer resumed by then.
     */
    private void focusSearchInputDelayed() {
        contentView.postDelayed(new Runnable() {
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

    /**
     * Converts in order, one AtInfo per InviteInfo. An empty input gives an empty list.
     */
    private ArrayList<AtInfo> toAtInfoList(List<InviteInfo> list) {
        ArrayList<AtInfo> users = new ArrayList<AtInfo>();
        for (int i = 0; i < list.size(); i++) {
            users.add(toAtInfo(list.get(i)));
        }

        return users;
    }

    private AtInfo toAtInfo(InviteInfo user) {
        AtInfo atInfo = new AtInfo(user.getId(), user.getName(), user.getType(), user.getAvatar(),
                user.getNickname());

        return atInfo;
    }

    /**
     * Sets the starting button state from keyword, which is null on a fresh fragment, so the
     * search button starts disabled and the clear button hidden. The watcher then keeps both in
     * step with the text.
     */
    private void initSearchViews() {
        searchInput.setHint(AppContext.getContext().getString(R.string.search_at));

        if (TextUtils.isEmpty(keyword)) {
            searchButton.setEnabled(false);
            clearButton.setVisibility(View.INVISIBLE);
        } else {
            searchButton.setEnabled(true);
            clearButton.setVisibility(View.VISIBLE);
        }

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // An editor action without a KeyEvent, or a key-down, starts a search. Returning
                // false leaves the default action handling in place.
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    performSearch();
                }

                return false;
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // With empty text the search button is disabled and the clear button hidden.
                // performSearch also checks for empty text, because the editor action path
                // bypasses the button.
                if (TextUtils.isEmpty(editable.toString())) {
                    clearButton.setVisibility(View.INVISIBLE);
                    searchButton.setEnabled(false);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    searchButton.setEnabled(true);
                }
            }
        });
    }

    private PublisherSelectSearchFragment.StreamingRequestCallbacks createCallbacks() {
        return new PublisherSelectSearchFragment.StreamingRequestCallbacks();
    }

    /**
     * Blank input does nothing. Otherwise the old results are removed first, then the keyword is
     * captured before the request, because buildSearchQuery reads the field when the path is
     * built. Passing true asks for a first page and gets past the isLoading guard.
     */
    private void performSearch() {
        if (!TextUtils.isEmpty(searchInput.getText().toString())) {
            getSelectedAdapter().clearItem();
            getSelectedAdapter().notifyDataSetChanged();

            listView.showLoadMoreView(true);
            keyword = searchInput.getText().toString();
            constructAndPerformRequest(true);
            hideKeyboard();
        }
    }

    @Override
    protected void hideLoadMore() {
        listView.showLoadMoreView(false);
    }
    /**
     * Builds the path from "search/at", then "?key=" with the encoded keyword, then whatever
     * getNextCursorIdString returns. For example, the keyword "a b" gives "search/at?key=a+b"
     * followed by the cursor part.
     */
    protected FetchSearchAtRequest createSearchRequest(
            AbstractStreamingApiCallbacks<BaseListResponse<InviteInfo>> callbacks) {
        return new FetchSearchAtRequest(this, 0, callbacks) {
            @Override
            protected final String buildRequestPath() {
                return String.format("%s%s%s", getBasePath(), getQueryString(), getNextCursorIdString());
            }

            @Override
            protected String getBasePath() {
                return "search/at";
            }

            protected String getQueryString() {
                return buildSearchQuery();
            }
        };
    }

    @Override
    protected void onCacheLoaded(DiskCacheResult diskCacheResult) {
        listView.showLoadMoreView(false);
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd) {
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
        searchRequest.setClearOnAdd(clearOnAdd);

        callbacks.setLoading(clearOnAdd);

        searchRequest.perform();
    }

    @Override
    protected AbstractAdapter getAdapter() {
        return getSelectedAdapter();
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_publisher_at_search;
    }

    @Override
    protected int getEmptyMessageResId() {
        return R.string.no_search_result;
    }

    /**
     * URLEncoder with UTF-8 turns "a b&c" into "a+b%26c". If encoding throws, for example because
     * keyword is null, key stays null and the result is the literal "?key=null".
     */
    protected String buildSearchQuery() {
        String key = null;
        try {
            key = URLEncoder.encode(keyword, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "?key=" + key;
    }
    @Override
    public void onAtClick(AtInfo at) {
        if (at != null) {
            String friendId = at.getId();
            String nickname = at.getName();
            String type = at.getType();
            String avatar = at.getAvatar();
            String name = at.getNickname();
            if (selectedMap.get(at.getId()) == null) {
                selectedKeys.add(friendId);
                selectedMap.put(friendId, new AtInfo(friendId, nickname, type, avatar, name));
                at.setSelected(true);

                // On the first pick of this session, animates searchLayout from the full screen
                // width to actionbar_min_width. The expanded flag stops later picks from replaying
                // it.
                if (selectedKeys.size() > 0 && !expanded) {
                    expanded = true;
                    ViewHorizontalExpandAnimation animation = new ViewHorizontalExpandAnimation(
                            searchLayout, PapaApplication.getScreenWidth(), ViewUtils.getDimenPx(R.dimen.actionbar_min_width), 300, false);
                    searchLayout.startAnimation(animation);
                }
            } else {
                selectedKeys.remove(friendId);
                selectedMap.remove(at.getId());
                at.setSelected(false);

                // When the last id picked in this session is removed, plays the reverse animation
                // from screen width minus actionbar_min_width.
                if (selectedKeys.size() <= 0 && expanded) {
                    expanded = false;
                    ViewHorizontalExpandAnimation animation = new ViewHorizontalExpandAnimation(
                            searchLayout, PapaApplication.getScreenWidth() - ViewUtils.getDimenPx(R.dimen.actionbar_min_width), ViewUtils.getDimenPx(R.dimen.actionbar_min_width), 300, true);
                    searchLayout.startAnimation(animation);
                }
            }

            // Redraws the list so the selected marks match the map after either branch.
            getSelectedAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clear:
                searchInput.setText("");
                break;
            case R.id.search_button:
                performSearch();
                break;
            case R.id.actionbar_transparent_back:
                getActivity().onBackPressed();
                break;
            // Nests the map in a Bundle under the key string, then puts that Bundle in the result
            // intent under the same key. The cast throws ClassCastException if the map
            // implementation is not Serializable.
            case R.id.actionbar_compose:
                Intent intent = new Intent();
                Bundle selectedBundle = new Bundle();
                selectedBundle.putSerializable(
                        "PublisherSubmitFragment.INTENT_EXTRA_AT_JSON", (Serializable) selectedMap);
                intent.putExtra(
                        "PublisherSubmitFragment.INTENT_EXTRA_AT_JSON", selectedBundle);
                getActivity().setResult(getActivity().RESULT_OK, intent);
                getActivity().finish();

                break;
            default:
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the adapter is first created, since getSelectedAdapter hands selectedMap
        // to the adapter once and never again.
        selectedMap = PublisherSelectActivity.mSelectedMap;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        // Pull-to-refresh is switched off and its header hidden, so the list changes only through
        // searches and paging.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        if (listView.getHeaderLayout() != null) {
            listView.getHeaderLayout().hideAllViews();
        }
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
        composeButton.setEnabled(true);

        initSearchViews();
        // The view returned by super.onCreateView is ignored; the view inflated here is the one
        // returned.
        super.onCreateView(inflater, container, savedInstanceState);

        focusSearchInputDelayed();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the keyboard when the fragment pauses, so it does not stay open after the user
        // leaves.
        hideKeyboard();
    }

    /**
     * Created lazily once. It keeps whichever selectedMap reference existed at that moment.
     */
    protected FriendSelectedAdapter getSelectedAdapter() {
        if (selectedAdapter == null) {
            selectedAdapter = new FriendSelectedAdapter(getActivity(), this,
                    selectedMap);
        }

        return selectedAdapter;
    }
    protected class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<InviteInfo>> {

        private boolean loading;

        /**
         * Shows the could_not_refresh toast and redraws the list before handing the response to
         * the base class.
         */
        @Override
        protected void onResponse(ApiResponse<BaseListResponse<InviteInfo>> res) {
            Toaster.toastLong(R.string.could_not_refresh);
            getSelectedAdapter().notifyDataSetChanged();
            super.onResponse(res);
        }

        /**
         * Results are appended, not replaced; an earlier clear comes from performSearch. A missing
         * or empty list adds nothing but still runs the steps after the block.
         */
        @Override
        protected void onRequestSuccess(BaseListResponse<InviteInfo> res) {
            loading = false;

            LooseListResponse<InviteInfo> looseList = res.getLooseListResponse();
            if (looseList != null&& !CollectionUtils.isEmpty(looseList.getList())) {
                final List<AtInfo> atInfoList = toAtInfoList(looseList.getList());
                getSelectedAdapter().addItem(atInfoList);
                getSelectedAdapter().notifyDataSetChanged();

                // Init select buttons
                if (!CollectionUtils.isEmpty(atInfoList)) {
                    for (int index=0; index<atInfoList.size(); index++) {
                        // Looks ids up in the activity's static map directly. Any result picked
                        // earlier, even in another search, therefore shows as selected.
                        if (PublisherSelectActivity.mSelectedMap.keySet().contains(atInfoList.get(index).getId())) {
                            atInfoList.get(index).setSelected(true);
                        }
                    }
                }
            }
            // Runs whether or not items arrived. Afterwards the load-more footer is shown only
            // when isNeedLoadMore allows another page.
            afterListLoaded();

            listView.showLoadMoreView(isNeedLoadMore());
        }

        protected void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public void onRequestFinished() {
            // toggleLoading is called once at start and once at finish, so the two calls pair up
            // for each request.
            toggleLoading();
            listView.onRefreshComplete();
        }

        @Override
        public void onRequestStart() {
            toggleLoading();
            // Hides the no-result view when a request starts, so it does not show beside results
            // that are still loading.
            noResultView.setVisibility(View.GONE);
        }
    }
}
