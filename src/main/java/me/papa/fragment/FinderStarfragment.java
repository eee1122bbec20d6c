package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.FinderlistAdapter;
import me.papa.model.FollowInfo;
import me.papa.service.AuthHelper;
import me.papa.widget.PullToRefreshListView;

/**
 * The older list of recommended users (the old main screen and its finder), from
 * "recommend/helios" or from a list address given in the arguments
 * (me.papa.FinderTopFragment.URI, with its title in me.papa.FinderTopFragment.TITLE). Its pages
 * come through FinderStarfragment$2 and FinderStarfragment$StreamingRequestCallbacks, follows
 * through FinderStarfragment$1, row taps through FinderStarfragment$3, and its action bar is
 * FinderStarfragment$4.
 */
public class FinderStarfragment extends BaseListFragment {

    static final String CACHED_FILENAME = "finder_star_old.json";

    /**
     * This screen's list, of the older pull-to-refresh widget.
     */
    protected PullToRefreshListView listView;

    String title;
    String uri;
    private String userId;
    private FinderlistAdapter adapter;
    private FinderStarfragment$StreamingRequestCallbacks callbacks;
    private FollowInfo followingInfo;

    static String getRecommendPath() {
        return "recommend/helios";
    }

    /**
     * "relation/delete" for a user already followed, "relation" otherwise, by the row followUser
     * keeps.
     */
    static String getRelationPath(FinderStarfragment fragment) {
        FollowInfo info = fragment.followingInfo;
        return info != null && info.getUser() != null && info.getUser().getFollowed() ? "relation/delete"
                : "relation";
    }

    /**
     * "&user=" and the signed-in user's id, empty without one.
     */
    static String getUserParam(FinderStarfragment fragment) {
        return TextUtils.isEmpty(fragment.userId) ? "" : String.format("&%s=%s", "user", fragment.userId);
    }

    /**
     * Called after each page; the older list keeps no state of its own for it.
     */
    static void onDataUpdated() {
    }

    @Override
    protected FinderlistAdapter getAdapter() {
        if (adapter == null) {
            adapter = new FinderlistAdapter(getActivity(), this);
        }
        return adapter;
    }

    @Override
    protected String getCacheFileName() {
        return CACHED_FILENAME;
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new FinderStarfragment$4(this, this);
    }

    /**
     * The first page (true, replacing the rows when it arrives) or the next one.
     */
    final void requestData(boolean refresh) {
        if (getActivity() == null) {
            return;
        }
        if (callbacks == null) {
            callbacks = new FinderStarfragment$StreamingRequestCallbacks(this);
        }
        callbacks.refreshing = refresh;
        if (refresh) {
            setNextCursorId(null);
        }
        new FinderStarfragment$2(this, this, callbacks).perform();
    }

    @Override
    protected void loadData(boolean refresh) {
        requestData(refresh);
    }

    /**
     * Follows the row's user, or unfollows one already followed.
     */
    public final void followUser(FollowInfo followInfo) {
        if (followInfo == null || followInfo.getUser() == null) {
            return;
        }
        followingInfo = followInfo;
        new FinderStarfragment$1(this, getActivity(), getLoaderManager(), new FollowCallbacks(this))
                .perform(followInfo.getUser().getId());
    }

    final void hideLoadingView() {
        if (listView != null) {
            listView.setFooterVisible(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userId = AuthHelper.getInstance().getUserId();
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString("me.papa.FinderTopFragment.TITLE");
            uri = args.getString("me.papa.FinderTopFragment.URI");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        ((ListView) listView.getRefreshableView()).setAdapter(getAdapter());
        ((ListView) listView.getRefreshableView()).setOnItemClickListener(new FinderStarfragment$3(this));
        requestData(true);
        return view;
    }

    @Override
    public int getListHeaderViewsCount() {
        return ((ListView) listView.getRefreshableView()).getHeaderViewsCount();
    }

    /**
     * Result of following or unfollowing: the row shows the new relation.
     */
    private static class FollowCallbacks extends me.papa.api.AbstractApiCallbacks<String> {
        final FinderStarfragment fragment;
        final FollowInfo followInfo;

        FollowCallbacks(FinderStarfragment fragment) {
            this.fragment = fragment;
            this.followInfo = fragment.followingInfo;
        }

        @Override
        protected void onSuccess(String response) {
            FollowInfo info = followInfo;
            if (info != null && info.getUser() != null) {
                info.getUser().setFollowed(!info.getUser().getFollowed());
                fragment.updateRelationCount(response);
            }
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(me.papa.api.ApiResponse<String> response) {
            me.papa.http.ResponseMessage.show(response);
        }
    }
}
