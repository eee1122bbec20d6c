/*
 * Shows a list of hot players loaded page by page from the "user/hotplayer" endpoint, with
 * pull-to-refresh turned off. constructAndPerformRequest builds a request whose URL joins the
 * endpoint, count and cursor strings, and StreamingRequestCallbacks handles its results: it
 * toggles the owner's loading flag around the request, appends each page, trims the adapter to 99
 * entries and shows the footer while more pages remain. Tapping a row caches that user and opens
 * ProfileFragment with the user's id.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.FinderHotAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FetchFollowListRequest;
import me.papa.model.FollowInfo;
import me.papa.model.FollowListResponse;
import me.papa.model.UserInfo;
import me.papa.service.AuthHelper;
import me.papa.store.UserStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.Log;
import me.papa.utils.Toaster;
import me.papa.widget.PullToRefreshListView;

public class FinderHotFragment extends BaseListFragment {
	/**
	 * This screen's list, of the older pull-to-refresh widget (the one the base class names
	 * listView is of the newer one).
	 */
	protected PullToRefreshListView listView;


	protected String currentUserId;

	protected UserInfo currentUser;

	protected FinderHotAdapter adapter;

	protected FetchFollowListRequest request;

	@Override
	protected final void constructAndPerformRequest(boolean refresh) {
		// The adapter and the later toasts both need an Activity context, so a detached fragment
		// sends no request.
		if (getActivity() == null) {
			Log.d("BaseFinderFragment", "Fragment not attached to Activity");

			return;
		}

		// This guard stops overlapping requests; loading is flipped by the callbacks'
		// onRequestStart and onRequestFinished.
		if (loading) {
			Log.d("BaseFinderFragment", "Is loading already set, not performing request");
			return;
		}

		FinderHotFragment.StreamingRequestCallbacks callbacks = new FinderHotFragment.StreamingRequestCallbacks(this);

		request = new FetchFollowListRequest(this, callbacks) {

			@Override
			protected String getEndpoint() {
				return "user/hotplayer";
			}

			@Override
			protected String buildUrl() {
				return String.format("%s%s%s", getEndpoint(), getCountString(), getNextCursorIdString());
			}
		};

		if (request == null)
			return;

		// This flag must be set before perform or loadMore runs, because onSuccess reads it to
		// decide whether to clear the adapter before appending.
		callbacks.refreshing = refresh;

		if (refresh)
			request.perform();
		else
			request.loadMore();
	}

	@Override
	protected final AbstractAdapter getAdapter() {
		if (adapter == null)
			adapter = new FinderHotAdapter(getActivity(), this);

		return adapter;
	}

	@Override
	protected void setupItemClickListener() {
		if (listView != null)
			((PullToRefreshListView.InternalListView) listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// List positions include header rows, so the item index is position minus
					// headerCount; with one header, position 3 maps to item 2.
					int headerCount = getListHeaderViewsCount();

					if (position >= 0 && position < (getAdapter().getCount() + headerCount)) {
						FollowInfo followInfo = (FollowInfo) getAdapter().getItem(position - headerCount);

						if (followInfo != null && followInfo.getUser() != null) {
							GatherUtil.saveStatisticLog(followInfo.getUser().getStatistics());
							// The tapped user is cached under its id because the profile screen
							// receives only that id.
							UserStore.getInstance(getActivity()).put(followInfo.getUser().getId(), followInfo.getUser());

							Bundle args = new Bundle();
							args.putString("me.papa.fragment.ProfileFragment.EXTRA_USER_ID", followInfo.getUser().getId());

							FragmentUtils.showFragment(getFragmentManager(), new ProfileFragment(), args);
						}
					}
				}
			});
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar(this) {

			@Override
			public boolean isBackEnabled() {
				return true;
			}

			@Override
			public boolean isMenuVisible() {
				return false;
			}

			@Override
			public String getTitle() {
				return getActivity().getString(R.string.hot_player);
			}
		};
	}

	public static class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {

		final FinderHotFragment owner;

		/**
		 * This is true only for the first success after a refresh; onSuccess resets it, so later
		 * pages append instead of replacing.
		 */
		boolean refreshing;

		protected StreamingRequestCallbacks(FinderHotFragment owner) {
			this.owner = owner;
		}

		@Override
		public void onRequestStart() {
			owner.toggleLoading();
		}

		@Override
		protected void onSuccess(Object data) {
			FollowListResponse response = (FollowListResponse) data;

			if (refreshing) {
				owner.getAdapter().clearItem();
			}

			refreshing = false;

			List<FollowInfo> feedList = response.getItems();

			// The last id of this page becomes the cursor that the next loadMore sends.
			owner.setNextCursorId(response.getLastId());

			owner.getAdapter().addItem(feedList);

			// the hot list is capped at 99 entries and stops paging there
			if (owner.getAdapter().getCount() > 99) {
				// Every entry from index 99 on is dropped. lastId is cleared before hasMore() is
				// read below.
				Log.d("BaseFinderFragment", "getAdapter().getCount() " + owner.getAdapter().getCount());
				// For example, 95 items plus a page of 20 gives 115, and index 99 is removed
				// sixteen times, leaving 99.
				while (owner.getAdapter().getCount() > 99)
					owner.getAdapter().removeItemAt(99);
				owner.setNextCursorId("");
			}
			owner.getAdapter().notifyDataSetChanged();

			owner.listView.setFooterVisible(owner.hasMore());
		}

		@Override
		protected void onResponse(ApiResponse apiResponse) {
			// Shows the default error toast and redraws the list before the base class handles the
			// response.
			Toaster.showToast(owner.getActivity(), R.string.error_default);

			owner.getAdapter().notifyDataSetChanged();

			super.onResponse(apiResponse);
		}

		@Override
		public void onRequestFinished() {
			// This second toggle pairs with the one in onRequestStart so the loading flag returns
			// to its prior value, and the list's refresh state is ended.
			owner.toggleLoading();

			owner.listView.onRefreshComplete();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When no user is signed in, currentUser is null and currentUserId stays null.
		currentUser = AuthHelper.getInstance().getCurrentUser();

		if (currentUser != null)
			currentUserId = currentUser.getId();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_flat_list, container, false);

		listView = (PullToRefreshListView) view.findViewById(R.id.list);
		// The list only pages through loadMore, so pulling is disabled and the refresh header is
		// hidden.
		listView.setPullToRefreshEnabled(false);

		if (listView.getHeaderLayout() != null)
			listView.getHeaderLayout().hide();

		// listView is assigned before the base setup runs, because setupItemClickListener does
		// nothing while listView is null.
		super.onCreateView(inflater, container, savedInstanceState);

		return view;
	}
}
