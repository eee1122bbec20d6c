/*
 * Shows a pull-to-refresh list of users online in a channel, and tracks the latest online count.
 * The count is shown in the action bar and handed back to the calling activity when back is
 * pressed. constructAndPerformRequest builds one callbacks object and one request on first use and
 * reuses them for every page. OnlineRequestCallbacks writes each result into the fragment's shared
 * state: onlineCount, the adapter, the next cursor and the load-more flag. New requests are
 * skipped while isLoading is set, and the callbacks call toggleLoading at request start and
 * finish.
 */
package me.papa.channel.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.ChannelOnlineAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.ChannelOnlineListRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.model.ChannelOnlineInfo;
import me.papa.model.response.ChannelOnlineResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.Log;
import me.papa.widget.ActionbarButton;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class ChannelOnlineFragment extends BaseListFragment implements OnInterceptKeyListener{

	/**
	 * Key under which onBackPressed puts onlineCount in the result Intent.
	 */
	public static final String ARGUMENT_EXTRA_ONLINE_COUNT = "me.papa.fragment.ARGUMENT_EXTRA_ONLINE_COUNT";
	/**
	 * Starts from the fragment arguments and is replaced by the count in every successful
	 * response, even one with no list.
	 */
	private int onlineCount;
	private OnlineRequestCallbacks requestCallbacks;
	private ChannelOnlineListRequest listRequest;
	private ChannelOnlineAdapter onlineAdapter;

	/**
	 * Null until the action bar inflates its custom view. Until then updateCountView only keeps
	 * the number in onlineCount.
	 */
	ActionbarButton countButton;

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
		if (requestCallbacks == null) {
			requestCallbacks = createCallbacks();
		}
		if (listRequest == null) {
			listRequest = createRequest(requestCallbacks);
		}
		// With true, the request clears on add and caches, and the callbacks empty the adapter
		// before adding the next page. With false, results are appended to the existing list.
		listRequest.setClearOnAdd(useDefaultCache);
		listRequest.setNeedCache(useDefaultCache);
		requestCallbacks.setClearPending(useDefaultCache);
		// refer comes from the arguments in onCreate and stays null if none were given.
		listRequest.perform(refer);
	}

	private OnlineRequestCallbacks createCallbacks() {
		return new OnlineRequestCallbacks();
	}

	private ChannelOnlineListRequest createRequest(
			AbstractStreamingApiCallbacks<ChannelOnlineResponse> callbacks) {
		return new ChannelOnlineListRequest(this, callbacks);
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {

			@Override
			public View customViewRight(LayoutInflater inflater, ViewGroup container) {
				View view = inflater.inflate(R.layout.actionbar_text,
						container);
				// The button is kept so that later responses can update it through
				// updateCountView.
				countButton = (ActionbarButton) view
						.findViewById(R.id.actionbar_compose);
				countButton.setBackgroundColor(AppContext
						.getColor(R.color.transparent));
				// Shows the count already known from the arguments or an earlier response.
				updateCountView();
				return view;

			}

			@Override
			public String getTitle() {
				return AppContext.getString(R.string.channel_online_now);

			}

		};
	}

	final void updateCountView() {
		if (countButton != null){
			// For a count of 12 the button reads "12" and is visible. For 0 or a negative count it
			// is hidden and reset to the zero string.
			if (onlineCount > 0){
				countButton.setText(String.valueOf(onlineCount));
				countButton.setVisibility(View.VISIBLE);
			}else{
				countButton.setText(R.string.zero);
				countButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return getChannelOnlineAdapter();
	}

	/**
	 * Created lazily, giving one adapter shared by getAdapter and the callbacks.
	 */
	protected ChannelOnlineAdapter getChannelOnlineAdapter() {
		if (onlineAdapter == null) {
			onlineAdapter = new ChannelOnlineAdapter(getActivity(),this);
		}
		return onlineAdapter;
	}

	@Override
	public boolean isInterceptKey(KeyEvent event) {
		// Only the down event of back is handled; the matching up event returns false.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			return onBackPressed();
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		// Stays false when detached, so the key is not consumed.
		boolean consumed = false;
		if (getActivity() != null){
			Intent data = new Intent();
			data.putExtra(ChannelOnlineFragment.ARGUMENT_EXTRA_ONLINE_COUNT, onlineCount);
			// Sets RESULT_OK with the latest count so the caller can refresh its own display
			// before this activity finishes.
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
			consumed = true;
		}
		return consumed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();

		if (arguments != null) {
			refer = arguments.getString("me.papa.fragment.ARGUMENT_EXTRA_REFER");
			// Bundle.getInt returns 0 when the key is absent, which keeps the count button hidden.
			onlineCount = arguments.getInt("me.papa.fragment.ARGUMENT_EXTRA_COUNT");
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




	protected class OnlineRequestCallbacks extends AbstractStreamingApiCallbacks<ChannelOnlineResponse> {

		/**
		 * Set by constructAndPerformRequest and cleared by the first success that follows, so only
		 * one page replaces the list.
		 */
		private boolean clearPending;

		private void setClearPending(boolean clearPending) {
			this.clearPending = clearPending;
		}

		@Override
		protected void onResponse(ApiResponse<ChannelOnlineResponse> response) {
			ResponseMessage.show(response);
			getChannelOnlineAdapter().notifyDataSetChanged();
		}

		@Override
		protected void onSuccess2(ChannelOnlineResponse response) {
			// The clear happens even when the response is null, so such a refresh leaves the list
			// empty.
			if (clearPending) {
				getChannelOnlineAdapter().clearItem();
				clearPending = false;
			}
			if (response != null){
				onlineCount = response.getCount();
				updateCountView();
				if (response.getResponse() != null){
					LooseListResponse<ChannelOnlineInfo> listResponse = response.getResponse().getLooseListResponse();
					if (listResponse != null) {
						List<ChannelOnlineInfo> model = listResponse.getList();
						getChannelOnlineAdapter().addItem(model);
						// The cursor and has-more flag are saved for the next page request.
						setNextCursorId(listResponse.getNextCursorId());
						setNeedLoadMore(listResponse.getHasMore());
					}
				}
			}
			// Runs on every success, so the empty view matches the adapter after any clearing.
			updateEmptyView();
			getChannelOnlineAdapter().notifyDataSetChanged();
			// The load-more footer follows the latest has-more flag.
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
