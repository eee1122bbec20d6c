/*
 * Shows a paged list of recommended users fetched from the server, where each row can be followed,
 * unfollowed or blocked and tapping a row opens that user's profile. loadData builds a
 * FetchFollowListRequest whose path joins getRecommendPath(), which subclasses can override, with
 * the count, the next cursor and the current user's id. StreamingRequestCallbacks brackets each
 * request with toggleLoading(), clears the adapter on a refresh, appends the new items and keeps
 * the last id as the cursor for the next page. followUser and blockUser store the row in
 * selectedFollow before building their callbacks, because each callback copies that field in its
 * constructor.
 */
package me.papa.fragment;

import me.papa.model.Meta;
import me.papa.http.ResponseMessage;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FinderlistAdapter;
import me.papa.api.request.BlackListRequest;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.model.FollowInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.Log;
import me.papa.widget.PullToRefreshListView;
import java.util.List;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.model.FollowListResponse;
import me.papa.utils.Toaster;

public class BaseFinderFragment extends BaseListFragment {
    /**
     * Built lazily by createAdapter(), and every other use goes through that method, so all
     * callers share one adapter.
     */
    protected FinderlistAdapter adapter;
    protected UserInfo currentUser;
    /**
     * Filled in onCreate from the logged-in user; while it is null or empty, the list path carries
     * no user parameter.
     */
    protected String currentUserId;
    protected FetchFollowListRequest request;
    /**
     * The row acted on by the latest follow or block. Each callback keeps its own copy, so a
     * second tap before a reply arrives does not change which row the first reply updates.
     */
    protected FollowInfo selectedFollow;

    protected static void noOp()
    {
    }

    /**
     * selectedFollow must be set before BlackListCallbacks is built, since its constructor reads
     * the field.
     */
    public final void blockUser(FollowInfo followInfo) {
        this.selectedFollow = followInfo;
        new BlackListRequest(getActivity(), getLoaderManager(), new BlackListCallbacks(this)).perform(this.selectedFollow.getUser().getId(),
                false);
    }

    public final void followUser(FollowInfo followInfo) {
        if ((followInfo != null) && (followInfo.getUser() != null)) {
            selectedFollow = followInfo;
            // The path is chosen when the request runs: a user already followed gets
            // "relation/delete", otherwise "relation". One call therefore toggles the relation,
            // and FollowCallbacks flips the flag to match on success.
            new FollowRequest(getActivity(), getLoaderManager(), new FollowCallbacks(this)) {
                @Override
                protected final String getRelationPath() {
                    boolean relationFollowed = false;
                    if (selectedFollow != null && selectedFollow.getUser() != null) {
                        relationFollowed = selectedFollow.getUser().getFollowed();
                    }

                    return (relationFollowed ? "relation/delete" : "relation");
                }
            }.perform(this.selectedFollow.getUser().getId());
        }

    }

    @Override
    protected final void loadData(boolean refresh)
    {
        // A detached fragment has no Activity to build the request with, so nothing is loaded.
        if (getActivity() == null) {
            Log.d("BaseFinderFragment", "Fragment not attached to Activity");
            return;
        }
        if (isLoading) {
            Log.d("BaseFinderFragment", "Is loading already set, not performing request");
            return;
        }
        // A new callbacks object is made for each load, so its refresh flag belongs to that
        // request alone.
        StreamingRequestCallbacks requestCallbacks = 
                new StreamingRequestCallbacks(this);
        this.request = new FetchFollowListRequest(this, requestCallbacks)
        {
            @Override
            protected final String getFollowListPath()
            {
                // The path is the recommend path, then the count and cursor strings as the base
                // request formats them, then "&user=<id>" when currentUserId is set. Without an id
                // the last part is the empty string.
                return String.format("%s%s%s%s", new Object[] { getRecommendPath(), getCountString(), 
                        getNextCursorIdString(), TextUtils.isEmpty(currentUserId) ? "" : 
                            String.format("&%s=%s", new Object[] { "user", currentUserId }) });
            }

            @Override
            protected final String getBasePath()
            {
                return getRecommendPath();
            }
        };
        if (this.request != null)
        {
            requestCallbacks.refresh = refresh;
            // A refresh restarts from the first page, while loadMore continues from the stored
            // next cursor.
            if (refresh)
            {
                this.request.refresh();
                return;
            } else {
                this.request.loadMore();
            }
        }
    }

    /**
     * Subclasses override this to list from another server path; both the full list path and the
     * base path use it.
     */
    protected String getRecommendPath() {
        return "recommend/internal";
    }

    @Override
    protected final AbstractAdapter createAdapter()
    {
        if (this.adapter == null)
            this.adapter = new FinderlistAdapter(getActivity(), this);
        return this.adapter;
    }

    @Override
    protected final void setupItemClickListener()
    {
        if (pullToRefreshListView != null)
            ((PullToRefreshListView.InternalListView)pullToRefreshListView.getRefreshableView()).
                setOnItemClickListener(new AdapterView.OnItemClickListener()
            {

                @Override
                public final void onItemClick(AdapterView<?> parent, View view, int position, 
                        long id)
                {
                    // List positions include header views, so the header count is subtracted to
                    // get the adapter index: with one header, position 3 is item 2.
                    int i = getListHeaderViewsCount();
                    if ((position >= 0) && (position < i + createAdapter().getCount()))
                    {
                        FollowInfo followInfo = (FollowInfo)createAdapter().getItem(position - i);
                        if ((followInfo != null) && (followInfo.getUser() != null))
                        {
                            // The user is put in UserStore under its id before ProfileFragment
                            // opens with that id in its arguments.
                            GatherUtil.saveStatisticLog(followInfo.getUser().getStatistics());
                            UserStore.getInstance(BaseFinderFragment.this.getActivity()).
                                putUser(followInfo.getUser().getId(), followInfo.getUser());
                            Bundle args = new Bundle();
                            args.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", 
                                    followInfo.getUser().getId());
                            FragmentUtils.showFragment(getFragmentManager(), new ProfileFragment(), args);
                        }
                    }
                }
            });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // No user is logged in when this is null, and currentUserId then stays null.
        this.currentUser = AuthHelper.getInstance().getCurrentUser();
        if (this.currentUser != null)
            this.currentUserId = this.currentUser.getId();
    }

    /**
     * Result of following or unfollowing the selectedFollow user: the row shows the new relation and the
     * follow count follows it; a failure shows the server's message.
     */
    static class FollowCallbacks extends AbstractApiCallbacks<String> {
        final BaseFinderFragment fragment;
        /**
         * Copied when the request starts, so the reply updates the row that was tapped.
         */
        final FollowInfo follow;

        FollowCallbacks(BaseFinderFragment fragment) {
            this.fragment = fragment;
            this.follow = fragment.selectedFollow;
        }

        @Override
        protected void onSuccess(String response) {
            if (follow != null && follow.getUser() != null) {
                UserInfo user = follow.getUser();
                // Flips the followed flag so the row and the next getRelationPath() choice match
                // the new relation; the server's response is passed on to updateRelationCount.
                user.setFollowed(!user.getFollowed());
                UserStore.getInstance().put(user.getId(), user);
                fragment.updateRelationCount(response);
            }
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            ResponseMessage.show(response);
        }
    }

    /**
     * Result of blocking the selectedFollow user: the user is no longer followed and leaves the list; a
     * failure shows the server's message.
     */
    static class BlackListCallbacks extends AbstractApiCallbacks<Meta> {
        final BaseFinderFragment fragment;
        final FollowInfo follow;

        BlackListCallbacks(BaseFinderFragment fragment) {
            this.fragment = fragment;
            this.follow = fragment.selectedFollow;
        }

        @Override
        protected void onSuccess(Meta response) {
            if (follow != null && follow.getUser() != null) {
                UserInfo user = follow.getUser();
                // A blocked user is marked as not followed and removed from the adapter's list, so
                // the row disappears when the adapter is notified.
                user.setBlocking(true);
                user.setFollowed(false);
                UserStore.getInstance().put(user.getId(), user);
                fragment.getAdapter().getList().remove(follow);
            }
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<Meta> response) {
            ResponseMessage.show(response);
        }
    }

    public static class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks
    {
        final BaseFinderFragment fragment;
        /**
         * Set by loadData just before the request is sent.
         */
        boolean refresh;

        protected StreamingRequestCallbacks(BaseFinderFragment fragment)
        {
            this.fragment = fragment;
        }

        @Override
        public final void onRequestStart()
        {
            // Paired with the call in onRequestFinished, so isLoading returns to false after each
            // request.
            this.fragment.toggleLoading();
        }

        @Override
        protected final void onSuccess(Object data)
        {
            FollowListResponse response = (FollowListResponse)data;
            // On a refresh the old rows are cleared first. The flag is then reset, so any later
            // success on these callbacks appends instead of clearing.
            if (this.refresh)
                this.fragment.createAdapter().clearItem();
            this.refresh = false;
            List items = response.getItems();
            // The last id of this page becomes the cursor that the next loadMore sends.
            this.fragment.setNextCursorId(response.getLastId());
            this.fragment.createAdapter().addItem(items);
            this.fragment.noOp();
            this.fragment.createAdapter().notifyDataSetChanged();
            // The load-more footer is shown only while isNeedLoadMore() says more pages remain.
            this.fragment.pullToRefreshListView.showLoadMoreView(this.fragment.isNeedLoadMore());
        }

        @Override
        protected final void onError(ApiResponse response)
        {
            // A network error shows a toast and redraws the list with the rows it already had
            // before the base handling runs.
            Toaster.showError(this.fragment.getActivity(), me.papa.R.string.error_network_unkown);
            this.fragment.createAdapter().notifyDataSetChanged();
            super.onError(response);
        }

        @Override
        public final void onRequestFinished()
        {
            this.fragment.toggleLoading();
            this.fragment.pullToRefreshListView.onRefreshComplete();
        }
    }
}
