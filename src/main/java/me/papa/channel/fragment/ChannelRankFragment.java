/*
 * Shows a pull-to-refresh list of channel rank entries. Its action-bar button opens the user's own
 * score page when logged in, or the login screen otherwise. constructAndPerformRequest builds one
 * RankRequestCallbacks and one ChannelRankListRequest on first use and reuses them for every page.
 * Its useDefaultCache flag decides whether the next page replaces or extends the adapter contents.
 * New requests are skipped while isLoading is set, and the callbacks call toggleLoading at request
 * start and finish. The callbacks also store the next cursor and the has-more flag used for later
 * pages.
 */
package me.papa.channel.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.LoginRegisterActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.ChannelRankAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.ChannelRankListRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.ChannelScoreInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.AuthHelper;
import me.papa.utils.FragmentUtils;
import me.papa.utils.Log;
import me.papa.widget.ActionbarButton;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class ChannelRankFragment extends BaseListFragment {
	private ChannelRankListRequest rankRequest;
	private RankRequestCallbacks rankCallbacks;
	private ChannelRankAdapter rankAdapter;

	private ChannelRankListRequest createRequest(
			AbstractStreamingApiCallbacks<BaseListResponse<ChannelScoreInfo>> callbacks) {
		return new ChannelRankListRequest(this, callbacks);
	}

	private RankRequestCallbacks createCallbacks() {
		return new RankRequestCallbacks();
	}

	/**
	 * Passes refer on so that ChannelScoreFragment loads its score with the same value, then opens
	 * it in a normal activity.
	 */
	private void navigateToScore() {
		Bundle data = new Bundle();
		data.putString("me.papa.fragment.ARGUMENT_EXTRA_REFER", refer);

		FragmentUtils.navigateToInNormalActivity(getActivity(),
				new ChannelScoreFragment(), data);
	}

	@Override
	protected void constructAndPerformRequest(boolean useDefaultCache,
			boolean useStoredCache) {
		// Requests are dropped while detached, since the adapter and request are built against the
		// activity.
		if (getActivity() == null) {
			Log.d(getSimpleName(),
					"Fragment not attached to Activity");
			return;
		}

		// Drops the call while a request is already running, so pages are not fetched twice.
		if (isLoading) {
			Log.d(getSimpleName(),
					"Is loading already set, not performing request");
			return;
		}
		// The callbacks and request are created once so that the clearPending flag set below
		// reaches the same callbacks object the request holds.
		if (rankCallbacks == null) {
			rankCallbacks = createCallbacks();
		}
		if (rankRequest == null) {
			rankRequest = createRequest(rankCallbacks);
		}
		// With true, the request clears on add and caches, and the callbacks empty the adapter
		// before adding the next page. With false, results are appended to the existing list.
		rankRequest.setClearOnAdd(useDefaultCache);
		rankRequest.setNeedCache(useDefaultCache);
		rankCallbacks.setClearPending(useDefaultCache);
		rankRequest.perform(refer);
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {

			@Override
			public View customViewRight(LayoutInflater inflater, ViewGroup container) {
				View view = inflater.inflate(R.layout.actionbar_text,
						container);
				ActionbarButton button = (ActionbarButton) view
						.findViewById(R.id.actionbar_compose);
				button.setText(R.string.channel_self);
				button.setEnabled(true);
				// The click is routed to this fragment's onClick, which checks the view id
				// actionbar_compose.
				button.setOnClickListener(ChannelRankFragment.this);
				return view;

			}

			@Override
			public String getTitle() {
				return AppContext.getString(R.string.rank);

			}

		};
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return getChannelRankAdapter();
	}

	/**
	 * Created lazily, giving one adapter shared by getAdapter and the callbacks.
	 */
	protected ChannelRankAdapter getChannelRankAdapter() {
		if (rankAdapter == null) {
			rankAdapter = new ChannelRankAdapter(getActivity(),this);
		}
		return rankAdapter;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.actionbar_compose:
			// Logged-in users go to their score page. Others get the login screen, but only while
			// attached, since showUp needs the activity.
			if (AuthHelper.getInstance().isLogined()) {
				navigateToScore();
			} else {
				if (getActivity() != null){
					LoginRegisterActivity.showUp(getActivity());
				}
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();

		if (arguments != null) {
			// refer stays null if no arguments were given, and is passed as-is to requests and to
			// the score page.
			refer = arguments.getString("me.papa.fragment.ARGUMENT_EXTRA_REFER");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_normal_list, container,
				false);

		listView = (PullToRefreshListView) view
				.findViewById(R.id.list);
		noResultView = (TextView) view
				.findViewById(R.id.no_result);

		super.onCreateView(inflater, container, savedInstanceState);

		return view;

	}

	/**
	 * Receives rank pages and writes them into the fragment's adapter, cursor and load-more state.
	 */
	protected class RankRequestCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<ChannelScoreInfo>> {

		/**
		 * Set by constructAndPerformRequest and cleared by the first success that follows, so only
		 * one page replaces the list.
		 */
		private boolean clearPending;

		private void setClearPending(boolean clearPending) {
			this.clearPending = clearPending;
		}

		@Override
		protected void onResponse(ApiResponse<BaseListResponse<ChannelScoreInfo>> response) {
			ResponseMessage.show(response);
			getChannelRankAdapter().notifyDataSetChanged();
		}

		@Override
		protected void onSuccess2(BaseListResponse<ChannelScoreInfo> response) {
			// The clear happens even when the response is null, so such a refresh leaves the list
			// empty.
			if (clearPending) {
				getChannelRankAdapter().clearItem();
				clearPending = false;
			}
			if (response != null){
				LooseListResponse<ChannelScoreInfo> listResponse = response.getLooseListResponse();
				if (listResponse != null){
					List<ChannelScoreInfo> model = listResponse.getList();
					getChannelRankAdapter().addItem(model);
					// The cursor and has-more flag are saved for the next page request.
					setNextCursorId(listResponse.getNextCursorId());
					setNeedLoadMore(listResponse.getHasMore());
				}
			}
			// Runs on every success, so the empty view and load-more footer match the adapter
			// after any clearing.
			updateEmptyView();
			getChannelRankAdapter().notifyDataSetChanged();
			listView.showLoadMoreView(isNeedLoadMore());
		}

		@Override
		public void onRequestFinished() {
			toggleLoading();
			// Ends the pull-to-refresh indicator.
			listView.onRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}

	}

}
