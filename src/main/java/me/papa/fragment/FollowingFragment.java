/*
 * Shows a paged list of either the users someone follows or their followers, chosen by the type
 * argument, using the older PullToRefreshListView. onCreate reads the user id and type from the
 * arguments and notes the signed-in user's id. Disk caching applies only when both ids match. A
 * cached page is shown through onCacheLoaded, then a fresh load follows.
 * constructAndPerformRequest reuses one FollowListPageRequest and one StreamingRequestCallbacks. A
 * clearing request resets the cursor, writes the cache and makes the next success replace the
 * rows. Tapping a row opens ProfileFragment. follow and blacklist store the row in selectedInfo,
 * send a request, and their callbacks update that user in UserStore and the adapter.
 */
package me.papa.fragment;

import me.papa.R;
import me.papa.store.UserStore;
import me.papa.model.Meta;
import me.papa.http.ResponseMessage;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import me.papa.AppContext;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FollowListAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.BlackListRequest;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.model.DiskCacheResult;
import me.papa.model.FollowInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.LoaderUtil;
import me.papa.utils.Log;
import me.papa.utils.StringUtils;
import me.papa.widget.PullToRefreshListView;
import android.widget.AdapterView;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import android.content.Context;
import android.support.v4.app.LoaderManager;
import me.papa.api.request.FollowRequest;
import java.util.List;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.LoadingDialog;
import me.papa.utils.Toaster;

public class FollowingFragment extends BaseListFragment
{
    /**
     * This screen's list, of the older pull-to-refresh widget (the one the base class names
     * listView is of the newer one).
     */
    protected PullToRefreshListView listView;


    /**
     * Guards follow and blacklist: a null info, a null user or an empty user id all give false.
     */
    public static boolean hasValidUser(FollowInfo followInfo)
    {
        return followInfo != null && followInfo.getUser() != null && !TextUtils.isEmpty(followInfo.getUser().getId());
    }

    @Override
    protected void bindItemClickListener()
    {
        // listView is null until onCreateView has run, and then no listener is set.
        if (listView != null)
        {
            ((PullToRefreshListView.InternalListView)listView.getRefreshableView()).setOnItemClickListener(new ProfileClickListener(this));
        }
    }

    @Override
    protected int getLoaderId()
    {
        return LoaderUtil.getUniqueId();
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer()
    {
        return new TypeTitleActionBar(this, this);
    }

    @Override
    protected AbstractAdapter getAdapter()
    {
        // Created on first use and kept in the field, so every caller shares one adapter.
        if (adapter == null)
        {
            adapter = new FollowListAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    protected final String getCacheFileName()
    {
        // Only type R.id.menu_following selects the following file. Any other type selects followers,
        // including 0 when no arguments were given.
        return type != R.id.menu_following ? "follower_v2.json" : "following_v2.json";
    }

    /**
     * Reads the disk cache only for the signed-in user's own list. It needs an attached activity,
     * both ids non-empty and equal, and an existing file; otherwise it returns null.
     */
    @Override
    protected final LooseListResponse loadCachedResponse()
    {
        // Only the signed-in user's own list is cached on disk
        if (getActivity() != null && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(currentUserId) && StringUtils.equals(userId, currentUserId))
        {
            // The same file that FollowListPageRequest.getCacheFile resolves for this type, so
            // what that request writes is what this reads back.
            File cacheFile = new File(AppContext.getContext().getCacheDir(), getCacheFileName());
            if (cacheFile.exists())
            {
                return FollowInfo.readCache(cacheFile);
            }
        }
        return null;
    }

    protected int getLayoutId()
    {
        return R.layout.fragment_following;
    }

    protected final String getListPath()
    {
        // Mirrors getCacheFileName: R.id.menu_following selects following, and every other type,
        // including 0, selects follower.
        return type != R.id.menu_following ? "relation/follower" : "relation/following";
    }

    /**
     * The list type this screen shows (R.id.menu_following or a follower type), from the arguments.
     */
    protected int getType()
    {
        return type;
    }

    /**
     * The request path without paging or user parameters; the same as getListPath().
     */
    protected String getBasePath()
    {
        return getListPath();
    }

    protected final String getUserQueryParam()
    {
        // For example, userId "42" gives "&user=42", and a null or empty id gives "", which
        // getRequestPath appends last.
        return TextUtils.isEmpty(userId) ? "" : String.format("&%s=%s", new Object[] {
            "user", userId
        });
    }

    @Override
    protected final void onCacheLoaded(DiskCacheResult diskCacheResult)
    {
        // Cached rows, cursor and has-more flag are applied only when the cached list is
        // non-empty.
        if (diskCacheResult != null && diskCacheResult.getLooseListResponse() != null && !CollectionUtils.isEmpty(diskCacheResult.getLooseListResponse().getList()))
        {
            getAdapter().addItem(diskCacheResult.getLooseListResponse().getList());
            setNextCursorId(diskCacheResult.getLooseListResponse().getNextCursorId());
            setNeedLoadMore(diskCacheResult.getLooseListResponse().getHasMore());
            getAdapter().notifyDataSetChanged();
            listView.setFooterVisible(isNeedLoadMore());
        }
        // The load runs whether or not anything was cached.
        loadData(true);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Without arguments userId stays null and type stays 0, which the type checks treat as the
        // follower list.
        if (getArguments() != null)
        {
            userId = getArguments().getString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID");
            type = getArguments().getInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TYPE");
        }
        UserInfo currentUser = AuthHelper.getInstance().getCurrentUser();
        // When no one is signed in currentUserId stays null, and both cache checks then fail.
        if (currentUser != null)
        {
            currentUserId = currentUser.getId();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(getLayoutId(), container, false);
        listView = (PullToRefreshListView)view.findViewById(R.id.list);
        // Pulling is turned off and the header is hidden, so this screen refreshes only through
        // loadData.
        listView.setPullToRefreshEnabled(false);
        if (listView.getHeaderLayout() != null)
        {
            listView.getHeaderLayout().hide();
        }
        emptyView = (TextView)view.findViewById(R.id.empty_view);
        // Called after listView and emptyView are assigned. Its returned view is ignored in favour
        // of the one inflated here.
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void constructAndPerformRequest(boolean clear)
    {
        if (getActivity() == null)
        {
            Log.d("FollowingFragment", "Fragment not attached to Activity");
        } else
        {
            // loading is flipped by the callbacks' onRequestStart and onRequestFinished, which
            // prevents overlapping requests on the shared request object.
            if (loading)
            {
                Log.d("FollowingFragment", "Is loading already set, not performing request");
                return;
            }
            // Created once and reused, so refreshing state and cursor handling stay on one
            // callbacks and request pair.
            if (callbacks == null)
            {
                callbacks = new StreamingRequestCallbacks(this);
            }
            if (request == null)
            {
                request = createRequest(callbacks);
            }
            if (clear)
            {
                // A clearing load starts again from the first page.
                setNextCursorId(null);
            }
            // Only clearing loads ask for the response to be cached, and the same flag makes the
            // next success empty the adapter before adding.
            request.setNeedCache(clear);
            callbacks.setRefreshing(clear);
            request.start();
        }
    }

    protected String getFollowPath()
    {
        // An already-followed selected user gets "relation/delete", and anyone else gets
        // "relation". follow calls hasValidUser first, so getUser is non-null here.
        return selectedInfo != null && selectedInfo.getUser().getFollowed() ? "relation/delete" : "relation";
    }

    // Hook for subclasses, called when a loaded page contains items
    protected void onListNotEmpty()
    {
    }

    public void follow(FollowInfo followInfo)
    {
        // Stored before the validity check. FollowCallbacks captures it in its constructor, and
        // RelationFollowRequest reads it through getFollowPath.
        selectedInfo = followInfo;
        if (hasValidUser(selectedInfo))
        {
            (new RelationFollowRequest(this, getActivity(), getLoaderManager(), new FollowCallbacks(this))).perform(selectedInfo.getUser().getId());
        }
    }

    public final void blacklist(FollowInfo followInfo)
    {
        // Unlike FollowCallbacks, BlackListCallbacks reads selectedInfo when the result arrives,
        // so the row it changes is whichever was selected last.
        selectedInfo = followInfo;
        if (hasValidUser(selectedInfo))
        {
            (new BlackListRequest(getActivity(), getLoaderManager(), new BlackListCallbacks(this))).perform(selectedInfo.getUser().getId(), false);
        }
    }

    public TextView emptyView;
    /**
     * The row acted on by the latest follow or blacklist call.
     */
    protected FollowInfo selectedInfo;
    /**
     * Either R.id.menu_following or a follower type, read from the arguments. It picks the path,
     * cache file, title and empty text.
     */
    protected int type;
    protected String userId;
    protected String currentUserId;
    /**
     * Created lazily by constructAndPerformRequest through createRequest and then reused for every
     * page.
     */
    protected FetchFollowListRequest request;
    private StreamingRequestCallbacks callbacks;
    private FollowListAdapter adapter;

    /**
     * Subclasses can return a different request, which receives the shared callbacks.
     */
    protected FetchFollowListRequest createRequest(AbstractStreamingApiCallbacks requestCallbacks)
    {
        return new FollowListPageRequest(this, this, requestCallbacks);
    }

    protected void updateEmptyView()
    {
        // The empty message follows the same type mapping as the path and title.
        if (getAdapter().getCount() == 0)
        {
            emptyView.setText(type != R.id.menu_following ? R.string.no_follower_result : R.string.no_following_result);
            emptyView.setVisibility(View.VISIBLE);
            return;
        } else
        {
            emptyView.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * Result of following or unfollowing the selectedInfo user: the row shows the new relation and the
     * follow count follows it; a failure shows the server's message.
     */
    static class FollowCallbacks extends AbstractApiCallbacks<String> {
        final FollowingFragment fragment;
        final FollowInfo follow;

        FollowCallbacks(FollowingFragment fragment) {
            this.fragment = fragment;
            // Captured now, so a later change of selectedInfo does not redirect this result.
            this.follow = fragment.selectedInfo;
        }

        @Override
        protected void onSuccess(String response) {
            if (follow != null && follow.getUser() != null) {
                UserInfo user = follow.getUser();
                // The request path was chosen from the old followed state, so success means the
                // relation flipped.
                user.setFollowed(!user.getFollowed());
                // Stored so that other screens reading UserStore see the new relation.
                UserStore.getInstance().put(user.getId(), user);
                fragment.updateRelationCount(response);
            }
            // Runs even when there was no user to update.
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            ResponseMessage.show(response);
        }
    }

    /**
     * Result of blocking the selectedInfo user: the user is no longer followed and leaves the list; a
     * failure shows the server's message.
     */
    static class BlackListCallbacks extends AbstractApiCallbacks<Meta> {
        final FollowingFragment fragment;

        BlackListCallbacks(FollowingFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected void onSuccess(Meta response) {
            if (fragment.selectedInfo != null && fragment.selectedInfo.getUser() != null) {
                UserInfo user = fragment.selectedInfo.getUser();
                user.setBlocking(true);
                user.setFollowed(false);
                UserStore.getInstance().put(user.getId(), user);
                // Removes the row from the adapter's list, so it disappears on the following
                // notifyDataSetChanged.
                fragment.getAdapter().getList().remove(fragment.selectedInfo);
            }
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<Meta> response) {
            ResponseMessage.show(response);
        }
    }

    static final class ProfileClickListener implements AdapterView.OnItemClickListener
    {

        @Override
        public final void onItemClick(AdapterView parent, View view, int position, long id)
        {
            // Positions include list headers. For example, with one header, position 3 maps to
            // adapter item 2.
            int headerCount = fragment.getListHeaderViewsCount();
            // Positions past the adapter rows, such as a footer, are ignored.
            if (position >= 0 && position < headerCount + fragment.getAdapter().getCount())
            {
                FollowInfo followInfo = (FollowInfo)fragment.getAdapter().getItem(position - headerCount);
                if (followInfo != null && followInfo.getUser() != null)
                {
                    GatherUtil.saveStatisticLog(followInfo.getUser().getStatistics());

                    // The user is put in UserStore under the same id passed to ProfileFragment in
                    // the bundle.
                    UserStore.getInstance(fragment.getActivity()).put(followInfo.getUser().getId(), followInfo.getUser());
                    Bundle bundle = new Bundle();
                    bundle.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", followInfo.getUser().getId());
                    FragmentUtils.showFragment(fragment.getFragmentManager(), new ProfileFragment(), bundle);
                }
            }
        }

        final FollowingFragment fragment;

        ProfileClickListener(FollowingFragment fragment)
        {
            this.fragment = fragment;
        }
    }

    static final class RelationFollowRequest extends FollowRequest
    {

        @Override
        protected final String getRequestPath()
        {
            // Resolved when the request is built, from selectedInfo's current followed state.
            return fragment.getFollowPath();
        }

        final FollowingFragment fragment;

        RelationFollowRequest(FollowingFragment fragment, Context context, LoaderManager loaderManager, AbstractApiCallbacks callbacks)
        {
            super(context, loaderManager, callbacks);
            this.fragment = fragment;
        }
    }

    static final class TypeTitleActionBar extends BaseFragment.StandardActionBar
    {

        @Override
        public final boolean isShowBackButton()
        {
            return true;
        }

        @Override
        public final boolean isShowRightButton()
        {
            return false;
        }

        @Override
        public final String getTitle()
        {
            // getActivity is used without a check, so this is only valid while the fragment is
            // attached.
            return fragment.getActivity().getString(fragment.type != R.id.menu_following ? R.string.follower : R.string.following);
        }

        final FollowingFragment fragment;

        TypeTitleActionBar(FollowingFragment fragment, BaseFragment baseFragment)
        {
            // StandardActionBar is an inner class of BaseFragment, so its constructor needs an
            // enclosing BaseFragment instance passed this way.
            baseFragment.super();
            this.fragment = fragment;
        }
    }

    static final class FollowListPageRequest extends FetchFollowListRequest
    {

        @Override
        public final File getCacheFile()
        {
            // Resolved once and only for the signed-in user's own list. For anyone else it stays
            // null.
            if (cacheFile == null && !TextUtils.isEmpty(fragment.userId) && !TextUtils.isEmpty(fragment.currentUserId) && StringUtils.equals(fragment.userId, fragment.currentUserId))
            {
                cacheFile = new File(getContext().getCacheDir(), fragment.getCacheFileName());
            }
            return cacheFile;
        }

        @Override
        protected final String getRequestKey()
        {
            return fragment.getListPath();
        }

        @Override
        protected final String getRequestPath()
        {
            // Joins the list path, count, cursor and the "&user=" parameter in that order, so the
            // user parameter always comes last.
            return String.format("%s%s%s%s", new Object[] {
                fragment.getListPath(), getCountString(), getNextCursorIdString(), fragment.getUserQueryParam()
            });
        }

        final FollowingFragment fragment;
        private File cacheFile;

        FollowListPageRequest(FollowingFragment fragment, BaseListFragment listFragment, AbstractStreamingApiCallbacks requestCallbacks)
        {
            super(listFragment, requestCallbacks);
            this.fragment = fragment;
        }
    }

    public static class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks
    {

        @Override
        public final void onRequestStart()
        {
            // Paired with onRequestFinished, so loading is set while a request is in flight.
            fragment.toggleLoading();
        }

        @Override
        protected final void onSuccess(Object data)
        {
            BaseListResponse response = (BaseListResponse)data;
            // On a clearing load, earlier rows, including any from the cache, are removed before
            // the new page is added.
            if (refreshing)
            {
                fragment.getAdapter().clearItem();
            }
            // Reset after the first page, so later pages append instead of replacing.
            refreshing = false;
            if (response.getLooseListResponse() != null)
            {
                List list = response.getLooseListResponse().getList();
                fragment.getAdapter().addItem(list);
                if (!CollectionUtils.isEmpty(list))
                {
                    fragment.onListNotEmpty();
                }
                // Stores the has-more flag and cursor that the next page request is built from.
                fragment.setNeedLoadMore(response.getLooseListResponse().getHasMore());
                fragment.setNextCursorId(response.getLooseListResponse().getNextCursorId());
            }
            fragment.getAdapter().notifyDataSetChanged();
            fragment.updateEmptyView();
            fragment.listView.setFooterVisible(fragment.isNeedLoadMore());
        }

        @Override
        protected final void onError(ApiResponse response)
        {
        	// Shows a toast on any error and redraws the list with the rows it already has.
        	Toaster.show(fragment.getActivity(), R.string.error_network_unkown);
            fragment.getAdapter().notifyDataSetChanged();
            super.onError(response);
        }

        @Override
        public final void onRequestFinished()
        {
            fragment.toggleLoading();
            // Also closes the list's refresh state and any shared loading dialog, on both success
            // and failure.
            fragment.listView.onRefreshComplete();
            LoadingDialog.dismissLoading();
        }

        protected final void setRefreshing(boolean refreshing)
        {
            this.refreshing = refreshing;
        }

        final FollowingFragment fragment;
        /**
         * Set by constructAndPerformRequest from its clear argument and consumed by the next
         * onSuccess.
         */
        private boolean refreshing;

        protected StreamingRequestCallbacks(FollowingFragment fragment)
        {
            super();
            this.fragment = fragment;
        }
    }
}
