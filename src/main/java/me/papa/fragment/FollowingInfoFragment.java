/*
 * Shows the signed-in user's following list (when type is R.id.menu_following) or follower list,
 * with pull-to-refresh and a count caption on the first row. newInstance puts the type and the
 * current user's id into the arguments that the superclass reads. Pages are fetched through
 * CachedListRequest, which keeps a cache file and builds its URL from the owner's base path, page
 * count, cursor and user query. A row tap opens that user's profile. follow() sets selectedInfo
 * and then sends an InfoFollowRequest, whose FollowingFollowCallbacks flips the row's followed
 * flag when it succeeds.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.papa.store.UserStore;
import me.papa.http.ResponseMessage;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FriendsAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.model.FollowInfo;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.widget.PullToRefreshListView;
import android.widget.AdapterView;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import me.papa.widget.PullToRefreshBase;
import java.io.File;
import android.content.Context;
import android.support.v4.app.LoaderManager;
import me.papa.api.request.FollowRequest;

/**
 * 关注/粉丝列表
 */
public class FollowingInfoFragment extends FollowingFragment{
    /**
     * Created on first use by getAdapter(); every list operation in this class goes through
     * getAdapter() rather than this field.
     */
    public FriendsAdapter friendsAdapter;

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return null;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	protected final FetchFollowListRequest createRequest(
			AbstractStreamingApiCallbacks requestResult) {
		// The fragment is passed twice: once as the owner that supplies paths and the cache name,
		// and once as the list fragment the base request works with.
		return new CachedListRequest(this, this, requestResult);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View result = super.onCreateView(inflater, container, savedInstanceState);
		
		// Unlike the search screen, this list can be pulled to refresh, so the header is shown
		// when the widget has one.
		listView.setPullToRefreshEnabled(true);
		if (listView.getHeaderLayout() != null) {
			listView.getHeaderLayout().show();
		}
		
		return result;
	}
	
	/**
	 * Only the first row carries the separator caption. Nothing happens when no user is signed in
	 * or the list is empty. For example, on the following list with a following count of 12, row 0
	 * gets the following_info string formatted with 12.
	 */
	private void updateSeparatorText() {
        UserInfo userInfo = AuthHelper.getInstance().getCurrentUser();
		
		if (userInfo != null && getAdapter().getCount() > 0) {
			((FollowInfo) getAdapter().getList().get(0)).setSeperator(true);
			if (type == R.id.menu_following) {
				((FollowInfo) getAdapter().getList().get(0)).setSeperatorText(String.format(AppContext.getContext().getResources().getString(R.string.following_info), userInfo.getFollowingCount()));
			} else {
				((FollowInfo) getAdapter().getList().get(0)).setSeperatorText(String.format(AppContext.getContext().getResources().getString(R.string.follower_info), userInfo.getFollowerCount()));
			}
			getAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected final void updateEmptyView() {
		super.updateEmptyView();

		// Runs after the base update so that the first row of newly loaded data gets its caption
		// as well.
		updateSeparatorText();
		
	}
	
	@Override
	protected final AbstractAdapter getAdapter() {
		// Lazy creation needs the fragment to be attached, because getActivity() supplies the
		// adapter's context.
		if (friendsAdapter == null){
			friendsAdapter = new FriendsAdapter(getActivity(), this);
		}
		return friendsAdapter;
	}
	
	@Override
	protected final void bindItemClickListener() {
		if (listView != null) {
			((PullToRefreshListView.InternalListView) listView.getRefreshableView())
					.setOnItemClickListener(new RowClickListener(this));
		}
	}
	
	@Override
	protected final void setupRefreshListener() {
		if (listView!=null) {
		
		listView.setOnRefreshListener(new RefreshListener(this));
		}
	}
	
	@Override
	protected final int getType() {
		return type;
	}
	
	@Override
	protected final int getLayoutId() {
		return R.layout.fragment_socials;
	}

    /**
     * 关注/取消关注
     * @param follow FollowInfo.
     *
     */
    @Override
    public final void follow(FollowInfo follow){
        selectedInfo = follow;
        if (hasValidUser(selectedInfo)) {
            // selectedInfo must be set before the callbacks are built, because their constructor
            // captures it.
            new InfoFollowRequest(this, getActivity(), getLoaderManager(), new FollowingFollowCallbacks(this)).perform(selectedInfo.getUser().getId());
        }
    }

	@Override
    public void onResume() {
        super.onResume();
        // Re-stamps the caption on resume so that it uses the current user's counts as they are
        // now.
        updateSeparatorText();
    }

	/**
	 * 创建FollowingInfoFragment对象
	 *
	 * @param type 列表类型，R.id.menu_following 为关注列表，其他为粉丝列表
	 * @return FollowingInfoFragment对象
	 */
	public static FollowingInfoFragment newInstance(int type) {
		FollowingInfoFragment fragment = new FollowingInfoFragment();

		Bundle args = new Bundle();
		args.putInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TYPE", type);
		// The user id is only added when someone is signed in; otherwise the arguments carry just
		// the type.
		if (AuthHelper.getInstance().getCurrentUser() != null) {
			args.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID",
					AuthHelper.getInstance().getCurrentUser().getId());
		}
		fragment.setArguments(args);
		return fragment;
	}

    /**
     * Result of following or unfollowing the selectedInfo user: the row shows the new relation and the
     * follow count follows it; a failure shows the server's message.
     */
    static final class FollowingFollowCallbacks extends AbstractApiCallbacks<String> {
        final FollowingInfoFragment fragment;
        final FollowInfo follow;

        FollowingFollowCallbacks(FollowingInfoFragment fragment) {
            this.fragment = fragment;
            // Captured at construction, so a later change of selectedInfo cannot redirect this
            // result to a different row.
            this.follow = fragment.selectedInfo;
        }

        @Override
        protected void onSuccess(String response) {
            if (follow != null && follow.getUser() != null) {
                UserInfo user = follow.getUser();
                // The flag is toggled locally rather than read from the response; the response
                // string only goes to updateRelationCount.
                user.setFollowed(!user.getFollowed());
                UserStore.getInstance().put(user.getId(), user);
                fragment.updateRelationCount(response);
            }
            // Redraws even when the captured row has no user.
            fragment.getAdapter().notifyDataSetChanged();
        }

        @Override
        protected void onFail(ApiResponse<String> response) {
            ResponseMessage.show(response);
        }
    }

	static final class RowClickListener implements AdapterView.OnItemClickListener {
		final FollowingInfoFragment owner;

		RowClickListener(FollowingInfoFragment owner){
			this.owner = owner;
		}

		@Override
		public final void onItemClick(AdapterView<?> parent,
				View view, int position, long id) {

			// Positions count header views, so the header count is subtracted to get the item
			// index. For example, with 1 header, position 3 maps to adapter item 2.
			int headersCount = owner.getListHeaderViewsCount();
			if (position >= 0
					&& position < owner.getAdapter().getCount()
							+ headersCount) {
				FollowInfo i = (FollowInfo) owner.getAdapter().getItem(
						position - headersCount);
				if (i != null && i.getUser() != null) {
					GatherUtil.saveStatisticLog(i.getUser()
							.getStatistics());
	                //去掉new标签
	                i.setUnread(false);
	                owner.getAdapter().notifyDataSetChanged();

					// Caches the tapped user by id before the profile is opened for that id.
					UserStore.getInstance(
							owner.getActivity())
							.put(i.getUser()
									.getId(), i.getUser());

					Bundle bundle = new Bundle();
					bundle.putString(
							"me.papa.fragment.ProfileFragment.EXTRA_USER_ID",
							i.getUser().getId());
					FragmentUtils.addFragment(
							owner.getActivity()
									.getSupportFragmentManager(),
							new ProfileFragment(), bundle);

				}
			}
		}
	}

	static final class RefreshListener implements PullToRefreshBase.OnRefreshListener {
		final FollowingInfoFragment owner;

		RefreshListener(FollowingInfoFragment owner) {
			this.owner = owner;
		}

		@Override
		public final void onRefresh() {
			// sendBroadcastSync delivers to local receivers immediately, so they handle the
			// message before the reload starts.
			LocalBroadcastManager.getInstance(
					owner.getActivity()).sendBroadcastSync(
					new Intent(
							"me.papa.new_message"));
			// true marks this as a refresh rather than a next-page load.
			owner.loadData(true);
		}
	}

	static final class CachedListRequest extends FetchFollowListRequest {
		private File cacheFile;
		final FollowingInfoFragment owner;

		CachedListRequest(FollowingInfoFragment owner, BaseListFragment fragment, AbstractStreamingApiCallbacks requestResult){
			super(fragment, requestResult);
			this.owner = owner;
		}

		@Override
		public final File getCacheFile() {
			// The cache file is resolved once and reused for every later call on this request.
			if (cacheFile == null) {
				cacheFile = new File(getContext().getCacheDir(),
		                owner.getCacheFileName());
			}

			return cacheFile;
		}

		@Override
		protected final String getRequestUrl() {
			// The URL is the owner's base path, then the count, the cursor and the user query, in
			// that order.
			return String.format("%s%s%s%s",
					owner.getBasePath(),
			        getCountString(),
			        getNextCursorIdString(),
			        owner.getUserQueryParam());
		}

		@Override
		protected final String getBaseUrl() {
			return owner.getBasePath();
		}
	}

	static final class InfoFollowRequest extends FollowRequest {
		final FollowingInfoFragment owner;

		InfoFollowRequest(FollowingInfoFragment owner, Context context, LoaderManager loaderManager, AbstractApiCallbacks requestCallbacks) {
			super(context, loaderManager, requestCallbacks);
			this.owner = owner;
		}

		@Override
		protected final String getRequestUrl() {
			return owner.getFollowPath();
		}
	}
}
