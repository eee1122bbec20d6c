/*
 * Lists the user's blacklisted accounts, reusing FollowingFragment's paging list with its own
 * adapter, layout, request path and empty message. Rows call follow to toggle a user's relation.
 * The selected FollowInfo is kept in selectedFollow so getFollowPath can choose between adding and
 * removing, and FollowCallbacks captures it when it is created. On success the callbacks flip the
 * user's followed flag, store the user, update the relation counts and redraw the rows; on failure
 * they show the server's message.
 */
package me.papa.fragment;

import me.papa.store.UserStore;
import me.papa.model.UserInfo;
import me.papa.model.Meta;
import me.papa.http.ResponseMessage;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import android.util.Log;
import android.view.View;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.BlackListAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.api.request.FollowRequest;
import me.papa.model.FollowInfo;

/**
 * 黑名单
 */
public class BlackListFragment extends FollowingFragment {

    private BlackListAdapter blackListAdapter;

    /**
     * 正在操作的多重关系对象
     */
    FollowInfo selectedFollow;

    @Override
    protected final AbstractAdapter getAdapter() {
        // Created lazily and reused, so every caller sees the same adapter instance.
        if (blackListAdapter == null) {
            blackListAdapter = new BlackListAdapter(getActivity(), this);
        }
        return blackListAdapter;
    }

    @Override
    public final void follow(FollowInfo followInfo) {
        // Must be stored before the request is built, because getFollowPath and the
        // FollowCallbacks constructor both read selectedFollow.
        this.selectedFollow = followInfo;
        if (this.hasValidUser(this.selectedFollow)) {
            // The anonymous request overrides only its path, so the blacklist's add/remove choice
            // replaces the default follow path.
            final FollowRequest followRequest = new FollowRequest(getActivity(), getLoaderManager(),
                 new FollowCallbacks(this)) {
                @Override
                protected final String getPath() {
                    return BlackListFragment.this.getFollowPath();
                }
            };
            followRequest.perform(this.selectedFollow.getUser().getId());
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.dis_contacts_recommend_layout;
    }

    private FollowingFragment.StreamingRequestCallbacks streamingCallbacks;

    /**
     * Does nothing when detached or while a request is already loading. The
     * request and its callbacks are created once and reused, and a refresh clears the cursor
     * first.
     */
    @Override
    protected final void constructAndPerformRequest(boolean isRefresh) {
        if (getActivity() == null) {
            Log.d("BlackListFragment", "Fragment not attached to Activity");
        } else {
            if (isLoading) {
                Log.d("BlackListFragment", "Is loading already set, not performing request");
                return;
            }
            // Keeping one callbacks object means the refreshing flag set below reaches the same
            // instance the request reports to.
            if (this.streamingCallbacks == null) {
                this.streamingCallbacks = new FollowingFragment.StreamingRequestCallbacks(this);
            }
            if (request == null) {
                request = createRequest(this.streamingCallbacks);
            }
            if (isRefresh) {
                setNextCursorId(null);
            }
            this.streamingCallbacks.setRefreshing(isRefresh);
            request.perform();
        }
    }

    @Override
    protected final FetchFollowListRequest createRequest(AbstractStreamingApiCallbacks callbacks) {
        // The path is "blacklist" followed by the count string and then the cursor string,
        // concatenated with no separator by the format.
        return new FetchFollowListRequest(this, callbacks) {
            @Override
            protected final String getPath() {
                return String.format("%s%s%s", new Object[] {
                        "blacklist", getCountString(), getNextCursorIdString()
                });
            }

            @Override
            protected final String getBasePath() {
                return "blacklist";
            }
        };
    }

    @Override
    protected final void updateEmptyView() {
        // An empty adapter shows the blacklist-specific empty text; any rows hide the empty view.
        if (getAdapter().getCount() == 0) {
            emptyView.setText(R.string.blacklist_empty_message);
            emptyView.setVisibility(View.VISIBLE);
            return;
        } else {
            emptyView.setVisibility(View.GONE);
            return;
        }
    }

    /**
     * 下面这个方法主要是为了区分黑名单是添加操作还是删除操作。
     */
    @Override
    protected final String getFollowPath() {
        // Defaults to "relation" when nothing is selected or the selected entry has no user; a
        // user whose followed flag is true gets "relation/delete".
        String postPath = "relation";
        if (selectedFollow != null && selectedFollow.getUser() != null) {
            if (selectedFollow.getUser().getFollowed()) {
                postPath = "relation/delete";
            }
        }
        return postPath;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        // The standard bar with a back button, no right button and the blacklist title; getTitle
        // needs an attached activity.
        return new StandardActionBar(this) {
            @Override
            public final boolean isShowBackButton() {
                return true;
            }

            @Override
            public final boolean isShowRightButton() {
                return false;
            }

            @Override
            public final String getTitle() {
                return getActivity().getString(R.string.profile_action_view_blacklist);
            }
        };
    }

    /**
     * Result of following or unfollowing the selectedFollow user: the row shows the new relation and the
     * follow count follows it; a failure shows the server's message.
     */
    private static class FollowCallbacks extends AbstractApiCallbacks<String> {
        final BlackListFragment fragment;
        final FollowInfo follow;

        FollowCallbacks(BlackListFragment fragment) {
            this.fragment = fragment;
            // The follow is captured now, so a later change to selectedFollow does not alter which
            // user this result is applied to.
            this.follow = fragment.selectedFollow;
        }

        @Override
        protected void onSuccess(String response) {
            if (follow != null && follow.getUser() != null) {
                UserInfo user = follow.getUser();
                // Flips the flag locally instead of reading it from the response, so the stored
                // user and getFollowPath's next choice stay in step with the request just made.
                user.setFollowed(!user.getFollowed());
                UserStore.getInstance().put(user.getId(), user);
                fragment.updateRelationCount(response);
            }
            // Redraws even when no user was updated, so the rows always reflect the stored state.
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            // The user sees the failure message, and the local followed flag is left unchanged.
            ResponseMessage.show(response);
        }
    }
}
