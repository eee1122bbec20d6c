/*
 * Lists users page by page through BaseListFragment's cursor. requestData builds a StarListRequest
 * whose URL joins the base path, count, cursor and the signed-in user's id.
 * StreamingRequestCallbacks clears the rows on a refresh, appends each page, and stores whether
 * more pages exist and the next cursor. followUser records the tapped row in followingInfo before
 * sending, because the relation path and FollowCallbacks both read that field; on success the
 * row's followed flag is flipped locally instead of reloading. onCreateView builds the list and
 * starts the first load itself.
 */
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
import android.content.Context;
import android.support.v4.app.LoaderManager;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.FollowRequest;
import java.io.File;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;
import android.widget.AdapterView;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import java.util.List;
import me.papa.api.ApiResponse;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.Toaster;

/**
 * The older list of recommended users (the old main screen and its finder), from
 * "recommend/helios" or from a list address given in the arguments
 * (me.papa.FinderTopFragment.URI, with its title in me.papa.FinderTopFragment.TITLE). Its pages
 * come through StarListRequest and StreamingRequestCallbacks, follows
 * through RelationFollowRequest, row taps through UserClickListener, and its action bar is
 * StarActionBar.
 */
public class FinderStarfragment extends BaseListFragment {

    /**
     * File name under the context's cache directory, used by StarListRequest.getFile.
     */
    static final String CACHED_FILENAME = "finder_star_old.json";

    /**
     * This screen's list, of the older pull-to-refresh widget.
     */
    protected PullToRefreshListView listView;

    String title;
    /**
     * When non-empty, this replaces "recommend/helios" as the base of the request URL and makes
     * isCustomUrl return true.
     */
    String uri;
    private String userId;
    private FinderlistAdapter adapter;
    /**
     * Created once and reused by every request, so its refreshing flag describes the most recent
     * call to requestData.
     */
    private StreamingRequestCallbacks callbacks;
    /**
     * The row last passed to followUser. getRelationPath reads it when the request asks for its
     * path, and each FollowCallbacks copies it when constructed.
     */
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
        // The path is chosen from the followed flag as it stands before the request: a followed
        // user gets "relation/delete" and anyone else gets "relation".
        return info != null && info.getUser() != null && info.getUser().getFollowed() ? "relation/delete"
                : "relation";
    }

    /**
     * "&user=" and the signed-in user's id, empty without one.
     */
    static String getUserParam(FinderStarfragment fragment) {
        // For example, a user id of "42" gives "&user=42", and with no id nothing is added to the
        // URL.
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
        return new StarActionBar(this, this);
    }

    /**
     * The first page (true, replacing the rows when it arrives) or the next one.
     */
    final void requestData(boolean refresh) {
        // Without an activity no request is made, and the callbacks keep their previous state.
        if (getActivity() == null) {
            return;
        }
        if (callbacks == null) {
            callbacks = new StreamingRequestCallbacks(this);
        }
        // A refresh also clears the cursor, so the request fetches the first page again. The flag
        // then tells onSuccess to drop the old rows before adding the new ones.
        callbacks.refreshing = refresh;
        if (refresh) {
            setNextCursorId(null);
        }
        new StarListRequest(this, this, callbacks).perform();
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
        // Set before FollowCallbacks and the request are built, because both read it. A second tap
        // before the first reply replaces it for the new request, while the earlier callbacks keep
        // their own copy.
        followingInfo = followInfo;
        new RelationFollowRequest(this, getActivity(), getLoaderManager(), new FollowCallbacks(this))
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
        ((ListView) listView.getRefreshableView()).setOnItemClickListener(new UserClickListener(this));
        // The first page is requested as soon as the view exists, with refresh set so any cached
        // rows are replaced.
        requestData(true);
        return view;
    }

    @Override
    public int getListHeaderViewsCount() {
        // The header count lets row taps turn a list position into an adapter index.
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
            // Captures the row now, so the reply updates this row even if followUser is called
            // again before the reply arrives.
            this.followInfo = fragment.followingInfo;
        }

        @Override
        protected void onSuccess(String response) {
            FollowInfo info = followInfo;
            if (info != null && info.getUser() != null) {
                // Flips the followed flag locally and passes the reply body to
                // updateRelationCount. The adapter is redrawn even when the row was missing.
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

    static final class RelationFollowRequest extends FollowRequest
    {
        final FinderStarfragment starfragment;

        RelationFollowRequest(final FinderStarfragment starfragment, final Context context, final LoaderManager manager,
                final AbstractApiCallbacks callbacks) {
            super(context, manager, callbacks);
            this.starfragment = starfragment;
        }

        @Override
        protected final String getFollowPath() {
            return FinderStarfragment.getRelationPath(this.starfragment);
        }
    }

    static final class StarListRequest extends FetchFollowListRequest {
        private File cacheFile;
        final FinderStarfragment starfragment;

        StarListRequest(final FinderStarfragment starfragment, final BaseListFragment fragment,
                final AbstractStreamingApiCallbacks callbacks) {
            super(fragment, callbacks);
            this.starfragment = starfragment;
        }

        @Override
        public final File getFile() {
            if (cacheFile == null) {
                // Built lazily, once for each request object.
                cacheFile = new File(getContext().getCacheDir(), starfragment.getCacheFileName());
            }
            return cacheFile;
        }

        @Override
        protected final String buildRequestUrl() {
            // Joins the base path, count string, cursor string and user parameter in that order,
            // adding no separators between them.
            return String.format("%s%s%s%s", this.getBaseUrl(), this.getCountString(), this.getNextCursorIdString(), FinderStarfragment.getUserParam(starfragment));
        }

        @Override
        protected final boolean isCustomUrl() {
            return !TextUtils.isEmpty(starfragment.uri);
        }

        @Override
        protected final String getBaseUrl() {
            return !TextUtils.isEmpty(starfragment.uri) ? starfragment.uri : FinderStarfragment.getRecommendPath();
        }
    }

    static final class UserClickListener implements AdapterView.OnItemClickListener
    {
        final FinderStarfragment starfragment;

        UserClickListener(final FinderStarfragment starfragment) {
            this.starfragment = starfragment;
        }

        @Override
        public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            final int headerViewsCount = this.starfragment.getListHeaderViewsCount();
            if (position >= 0 && position < this.starfragment.getAdapter().getCount() + headerViewsCount) {
                // Subtracting the header count turns a list position into an adapter index; with
                // one header, position 3 is item 2.
                final FollowInfo info = (FollowInfo) this.starfragment.getAdapter().getItem(position - headerViewsCount);
                if (info == null || info.getUser() == null) {
                    return;
                }

                GatherUtil.saveStatisticLog(info.getUser().getStatistics());
                // The user is stored in UserStore before ProfileFragment opens, because the
                // profile receives only the id.
                UserStore.getInstance(this.starfragment.getActivity()).put(info.getUser().getId(), info.getUser());
                final Bundle bundle = new Bundle();
                bundle.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", info.getUser().getId());
                FragmentUtils.showFragment(this.starfragment.getFragmentManager(), new ProfileFragment(), bundle);
            }
        }
    }

    static final class StarActionBar extends BaseFragment.StandardActionBar {
        final FinderStarfragment starfragment;

        StarActionBar(final FinderStarfragment starfragment, final BaseFragment fragment) {
            fragment.super();
            this.starfragment = starfragment;
        }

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
            // Without a title argument, the setting_blacklist string is shown.
            return starfragment.title != null ? starfragment.title : starfragment.getActivity().getString(R.string.setting_blacklist);
        }
    }

    public static class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {
        boolean refreshing;
        final FinderStarfragment starfragment;

        protected StreamingRequestCallbacks(final FinderStarfragment starfragment) {
            super();
            this.starfragment = starfragment;
        }

        @Override
        protected final void onSuccess(Object response) {
            final BaseListResponse baseListResponse = (BaseListResponse) response;
            // refreshing is cleared after the first page, so later pages append to the rows
            // instead of replacing them.
            if (this.refreshing) {
                this.starfragment.getAdapter().clearItem();
            }
            this.refreshing = false;
            final LooseListResponse looseListResponse = baseListResponse.getLooseListResponse();
            // With no list in the response, the rows, the more-pages flag and the cursor stay as
            // they were, apart from the clearing done on a refresh.
            if (looseListResponse != null) {
                final List<FollowInfo> list = (List<FollowInfo>) looseListResponse.getList();
                this.starfragment.getAdapter().addItem(list);
                FinderStarfragment.onDataUpdated();
                this.starfragment.setNeedLoadMore(looseListResponse.getHasMore());
                this.starfragment.setNextCursorId(looseListResponse.getNextCursorId());
            }
            this.starfragment.getAdapter().notifyDataSetChanged();
            // The footer stays visible while isNeedLoadMore reports more pages.
            this.starfragment.listView.setFooterVisible(this.starfragment.isNeedLoadMore());
        }

        @Override
        protected final void onError(final ApiResponse apiError) {
            // Any error shows the failed_to_report toast, redraws the current rows, and then hands
            // the error to the base class.
            Toaster.showError(this.starfragment.getActivity(), R.string.failed_to_report);
            this.starfragment.getAdapter().notifyDataSetChanged();
            super.onError(apiError);
        }

        /**
         * Hides the loading view and ends the list's refresh state.
         */
        @Override
        public final void onRequestFinished() {
            this.starfragment.hideLoadingView();
            this.starfragment.listView.onRefreshComplete();
        }
    }
}
