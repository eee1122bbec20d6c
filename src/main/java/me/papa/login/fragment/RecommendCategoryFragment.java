/*
 * Shows a list of recommended categories loaded page by page from the server, and lets the user
 * pick categories by title. Picks go into a shared title set, and the action bar button's text and
 * enabled state are refreshed after each toggle. On confirm, the users and tags of the picked
 * categories are followed and subscribed. Then the screen either moves on to the friend list or
 * home (registration) or just finishes. Arguments are read in onCreate before onCreateView uses
 * them, and no list request runs until the InviteAndRecommendTask started in onActivityCreated
 * reports back and sets loadReady.
 */
package me.papa.login.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.RecommendCategoryAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchRegisterRecommendListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.api.request.NoResultRequest;
import me.papa.api.request.TagSubscribeRequest;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.BaseListFragment;
import me.papa.home.activity.HomeActivity;
import me.papa.utils.ThirdPartyShareUtil;
import me.papa.model.InternalInfo;
import me.papa.model.Meta;
import me.papa.model.ParamsInfo;
import me.papa.model.RecommendRegisterInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.task.InviteAndRecommendTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Log;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.ActionbarButton;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * 注册用户兴趣选择.
 */
public class RecommendCategoryFragment extends BaseListFragment {
    /**
     * Argument keys read in onCreate; the register source is compared with KEY_QQWEIBO in
     * onCreateView.
     */
    public static final String ARGUMENTS_KEY_EXTRA_REGISTER_SOURCE = "register_source";

    public static final String ARGUMENTS_KEY_EXTRA_SINA_ACCESS_TOKEN = "sina_access_token";

    public static final String ARGUMENTS_KEY_EXTRA_QZONE_ACCESS_TOKEN = "qzone_access_token";

    public static final String ARGUMENTS_KEY_EXTRA_QZONE_OPENID = "qzone_open_id";

    /**
     * 是否注册.
     */
    public static final String ARGUMENTS_KEY_EXTRA_IS_REGISTER = "me.papa.fragment.RegisterCategoryFragment.ARGUMENTS_KEY_EXTRA_IS_REGISTER";
    public static final String ARGUMENTS_KEY_EXTRA_HAS_FRIENDS = "has_friends";
    public static final String ARGUMENTS_KEY_EXTRA_SELECT_CATAGORY = "select_category";
    /**
     * When registerSource equals this value, onCreateView passes the QZone token and open id from
     * the arguments to shareUtil.syncQQOnRegister.
     */
    public static final String KEY_QQWEIBO = "qqweibo";
    public static final String KEY_WEIBO = "weibo";
    /**
     * 用户必须选择的分类数量.
     */
    public static final int LIMITED_COUNT = 2;
    /**
     * Created on the first allowed load and reused afterwards; later loads change only its clear
     * and cache flags.
     */
    protected FetchRegisterRecommendListRequest registerRequest;
    private TextView headerTitle;
    protected ActionbarButton actionButton;
    private RecommendCategoryAdapter categoryAdapter;
    private String registerSource;
    private String qzoneAccessToken;
    private String qzoneOpenId;
    /**
     * Category titles are the identity of a selection: applySelection applies every listed
     * category whose title is in this set, so two categories with the same title are applied
     * together.
     */
    private HashSet<String> selectedCategories = new HashSet<String>();
    private RecommendCategoryFragment.StreamingRequestCallbacks callbacks;
    /**
     * Stays false until the InviteAndRecommendTask result arrives, and any load asked for before
     * then is dropped rather than queued.
     */
    private boolean loadReady;
    /**
     * Set from the task result; it chooses the friend list over home after selection, and the
     * "next" over the "done" button text.
     */
    private boolean hasFriends;
    /**
     * Defaults to true; onCreate overwrites it from the arguments, and a missing key also gives
     * true.
     */
    boolean isRegister = true;
    private String sinaAccessToken;
    public ThirdPartyShareUtil shareUtil;

    protected class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<RecommendRegisterInfo>> {
        /**
         * When true, a successful response first empties the adapter, so a first load replaces the
         * list instead of appending to it.
         */
        private boolean clearOnAdd;

        @Override
        public void onRequestStart() {
            // Paired with the toggleLoading call in onRequestFinished, which marks the request as
            // ended.
            toggleLoading();
        }

        @Override
        protected void onRequestFail(final ApiResponse<BaseListResponse<RecommendRegisterInfo>> response) {
            // The adapter is still notified on failure so the items already loaded are redrawn.
            Toaster.toastLong(R.string.could_not_refresh);
            getRecommendAdapter().notifyDataSetChanged();
            super.onRequestFail(response);
        }

        @Override
        protected void onSuccess(final BaseListResponse<RecommendRegisterInfo> response) {
            // Clearing happens before the null checks, so a clearing load whose response has no
            // list still leaves the adapter empty.
            if (clearOnAdd) {
                getRecommendAdapter().clearItem();
            }
            if (response != null) {
                final LooseListResponse<RecommendRegisterInfo> listResponse = response.getLooseListResponse();
                if (listResponse != null) {
                    final List<RecommendRegisterInfo> items = listResponse.getList();
                    final RecommendCategoryAdapter adapter = getRecommendAdapter();
                    adapter.addItem(items);
                    // The cursor and has-more flag are kept for the next page; if the list
                    // response is null the previous values stay, and showLoadMoreView below uses
                    // whichever is current.
                    setNextCursorId(listResponse.getNextCursorId());
                    setNeedLoadMore(listResponse.getHasMore());
                }
            }
            getRecommendAdapter().notifyDataSetChanged();
            pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
        }

        @Override
        public void onRequestFinished() {
            toggleLoading();
            pullToRefreshListView.onRefreshComplete();
        }

        private void setClearOnAdd(final boolean clearOnAdd) {
            this.clearOnAdd = clearOnAdd;
        }
    }

    /**
     * Construct request and get results.
     *
     * @param clearOnAdd if response should clear adapter
     */
    @Override
    protected void constructAndPerformRequest(final boolean clearOnAdd, boolean clear) {
        // Three guards, in order: the fragment is detached, the task result has not arrived, or a
        // load is already running; each returns without a request.
        if (getActivity() == null) {
            Log.d(getSimpleName(), "Fragment not attached to Activity");
            return;
        }
        if (!loadReady) {
            return;
        }
        if (isLoading) {
            Log.d(getSimpleName(), "Is loading already set, not performing request");
            return;
        }
        if (callbacks == null) {
            callbacks = createCallbacks();
        }

        if (registerRequest == null) {
            registerRequest = createRecommendRequest(callbacks);
        }
        // The one flag drives both caching and clearing: a clearing first load is cached and
        // appended pages are not, and the callbacks get the same flag so their success handler
        // clears to match.
        registerRequest.setClearOnAdd(clearOnAdd);
        registerRequest.setNeedCache(clearOnAdd);
        callbacks.setClearOnAdd(clearOnAdd);
        registerRequest.perform();
    }

    private RecommendCategoryFragment.StreamingRequestCallbacks createCallbacks() {
        return new RecommendCategoryFragment.StreamingRequestCallbacks();
    }

    protected FetchRegisterRecommendListRequest createRecommendRequest(final AbstractStreamingApiCallbacks<BaseListResponse<RecommendRegisterInfo>> callbacks) {
        // Overridable so a subclass can supply its own request; it is built with this fragment, a
        // fixed request id and the shared callbacks.
        return new FetchRegisterRecommendListRequest(this, R.id.request_id_recommend_category, callbacks);
    }

    /**{@inheritDoc }*/
    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new BaseFragment.StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getContext().getString(R.string.recommend_title);
            }

            @Override
            public boolean showBackButton() {
                return false;
            }

            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup container) {
                // Stores actionButton, which onTaskResult and onSelectClick later set directly, so
                // they depend on this having run first.
                View view = inflater.inflate(R.layout.actionbar_text, container);
                actionButton = (ActionbarButton) view.findViewById(R.id.actionbar_compose);

                if (isRegister) {
                    // In registration the button stays disabled below LIMITED_COUNT: one selected
                    // gives disabled, two gives enabled.
                    actionButton.setEnabled(getSelectCategorySet().size() >= LIMITED_COUNT);
                } else {
                    // 非注册流程时按钮始终可点击
                    actionButton.setEnabled(true);
                }

                // The first text always uses the "next" string; onTaskResult may change it to the
                // "done" string when there are no friends.
                actionButton.setText(isRegister ? getString(R.string.register_category_do_next, getSelectCategorySet().size())
                        : getString(R.string.done));
                actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        if (isRegister) {
                            navigateAfterSelection();
                        } else {
                            // do not bring user to home page outside registration
                            finishWithSelection();
                        }
                    }
                });
                return view;
            }
        };
    }

    /**
     * When it's from registration
     */
    final void navigateAfterSelection() {
        // Logs one analytics click per selected title, or a single "none" event, before deciding
        // whether to go on.
        final HashSet<String> selectedCategorySet = getSelectCategorySet();

        if (selectedCategorySet == null || selectedCategorySet.size() == 0) {
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "selectcategory_none");
        } else {
            // log each category label
            for (String label: selectedCategorySet) {
                final Map<String, String> parameter = new HashMap<String, String>();
                parameter.put("name", label);
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "selectcategory", parameter);
            }
        }

        // With one title selected nothing more happens and the screen stays open. With two or
        // more, the selection is sent, the timeline recommend preference is saved as -1, and the
        // user goes to the friend list if hasFriends is true, otherwise home on the default tab.
        if (selectedCategorySet.size() >= LIMITED_COUNT) {
            applySelection();
            Preferences.getInstance().saveShowTimelineRecommend(-1);

            final Bundle bundle = new Bundle();
            if (hasFriends) {
                final RegisterFriendListFragment friendListFragment = new RegisterFriendListFragment();
                FragmentUtils.navigateToInNewActivity(getActivity(), friendListFragment, bundle);
            } else {
                Preferences.getInstance().saveLastHomePagerPosition(0);
                bundle.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", Variables.getNaviDefaultTab());
                HomeActivity.show(getActivity(), bundle);
            }
            // The current activity finishes after the next screen is started, and activityAnimate
            // is then applied to it.
            getActivity().finish();
            FragmentUtils.activityAnimate(getActivity(), null);
        }
    }

    /**
     * When it's not from registration
     */
    final void finishWithSelection() {
        // Outside registration the logging is the same as in navigateAfterSelection.
        final HashSet<String> selectedCategorySet = getSelectCategorySet();

        if (selectedCategorySet == null || selectedCategorySet.size() == 0) {
            AnalyticsManager.getAnalyticsLogger().logOnClick(this, "selectcategory_none");
        } else {
            // log each category label
            for (String label: selectedCategorySet) {
                final Map<String, String> parameter = new HashMap<String, String>();
                parameter.put("name", label);
                AnalyticsManager.getAnalyticsLogger().logOnClick(this, "selectcategory", parameter);
            }
        }

        // Unlike the registration path, the selection is applied at any count; with nothing
        // selected, no users or tags are gathered.
        applySelection();

        // The recommend preference is saved only once at least LIMITED_COUNT titles are selected.
        if (getSelectCategorySet().size() >= LIMITED_COUNT) {
            Preferences.getInstance().saveShowTimelineRecommend(-1);
        }

        getActivity().finish();
    }

    /**
     * Submit results to server
     */
    private void applySelection() {
        // Both stay null until a selected category adds users or tags, and each helper begins with
        // a CollectionUtils.isEmpty check on what it receives.
        HashSet<String> tags = null;
        List<InternalInfo> infoList = null;

        // Walks only the categories loaded into the adapter. Users are appended per category, so a
        // user in two selected categories appears twice, while tags are merged in a HashSet.
        for (RecommendRegisterInfo category : getRecommendAdapter().getList()) {
            if (selectedCategories == null || !selectedCategories.contains(category.getTitle())) {
                continue;
            }

            if (!CollectionUtils.isEmpty(category.getUsers())) {
                if (infoList == null) {
                    infoList = new ArrayList<InternalInfo>();
                }
                infoList.addAll(category.getUsers());
            }

            if (!CollectionUtils.isEmpty(category.getTags())) {
                if (tags == null) {
                    tags = new HashSet<String>();
                }
                tags.addAll(category.getTags());
            }
        }

        followUsers(infoList);
        subscribeTags(tags);
    }

    private void followUsers(final List<InternalInfo> userInfoList) {
        if (CollectionUtils.isEmpty(userInfoList)) {
            return;
        }
        // Posts one "relation" request with a "user" parameter for each user that passes
        // FollowRequest.hasUserId. If none pass, no parameters are added, but the post is still
        // made.
        new NoResultRequest("relation") {
            @Override
            public void constructParams(final RequestParams params) {
                final List<ParamsInfo> paramsInfos = new ArrayList<ParamsInfo>();
                for (final InternalInfo userInfo : userInfoList) {
                    if (FollowRequest.hasUserId(userInfo)) {
                        paramsInfos.add(new ParamsInfo("user", userInfo.getUser().getId()));
                    }
                }
                if (! CollectionUtils.isEmpty(paramsInfos)) {
                    params.put(paramsInfos);
                }
            }
        }.performPost();
    }

    private void subscribeTags(final Collection<String> tags) {
        if (CollectionUtils.isEmpty(tags)) {
            return;
        }
        // Subscribes all gathered tags in one request; success is ignored, and failure shows a
        // toast only when the server gives an error description.
        new TagSubscribeRequest(getActivity(), getLoaderManager(), new AbstractApiCallbacks<Meta>() {
            @Override
            protected void onSuccess(final Meta data) {
                // do nothing
            }
            @Override
            protected void onRequestFail(final me.papa.api.ApiResponse<Meta> response) {
                if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
                    Toaster.toastShort(response.getErrorDescription());
                }
            }
        }) {
            @Override
            public boolean isSubscribe() {
                // Boolean.TRUE is unboxed to true, so this request always subscribes.
                return Boolean.TRUE;
            }
        }.perform(tags);
    }

    @Override
    protected void addHeader(final LayoutInflater inflater) {
        if (pullToRefreshListView != null) {
            // The header is added as not selectable and shifts list positions by the header count,
            // which the item click handler subtracts.
            final ViewGroup header = (ViewGroup) inflater.inflate(R.layout.layout_register_recommend_header, null, Boolean.FALSE);
            pullToRefreshListView.addHeaderView(header, null, false);
            headerTitle = (TextView) header.findViewById(R.id.header_title);
            headerTitle.setText(R.string.recommend_content);
        }
    }

    /**
     * Bind list item click
     */
    @Override
    protected void setupItemClickListener() {
        if (pullToRefreshListView != null) {
            pullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    //Get the real position(exclude the header)
                    int realPosition = position - getListHeaderViewsCount();
                    if (realPosition < 0 || realPosition >= getRecommendAdapter().getCount()) {
                        return;
                    }
                }
            });
        }
    }

    /**
     * 如果当个fragment需要不同的adapter, 覆写此方法返回需要的adapter对象
     *
     * @return adapter 返回对应当前fragment的adapter
     */
    @Override
    protected AbstractAdapter getAdapter() {
        return getRecommendAdapter();
    }

    public HashSet<String> getSelectCategorySet() {
        return selectedCategories;
    }

    public void setSelectCategorySet(HashSet<String> selectCagegorySet) {
        this.selectedCategories = selectCagegorySet;
    }

    protected RecommendCategoryAdapter getRecommendAdapter() {
        // Built once with the current activity and null; later calls reuse it, so items accumulate
        // across loads unless clearOnAdd empties them.
        if (categoryAdapter == null) {
            categoryAdapter = new RecommendCategoryAdapter(getActivity(), null);
        }
        return categoryAdapter;
    }

    /**{@inheritDoc}*/
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The task runs with "register_friend"; its Boolean result becomes hasFriends, opens the
        // load gate and starts the first clearing load.
        new InviteAndRecommendTask() {
            protected void onTaskResult(final Boolean result) {
                // A result that arrives after the fragment has left its activity is ignored, so
                // loadReady stays false.
                if (getActivity() == null) {
                    return;
                }
                hasFriends = result;
                // refresh
                loadReady = true;
                if (isRegister) {
                    // A true result keeps the "next" text with the selected count; false switches
                    // to the "done" text.
                    final int resId = hasFriends ? R.string.register_category_do_next : R.string.register_category_done;
                    String actionButtonText = AppContext.getString(resId, getSelectCategorySet().size());
                    actionButton.setText(actionButtonText);
                }
                constructAndPerformRequest(true, false);
            }

            @Override
            protected void onPostExecute(Object result) {
                onTaskResult((Boolean) result);
            }
        }.originalExecute(new String[]{"register_friend"});
    }

    @Override
    public boolean onBackPressed() {
        // Back always goes home and finishes, whatever isRegister is, and returns true so the
        // event is consumed.
        super.onBackPressed();
        navigateToHome();
        getActivity().finish();
        return true;
    }

    private void navigateToHome() {
        // The same home navigation as the no-friends branch of navigateAfterSelection: pager
        // position 0 and the default navigation tab as the menu id.
        Preferences.getInstance().saveLastHomePagerPosition(0);
        final Bundle bundle = new Bundle();
        bundle.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID", Variables.getNaviDefaultTab());
        HomeActivity.show(getActivity(), bundle);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments the source and token fields stay null and isRegister keeps its default
        // of true.
        if (bundle != null) {
            registerSource = bundle.getString(ARGUMENTS_KEY_EXTRA_REGISTER_SOURCE);
            sinaAccessToken = bundle.getString(ARGUMENTS_KEY_EXTRA_SINA_ACCESS_TOKEN);
            qzoneAccessToken = bundle.getString(ARGUMENTS_KEY_EXTRA_QZONE_ACCESS_TOKEN);
            qzoneOpenId = bundle.getString(ARGUMENTS_KEY_EXTRA_QZONE_OPENID);
            isRegister = bundle.getBoolean(ARGUMENTS_KEY_EXTRA_IS_REGISTER, true);
        }

        // Created here because onCreateView needs it for the QQ sync.
        shareUtil = new ThirdPartyShareUtil(getActivity());
        shareUtil.loadSettings();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The list is assigned before super.onCreateView. addHeader and setupItemClickListener do
        // nothing while it is null.
        final View view = inflater.inflate(getLayoutResource(), container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        // Pulling is disabled and the pull header hidden, so loads come only from onTaskResult and
        // the base class's load-more handling.
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        if (pullToRefreshListView.getHeaderLayout() != null) {
            pullToRefreshListView.getHeaderLayout().hideAllViews();
        }

        // StringUtils.equals is used for the check; the sync runs only for the QQ source.
        if (StringUtils.equals(this.registerSource, KEY_QQWEIBO)) {
            shareUtil.syncQQOnRegister(qzoneAccessToken, qzoneOpenId,  R.string.sync_thirdparty_register_title, R.string.sync_thirdparty_qzone_content);
        }

        // The result of super.onCreateView is not used; the layout inflated above is the one
        // returned.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Together with onResume, this keeps the register-page flag true only while this fragment
        // is resumed.
        PapaApplication.setInRegisterPage(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        PapaApplication.setInRegisterPage(true);
    }

    /**
     * Toggles the tapped category's title in the set and returns true when it is now selected. In
     * registration, one selected shows the count text with the button disabled. Outside
     * registration, zero selected shows the plain "done" text and any positive count shows the
     * counted "done" text.
     */
    public boolean onSelectClick(final RecommendRegisterInfo data) {
        boolean isSelected = true;
        if (selectedCategories.contains(data.getTitle())) {
            selectedCategories.remove(data.getTitle());
            isSelected = false;
        } else {
            selectedCategories.add(data.getTitle());
        }

        getRecommendAdapter().notifyDataSetChanged();

        // eventually set action bar button text
        String actionButtonText;
        final int selectedCount = getSelectCategorySet().size();
        if (isRegister) {
            final int resId = hasFriends ? R.string.register_category_do_next : R.string.register_category_done;
            actionButtonText = getString(resId, selectedCount);
            actionButton.setText(actionButtonText);
            // The same rule as in customViewRight: enabled only at LIMITED_COUNT or more.
            actionButton.setEnabled(selectedCount >= LIMITED_COUNT);
        } else {
            if (selectedCount > 0) {
                actionButton.setText(getString(R.string.register_category_done, selectedCount));
            } else {
                actionButton.setText(getString(R.string.done));
            }
        }

        return isSelected;
    }
}
