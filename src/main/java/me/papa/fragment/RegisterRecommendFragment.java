/*
 * Shows the recommendation list after sign-up and sends follow and invite actions. Loading has two
 * phases. First, onActivityCreated starts a loader whose callbacks add the user's in-app contacts
 * built by InternalListLoader to the adapter and set readyToLoad. Only then is
 * constructAndPerformRequest called, and it pages server recommendations into the same adapter
 * through StreamingRequestCallbacks. onCreate reads the register source and third-party tokens
 * from the activity's bundle, and onCreateView uses them to start the Sina or Qzone sharing setup.
 * Follow taps go through followUser and selectedInternal, while the bottom button or a back press
 * restarts the main activity and finishes this one.
 */
package me.papa.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.http.ResponseMessage;
import me.papa.utils.CollectionUtils;
import me.papa.activity.MainFragmentActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.RegisterInternalAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.request.FetchRegisterRecommendListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.loader.RecommendInternalLoader;
import me.papa.model.InternalInfo;
import me.papa.model.RecommendRegisterInfo;
import me.papa.model.UserInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.InternalUtil;
import me.papa.utils.Log;
import me.papa.utils.StringUtils;
import me.papa.utils.ThirdPartyShareUtil.OnSyncDialogClickListener;
import me.papa.utils.ThirdPartyShareUtil;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.PullToRefreshListView;

public class RegisterRecommendFragment extends BaseListFragment {

    /**
     * Created on the first request that is allowed through and reused for every page.
     */
    protected FetchRegisterRecommendListRequest listRequest;
    private RegisterInternalAdapter adapter;
    private FrameLayout bottomButton;
    protected String currentUserId;
    private UserInfo currentUser;
    /**
     * Created lazily along with listRequest; its refreshing flag is rewritten before each request.
     */
    private StreamingRequestCallbacks streamingCallbacks;
    TextView emptyView;
    protected PullToRefreshListView listView;

    @Override
    protected void setupAdapter() {
        if (listView != null) {
            ((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setAdapter(getAdapter());
        }
    }
    /**
     * Unticked when Sina sync is cancelled, if it is non-null.
     */
    InternalInfo userInternalInfo;
    public ThirdPartyShareUtil shareUtil;

    // 用户数据
    String registerSource;
    /**
     * These tokens come from the starting activity's bundle, and each stays null when its key is
     * absent.
     */
    private String sinaAccessToken;
    private String qzoneAccessToken;
    private String qzoneOpenId;
    /**
     * Built in onCreate and handed out by RecommendLoaderCallbacks.onCreateLoader, so the loader
     * reads currentUserId as onCreate set it.
     */
    RecommendInternalLoader internalLoader;
    TextView countView;
    /**
     * The number of contact rows the loader added; it stays 0 when the loader returns none.
     */
    int loadCount;
    int inviteCount;
    /**
     * False until the contact loader finishes. Until then constructAndPerformRequest sends
     * nothing, so server recommendations are only requested after the contacts are in the adapter.
     */
    boolean readyToLoad;
    // 是否授权
    boolean syncEnabled = true;
    // 这里只管新浪微博
    boolean inviteWeiboFriends;
    /**
     * The row whose follow request was last sent. Its followed flag decides the request path, and
     * the follow callbacks reset it to null.
     */
    InternalInfo selectedInternal;

    // Sends the Sina Weibo invite choice to the server on a background thread.
    static void postInviteFriends(RegisterRecommendFragment fragment, boolean inviteFriends) {
        new Thread(new InviteFriendsRunnable(fragment, inviteFriends)).start();
    }

    static boolean clearInviteWeiboFriends(RegisterRecommendFragment fragment) {
        fragment.inviteWeiboFriends = false;
        return false;
    }

    static boolean markReadyToLoad(RegisterRecommendFragment fragment) {
        fragment.readyToLoad = true;
        return true;
    }

    static void updateInviteCount(RegisterRecommendFragment fragment) {
        // Example: an inviteCount of 3 fills the invite-count string with "3"; 0 or less shows the
        // plain header that onCreateView sets.
        if (fragment.inviteCount > 0) {
            fragment.countView.setText(String.format(fragment.getString(R.string.register_recommend_invite_count), String.valueOf(fragment.inviteCount)));
        } else {
            fragment.countView.setText(fragment.getString(R.string.register_recommend_header));
        }
    }

    static String followPathFor(RegisterRecommendFragment fragment) {
        // The path depends on the state before the tap: a followed user gets "relation/delete",
        // and anyone else, or no selection, gets "relation". FollowUserRequest reads it through
        // getPath.
        return fragment.selectedInternal != null
            && fragment.selectedInternal.getUser().getFollowed() ? "relation/delete"
            : "relation";
    }

    static InternalInfo clearSelectedInternal(RegisterRecommendFragment fragment) {
        fragment.selectedInternal = null;
        return null;
    }

    static void updateEmptyView(RegisterRecommendFragment fragment) {
        // Called after each successful page; the empty text is set and shown only when the adapter
        // has no rows.
        if (fragment.getAdapter().getCount() == 0) {
            fragment.emptyView.setText(fragment.getResources().getString(R.string.register_recommend_empty));
            fragment.emptyView.setVisibility(View.VISIBLE);
        }
        else {
            fragment.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean onBackPressed() {
        // Back leaves sign-up entirely: the main activity restarts and this one finishes, and
        // returning true marks the press as handled. Unlike the bottom button, no invite choice is
        // sent.
        super.onBackPressed();
        MainFragmentActivity.restartAndFinishOthers(getActivity());
        getActivity().finish();
        return true;
    }

    @Override
    protected final AbstractAdapter getAdapter() {
        // Built on first use, so setupAdapter, the loader and the callbacks all share one adapter.
        if (adapter == null) {
            adapter = new RegisterInternalAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    protected final void reloadData() {
        super.reloadData();
    }

    public final void followUser(InternalInfo user) {
        this.selectedInternal = user;
        // A null user, a null inner user or an empty id sends nothing, but selectedInternal is
        // still replaced by the argument first.
        boolean shouldFollowUnfollowUser = (user != null && user.getUser() != null
            && !TextUtils.isEmpty(user.getUser().getId()));
        if (shouldFollowUnfollowUser) {
            // FollowCallbacks copies selectedInternal in its constructor, so it must be built
            // after the assignment above; the request path comes from the same field.
            new FollowUserRequest(this, getActivity(), getLoaderManager(), new FollowCallbacks(this, (byte) 0))
                .perform(selectedInternal.getUser().getId());
        }
    }

    @Override
    protected final void constructAndPerformRequest(boolean refreshing) {
        // A request is dropped when the fragment is detached, when the contact loader has not
        // finished, or when one is already in progress. Only the first and last cases log a debug
        // line.
        if (getActivity() == null) {
            Log.d("RegisterRecommendFragment", "Fragment not attached to Activity");
        } else if (readyToLoad) {
            if (isLoading) {
                Log.d("RegisterRecommendFragment", "Is loading already set, not performing request");
                return;
            }
            if (streamingCallbacks == null) {
                streamingCallbacks = new StreamingRequestCallbacks(this);
            }
            if (listRequest == null) {
                listRequest = new RecommendListRequest(this, this, streamingCallbacks);
            }

            // A refresh clears the cursor so paging starts from the first page, and the same flag
            // turns on caching for this request.
            if (refreshing) {
                setNextCursorId(null);
            }

            listRequest.setNeedCache(refreshing);
            streamingCallbacks.refreshing = refreshing;
            listRequest.perform();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this fixed id instead of calling
        // onCreateLoader again.
        getActivity().getSupportLoaderManager().initLoader(2131231325, null,
            new RecommendLoaderCallbacks(this, (byte) 0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When no user is signed in, currentUserId stays null and the contact list is built with
        // null.
        currentUser = AuthHelper.getInstance().getCurrentUser();
        if (currentUser != null) {
            currentUserId = currentUser.getId();
        }
        // Each key is read only if present, so a missing key leaves its field null.
        Bundle bundle = getActivity().getIntent().getBundleExtra(
            "me.papa.activity.ARGUMENT_EXTRA_BUNDLE");
        if (bundle != null) {
            if (bundle.containsKey("register_source")) {
                registerSource = bundle.getString("register_source");
            }
            if (bundle.containsKey("sina_access_token")) {
                sinaAccessToken = bundle
                    .getString("sina_access_token");
            }
            if (bundle.containsKey("qzone_access_token")) {
                qzoneAccessToken = bundle.getString("qzone_access_token");
            }
            if (bundle.containsKey("qzone_open_id")) {
                qzoneOpenId = bundle.getString("qzone_open_id");
            }
        }
        shareUtil = new ThirdPartyShareUtil(getActivity());
        // Settings are loaded before onCreateView can ask shareUtil to run the Sina or Qzone
        // setup.
        shareUtil.loadSettings();
        internalLoader = new InternalListLoader(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_recommend, container, false);
        emptyView = (TextView) rootView.findViewById(R.id.empty_tv);
        countView = (TextView) rootView.findViewById(R.id.header_count);
        countView.setText(getString(R.string.register_recommend_header));
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_listview);
        listView.setPullToRefreshEnabled(Boolean.FALSE);
        if (listView.getHeaderLayout() != null) {
            listView.getHeaderLayout().hide();
        }

        bottomButton = (FrameLayout) rootView.findViewById(R.id.bottom_fl);
        bottomButton.setOnClickListener(new FinishClickListener(this));

        // A "weibo" source starts the Sina setup with a listener that records whether the user
        // keeps sync. A "qqweibo" source starts the Qzone setup with the token and open id, and
        // any other source starts neither.
        if (StringUtils.equals(registerSource, "weibo")) {
            shareUtil.onSinaRegister(sinaAccessToken, new SyncDialogListener(this));
        }

        if (StringUtils.equals(registerSource, "qqweibo")) {
            shareUtil.onQqRegister(qzoneAccessToken, qzoneOpenId);
        }

        // The base view is still built, but its return value is dropped in favour of rootView.
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    public void setInviteWeiboFriends(boolean inviteWeiboFriends) {
        this.inviteWeiboFriends = inviteWeiboFriends;
    }

    /**
     * The user's contacts who are already on Papa (read in the background by internalLoader) come
     * first; when they are in, the server's recommendations may load after them.
     */
    private static final class RecommendLoaderCallbacks implements LoaderManager.LoaderCallbacks<List> {
        private final RegisterRecommendFragment fragment;

        RecommendLoaderCallbacks(RegisterRecommendFragment fragment, byte unused) {
            this.fragment = fragment;
        }

        @Override
        public Loader<List> onCreateLoader(int id, Bundle args) {
            // Always hands back the one loader made in onCreate; the id and args are ignored.
            return fragment.internalLoader;
        }

        @Override
        public void onLoadFinished(Loader<List> loader, List list) {
            // A result that arrives after detach is dropped, so readyToLoad stays false and no
            // server request follows.
            if (fragment.getActivity() == null) {
                return;
            }
            // An empty list adds nothing but still lets the server request go ahead.
            if (!CollectionUtils.isEmpty(list)) {
                fragment.loadCount = list.size();
                fragment.getAdapter().addItem(list);
                fragment.getAdapter().notifyDataSetChanged();
            }
            markReadyToLoad(fragment);
            // Passing true starts from the first page with caching on.
            fragment.constructAndPerformRequest(true);
        }

        @Override
        public void onLoaderReset(Loader<List> loader) {
        }
    }

    /**
     * Result of following or unfollowing selectedInternal: the row shows the new relation.
     */
    private static final class FollowCallbacks extends AbstractApiCallbacks<String> {
        private final RegisterRecommendFragment fragment;
        private final InternalInfo selected;

        FollowCallbacks(RegisterRecommendFragment fragment, byte unused) {
            this.fragment = fragment;
            // Captured at construction, so a later follow tap that replaces selectedInternal does
            // not change which row this result toggles.
            this.selected = fragment.selectedInternal;
        }

        @Override
        protected void onSuccess(String result) {
            if (selected != null && selected.getUser() != null) {
                // The flag is flipped rather than read from the reply, matching the path that was
                // chosen from its old value.
                selected.getUser().setFollowed(!selected.getUser().getFollowed());
            }
            clearSelectedInternal(fragment);
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onError(ApiResponse<String> response) {
            clearSelectedInternal(fragment);
            // On failure the row keeps its old followed state, and only the server's message is
            // shown.
            ResponseMessage.show(response);
        }
    }

    static final class InternalListLoader extends RecommendInternalLoader {

        final RegisterRecommendFragment fragment;

        @Override
        public final List loadItems() {
            String bindMobile = Preferences.getInstance(AppContext.getContext()).getBindMobile();
            // The bind state is true only for the exact stored string "Binded".
            boolean bindMobileFlag = StringUtils.equals(bindMobile, "Binded");
            // The list is built for currentUserId, with the mobile bind state as the first flag.
            return new InternalUtil().buildList(fragment.currentUserId, bindMobileFlag, true);
        }

        @Override
        public final Object loadInBackground() {
            // Delegates to loadItems, which is where the contact list is built.
            return loadItems();
        }

        InternalListLoader(RegisterRecommendFragment fragment, Context context) {
            super(context);
            this.fragment = fragment;
        }
    }

    static final class FinishClickListener implements View.OnClickListener {

        final RegisterRecommendFragment fragment;

        @Override
        public final void onClick(View v) {
            // The main activity restarts and this one finishes before the invite post starts. The
            // post runs on its own thread.
            MainFragmentActivity.restartAndFinishOthers(fragment.getActivity());
            fragment.getActivity().finish();
            // Only a Sina sign-up where sync was not cancelled sends the invite choice, as true or
            // false, as it stood at the tap.
            if (StringUtils.equals(fragment.registerSource, "weibo") && fragment.syncEnabled)
                RegisterRecommendFragment.postInviteFriends(fragment, fragment.inviteWeiboFriends);
        }

        FinishClickListener(RegisterRecommendFragment fragment) {
            this.fragment = fragment;
        }
    }

    static final class SyncDialogListener
        implements OnSyncDialogClickListener {

        final RegisterRecommendFragment fragment;

        @Override
        public final void onSyncConfirmed() {
            // 保持授权状态
            fragment.syncEnabled = true;
        }

        @Override
        public final void onSyncCancelled() {
            // 取消授权
            fragment.syncEnabled = false;
            // Cancelling sync also drops the invite choice and unticks it on userInternalInfo when
            // it is set, then redraws the list.
            RegisterRecommendFragment.clearInviteWeiboFriends(fragment);
            if (fragment.userInternalInfo != null)
                fragment.userInternalInfo.setInviteWeiboChecked(false);
            fragment.getAdapter().notifyDataSetChanged();
        }

        SyncDialogListener(RegisterRecommendFragment fragment) {
            this.fragment = fragment;
        }
    }

    static final class InviteFriendsRunnable implements Runnable {

        final RegisterRecommendFragment fragment;
        final boolean inviteFriends;

        InviteFriendsRunnable(RegisterRecommendFragment fragment, boolean inviteFriends) {
            this.fragment = fragment;
            this.inviteFriends = inviteFriends;
        }

        @Override
        public final void run() {
            // 更新服务器，设置新浪微博的邀请状态
            RequestParams params = new RequestParams();
            // The choice is sent as the text "true" or "false".
            params.put("isInviteFriends", inviteFriends ? "true" : "false");
            HttpResponse response = ApiHttpClient.getInstance(AppContext.getContext()).post(ApiUrlHelper.expandPath("proxy/sina/reg-invite"), params);
            // The entity is consumed on success and on failure alike, so the connection is
            // released. A null response ends the thread quietly, and any exception ends it with a
            // printed stack trace.
            try {
                if (response != null)
                    if (Utils.isSuccess(response))
                        EntityUtils.consume(response.getEntity());
                    else
                        EntityUtils.consume(response.getEntity());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static final class FollowUserRequest extends FollowRequest {

        final RegisterRecommendFragment fragment;

        @Override
        protected final String getPath() {
            // The path comes from followPathFor, which reads the fragment's selectedInternal at
            // the time it is asked.
            return RegisterRecommendFragment.followPathFor(fragment);
        }

        FollowUserRequest(RegisterRecommendFragment fragment, Context context,
                LoaderManager loaderManager, AbstractApiCallbacks callbacks) {
            super(context, loaderManager, callbacks);
            this.fragment = fragment;
        }
    }

    static final class RecommendListRequest extends FetchRegisterRecommendListRequest {

        final RegisterRecommendFragment fragment;

        RecommendListRequest(RegisterRecommendFragment fragment, BaseListFragment listFragment,
                AbstractStreamingApiCallbacks callbacks) {
            super(listFragment, callbacks);
            this.fragment = fragment;
        }
    }

    /**
     * Handles pages of the recommendation list. constructAndPerformRequest sets refreshing before each request.
     */
    public static class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {

        boolean refreshing;
        final RegisterRecommendFragment fragment;

        @Override
        public final void onRequestStart() {
            // Start and finish each toggle the loading flag once, so they must stay paired;
            // isLoading is what blocks overlapping requests.
            fragment.toggleLoading();
        }

        @Override
        protected final void onSuccess(Object data) {
            BaseListResponse response = (BaseListResponse) data;
            if (response != null) {
                LooseListResponse listResponse = response.getLooseListResponse();
                if (listResponse != null) {
                    List<RecommendRegisterInfo> recommendList = (List<RecommendRegisterInfo>) listResponse.getList();
                    // Each group with users is appended as it is, with its first user marked as a
                    // separator carrying the group title. A group with no users adds nothing, not
                    // even its title. Example: group A with 2 users and group B with none add 2
                    // rows, the first flagged with A's title.
                    for (RecommendRegisterInfo info : recommendList) {
                        if (!CollectionUtils.isEmpty(info.getUsers())) {
                            info.getUsers().get(0).setSeperator(true);
                            info.getUsers().get(0).setSeperatorText(info.getTitle());
                            fragment.getAdapter().addItem(info.getUsers());
                        }
                    }
                    // The cursor and has-more flag from this page drive the next load-more request
                    // and the footer below.
                    fragment.setNextCursorId(listResponse.getNextCursorId());
                    fragment.setNeedLoadMore(listResponse.getHasMore());
                }
            }

            RegisterRecommendFragment.updateEmptyView(fragment);
            fragment.getAdapter().notifyDataSetChanged();
            // The footer shows only while the server reports that more pages remain.
            fragment.listView.setFooterVisible(fragment.isNeedLoadMore());
        }

        @Override
        public final void onRequestFinished() {
            fragment.toggleLoading();
            // Also ends any refresh animation, even though pull-to-refresh is off.
            fragment.listView.onRefreshComplete();
        }

        @Override
        protected final void onError(ApiResponse apiResponse) {
            // Any error shows the generic network toast before the base handling runs.
            Toaster.showLong(fragment.getActivity(), R.string.error_network_unkown);
            fragment.getAdapter().notifyDataSetChanged();
            super.onError(apiResponse);
        }

        protected StreamingRequestCallbacks(RegisterRecommendFragment fragment) {
            super();
            this.fragment = fragment;
        }
    }

}
