/*
 * onCreate reads the user and the start post from the arguments; without a user no request is ever
 * made. One FeedRequest is built on the first load, with its user and asc params set once, and
 * reused for refreshes and later pages. StayTunedCallbacks fill the StayTunedAdapter, which calls
 * firstPlay back with the first page. firstPlay chooses the row, marks it selected in the adapter
 * and starts its audio through playAudio.
 */
package me.papa.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.StayTunedAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FeedRequest;
import me.papa.database.MySqlLiteDataBase;
import me.papa.http.ResponseMessage;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.StayTunedStoreInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.FragmentUtils;
import me.papa.utils.LoaderUtil;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * Listening through one user's posts from the oldest on ("timeline/profile/post", asc). When the
 * first page arrives it plays the post to start at: the one given to show, else the one the
 * player last stored for this user (MySqlLiteDataBase.getStandyTuned), else the first.
 */
public class StayTunedFragment extends BaseListFragment {
    /**
     * These are the argument keys that show() writes and onCreate reads.
     */
    public static final String ARGUMENTS_KEY_EXTRA_USER_ID = "me.papa.fragment.ProfileFragment.ARGUMENTS_KEY_EXTRA_USER_ID";
    public static final String ARGUMENTS_KEY_EXTRA_POST_ID = "me.papa.fragment.ARGUMENT_EXTRA_POST_ID";

    private String userId;
    private String startPostId;
    private StayTunedAdapter adapter;
    private StayTunedCallbacks callbacks;
    private FeedRequest<BaseListResponse<FeedInfo>> request;

    /**
     * A null postId goes on from where the user's listening stopped.
     */
    public static void show(Context context, String userId, String postId) {
        // Both keys are written even when postId is null; getString then gives null, which
        // firstPlay treats as "no post given".
        Bundle args = new Bundle();
        args.putString(ARGUMENTS_KEY_EXTRA_USER_ID, userId);
        args.putString(ARGUMENTS_KEY_EXTRA_POST_ID, postId);
        FragmentUtils.navigateToInNewActivity(context, new StayTunedFragment(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments userId stays null and constructAndPerformRequest returns without
        // loading.
        if (getArguments() != null) {
            userId = getArguments().getString(ARGUMENTS_KEY_EXTRA_USER_ID);
            startPostId = getArguments().getString(ARGUMENTS_KEY_EXTRA_POST_ID);
        }
    }

    @Override
    protected AbstractAdapter getAdapter() {
        if (adapter == null) {
            adapter = new StayTunedAdapter(this);
        }
        return adapter;
    }

    /**
     * Called by the adapter with the first page it was given.
     */
    public void firstPlay(List<FeedInfo> feeds) {
        String postId = startPostId;
        if (TextUtils.isEmpty(postId)) {
            // The stored record is looked up by user. A missing record, or one with an empty post
            // id, falls through to the first row.
            StayTunedStoreInfo stored = MySqlLiteDataBase.getInstance().getStandyTuned(userId);
            postId = stored != null ? stored.getPostId() : null;
        }
        // The returned value is used as the row index of the post in the adapter, and a negative
        // value means the post is not among the loaded rows. For example, a stored post that is
        // not on the first page gives a negative index, so playback starts at row 0.
        int index = TextUtils.isEmpty(postId) ? -1 : adapter.setTrySelectedPostId(postId);
        if (index < 0) {
            index = 0;
            // feeds.get(0) needs a non-empty first page, since it throws on an empty list.
            adapter.setSelectedPostId(feeds.get(0).getPost().getId());
        }
        // A post without audio is still selected, but nothing plays.
        PostInfo post = adapter.getItem(index).getPost();
        if (post != null && post.getAudio() != null) {
            playAudio(post, post.getAudio());
        }
    }

    @Override
    protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
        // A missing user means there is nothing to load, so no request is built either.
        if (getActivity() == null || TextUtils.isEmpty(userId)) {
            return;
        }
        if (callbacks == null) {
            callbacks = new StayTunedCallbacks();
        }
        if (request == null) {
            request = new FeedRequest<BaseListResponse<FeedInfo>>(this, LoaderUtil.getUniqueId(), callbacks) {
                @Override
                protected String getPath() {
                    return "timeline/profile/post";
                }
            };
            // These params are set only when the request is created; the reused request keeps
            // them. "asc" set to "true" gives the oldest post first.
            request.getParams().put("user", userId);
            request.getParams().put("asc", "true");
        }
        request.setClearOnAdd(clearOnAdd);
        // The callbacks keep their own copy of the flag, because they clear the adapter when the
        // reply arrives.
        callbacks.clearOnAdd = clearOnAdd;
        request.perform();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResource(), container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        noResultView = (TextView) view.findViewById(R.id.no_result);
        super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    private class StayTunedCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<FeedInfo>> {
        boolean clearOnAdd;

        @Override
        public void onRequestStart() {
            toggleLoading();
        }

        @Override
        protected void onResponse(BaseListResponse<FeedInfo> response) {
            // The old rows stay until the reply comes. The flag is reset so the pages after a
            // refresh are appended.
            if (clearOnAdd) {
                adapter.clearItem();
                clearOnAdd = false;
            }
            LooseListResponse<FeedInfo> looseResponse = response == null ? null : response.getLooseListResponse();
            // A null reply leaves the more flag and the cursor as they were, and adds no rows.
            if (looseResponse != null) {
                setNeedLoadMore(looseResponse.getHasMore());
                setNextCursorId(looseResponse.getNextCursorId());
                adapter.addItem(looseResponse.getList());
            }
            adapter.notifyDataSetChanged();
            updateEmptyView();
            listView.showLoadMoreView(isNeedLoadMore());
        }

        @Override
        protected void onResponseError(ApiResponse<BaseListResponse<FeedInfo>> response) {
            ResponseMessage.show(response);
            // On an error the rows are redrawn unchanged; the loading state ends in
            // onRequestFinished.
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onRequestFinished() {
            // This pairs with the toggleLoading in onRequestStart.
            toggleLoading();
            listView.onRefreshComplete();
        }
    }
}
