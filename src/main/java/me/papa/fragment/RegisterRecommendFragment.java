package me.papa.fragment;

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

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.http.ResponseMessage;
import me.papa.utils.CollectionUtils;
import me.papa.activity.MainFragmentActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.RegisterInternalAdapter;
import me.papa.api.request.FetchRegisterRecommendListRequest;
import me.papa.loader.RecommendInternalLoader;
import me.papa.model.InternalInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.Log;
import me.papa.utils.StringUtils;
import me.papa.utils.ThirdPartyShareUtil;
import me.papa.widget.PullToRefreshListView;

/**
 * List of recommended users shown after sign-up. register_source from the launch bundle selects
 * the Weibo or QQ follow-up, and any other value selects neither.
 */
public class RegisterRecommendFragment extends BaseListFragment {

    protected FetchRegisterRecommendListRequest listRequest;
    private RegisterInternalAdapter adapter;
    private FrameLayout bottomButton;
    protected String currentUserId;
    private UserInfo currentUser;
    private RegisterRecommendFragment$StreamingRequestCallbacks streamingCallbacks;
    TextView emptyView;
    protected PullToRefreshListView listView;

    @Override
    protected void setupAdapter() {
        if (listView != null) {
            ((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setAdapter(getAdapter());
        }
    }
    InternalInfo userInternalInfo;
    public ThirdPartyShareUtil shareUtil;

    // 用户数据
    String registerSource;
    private String sinaAccessToken;
    private String qzoneAccessToken;
    private String qzoneOpenId;
    RecommendInternalLoader internalLoader;
    TextView countView;
    int loadCount;
    int inviteCount;
    boolean readyToLoad;
    // 是否授权
    boolean syncEnabled = true;
    // 这里只管新浪微博
    boolean inviteWeiboFriends;
    InternalInfo selectedInternal;

    // Sends the Sina Weibo invite choice to the server on a background thread.
    static void postInviteFriends(RegisterRecommendFragment fragment, boolean inviteFriends) {
        new Thread(new RegisterRecommendFragment$4(fragment, inviteFriends)).start();
    }

    /**
     * Static helpers used by the inner classes. The return value only repeats what was assigned.
     */
    static boolean clearInviteWeiboFriends(RegisterRecommendFragment fragment) {
        fragment.inviteWeiboFriends = false;
        return false;
    }

    static boolean markReadyToLoad(RegisterRecommendFragment fragment) {
        fragment.readyToLoad = true;
        return true;
    }

    /**
     * With inviteCount 3, the counted string is formatted with "3". At zero or below, the plain
     * string is shown.
     */
    static void updateInviteCount(RegisterRecommendFragment fragment) {
        if (fragment.inviteCount > 0) {
            fragment.countView.setText(String.format(fragment.getString(2131558556), String.valueOf(fragment.inviteCount)));
        } else {
            fragment.countView.setText(fragment.getString(2131558555));
        }
    }

    /**
     * Picks "relation/delete" only when a user is selected and already followed. Otherwise,
     * including when nothing is selected, it picks "relation".
     */
    static String followPathFor(RegisterRecommendFragment fragment) {
        return fragment.selectedInternal != null
            && fragment.selectedInternal.getUser().getFollowed() ? "relation/delete"
            : "relation";
    }

    static InternalInfo clearSelectedInternal(RegisterRecommendFragment fragment) {
        fragment.selectedInternal = null;
        return null;
    }

    /**
     * The empty message appears only while the adapter holds no items.
     */
    static void updateEmptyView(RegisterRecommendFragment fragment) {
        if (fragment.getAdapter().getCount() == 0) {
            fragment.emptyView.setText(fragment.getResources().getString(2131558666));
            fragment.emptyView.setVisibility(View.VISIBLE);
        }
        else {
            fragment.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean onBackPressed() {
        super.onBackPressed();
        MainFragmentActivity.restartAndFinishOthers(getActivity());
        getActivity().finish();
        return true;
    }

    @Override
    protected final AbstractAdapter getAdapter() {
        if (adapter == null) {
            adapter = new RegisterInternalAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    protected final void reloadData() {
        super.reloadData();
    }

    /**
     * The selection is stored before the request, because followPathFor reads it to choose follow
     * or unfollow. A user with no id is still stored, but no request is sent.
     */
    public final void followUser(InternalInfo user) {
        this.selectedInternal = user;
        boolean shouldFollowUnfollowUser = (user != null && user.getUser() != null
            && !TextUtils.isEmpty(user.getUser().getId()));
        if (shouldFollowUnfollowUser) {
            new RegisterRecommendFragment$5(this, getActivity(), getLoaderManager(), new FollowCallbacks3(this, (byte) 0))
                .perform(selectedInternal.getUser().getId());
        }
    }

    @Override
    protected final void constructAndPerformRequest(boolean refreshing) {
        if (getActivity() == null) {
            Log.d("RegisterRecommendFragment", "Fragment not attached to Activity");
        } else if (readyToLoad) {
            if (isLoading) {
                Log.d("RegisterRecommendFragment", "Is loading already set, not performing request");
                return;
            }
            if (streamingCallbacks == null) {
                streamingCallbacks = new RegisterRecommendFragment$StreamingRequestCallbacks(this);
            }
            if (listRequest == null) {
                listRequest = new RegisterRecommendFragment$6(this, this, streamingCallbacks);
            }

            // A refresh clears the cursor so paging restarts, and only refreshes ask for the
            // cached copy.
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
        // Registered on the activity's loader manager, not the fragment's.
        getActivity().getSupportLoaderManager().initLoader(2131231325, null,
            new RecommendLoaderCallbacks(this, (byte) 0));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = AuthHelper.getInstance().getCurrentUser();
        if (currentUser != null) {
            currentUserId = currentUser.getId();
        }
        // Extras come from the activity intent. Each value stays null when its key is absent.
        Bundle bundle = getActivity().getIntent().getBundleExtra(
            "me.papa.activity.ArbitraryFragmentActivity.EXTRAS_BUNDLE");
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
        // Settings are loaded here because onCreateView uses shareUtil for the Weibo or QQ
        // registration.
        shareUtil = new ThirdPartyShareUtil(getActivity());
        shareUtil.loadSettings();
        internalLoader = new RegisterRecommendFragment$1(this, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(2130903118, container, false);
        emptyView = (TextView) rootView.findViewById(R.id.empty_tv);
        countView = (TextView) rootView.findViewById(R.id.header_count);
        countView.setText(getString(2131558555));
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_to_refresh_listview);
        // Pulling does not refresh the list, and the pull header stays hidden.
        listView.setPullToRefreshEnabled(Boolean.FALSE);
        if (listView.getHeaderLayout() != null) {
            listView.getHeaderLayout().hide();
        }

        bottomButton = (FrameLayout) rootView.findViewById(R.id.bottom_fl);
        bottomButton.setOnClickListener(new RegisterRecommendFragment$2(this));

        // registerSource must already be set by onCreate. For Weibo, the sync dialog answer
        // decides syncEnabled.
        if (StringUtils.equals(registerSource, "weibo")) {
            shareUtil.onSinaRegister(sinaAccessToken, new RegisterRecommendFragment$3(this));
        }

        if (StringUtils.equals(registerSource, "qqweibo")) {
            shareUtil.onQqRegister(qzoneAccessToken, qzoneOpenId);
        }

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
            return fragment.internalLoader;
        }

        @Override
        public void onLoadFinished(Loader<List> loader, List list) {
            if (fragment.getActivity() == null) {
                return;
            }
            if (!CollectionUtils.isEmpty(list)) {
                fragment.loadCount = list.size();
                fragment.getAdapter().addItem(list);
                fragment.getAdapter().notifyDataSetChanged();
            }
            markReadyToLoad(fragment);
            fragment.constructAndPerformRequest(true);
        }

        @Override
        public void onLoaderReset(Loader<List> loader) {
        }
    }

    /**
     * Result of following or unfollowing selectedInternal: the row shows the new relation.
     */
    private static final class FollowCallbacks3 extends AbstractApiCallbacks<String> {
        private final RegisterRecommendFragment fragment;
        private final InternalInfo selected;

        FollowCallbacks3(RegisterRecommendFragment fragment, byte unused) {
            this.fragment = fragment;
            this.selected = fragment.selectedInternal;
        }

        @Override
        protected void onSuccess(String result) {
            if (selected != null && selected.getUser() != null) {
                selected.getUser().setFollowed(!selected.getUser().getFollowed());
            }
            clearSelectedInternal(fragment);
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onError(ApiResponse<String> response) {
            clearSelectedInternal(fragment);
            ResponseMessage.show(response);
        }
    }

}
