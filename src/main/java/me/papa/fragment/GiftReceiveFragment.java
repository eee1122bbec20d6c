/*
 * Shows a paged list of received gifts for one id, under a header that shows a total price. Each
 * request first checks that the fragment is attached, not already loading and online, then reuses
 * one PostGiftCountRequest and ReceiveCallbacks pair. The callbacks flip the loading flag, replace
 * or append items in the lazily built adapter, and store the next cursor and more-pages flag that
 * the base list reads back through the getters. The type and id come from the arguments in
 * onCreate and are passed both to the request and to the detail screen opened when a gift is
 * tapped.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.GiftReceiveAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.PostGiftCountRequest;
import me.papa.home.activity.HomeActivity;
import me.papa.http.ResponseMessage;
import me.papa.listener.GiftLinkClickListener;
import me.papa.model.GiftIndexInfo;
import me.papa.model.GiftInfo;
import me.papa.model.response.GiftRankListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class GiftReceiveFragment extends BaseListFragment {

	private String logTag = "GiftReceiveFragment";

	/**
	 * Read from the arguments. 0 makes the header show the gift price and any other value the user
	 * rank price; it is also passed to the request.
	 */
	private int type;

	/**
	 * Target id for requests. When it is empty, loadInitial goes to the home screen instead of
	 * loading.
	 */
	private String id;

	/**
	 * Built on the first request with the type at that moment, then reused. Later calls only
	 * change its flags.
	 */
	private PostGiftCountRequest countRequest;

	private ReceiveCallbacks callbacks;

	private TextView giverCountView;

	private GiftReceiveAdapter adapter4;

	/**
	 * Paging state written by each success and read back through isNeedLoadMore and
	 * getNextCursorId. Before any response, the cursor read is null.
	 */
	private boolean needLoadMore3 = true;

	private String nextCursorId3 = null;

	/**
	 * The total rank view stays hidden, and the price line shows zero until the first success
	 * replaces it.
	 */
	private void setupHeader(ViewGroup parent) {
		View totalRank = parent.findViewById(R.id.total_rank);
		totalRank.setVisibility(View.GONE);

		giverCountView = (TextView) parent.findViewById(R.id.gift_giver_count);
		giverCountView.setText(String.format(getString(R.string.gift_total_price), 0));
	}

	public static GiftReceiveFragment newInstance(Bundle args) {
		GiftReceiveFragment f = new GiftReceiveFragment();
		if (args != null) {
			f.setArguments(args);
		}
		return f;
	}

	@Override
	protected void onInflateHeader(LayoutInflater inflater) {
		if (pullToRefreshListView != null) {
			ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.layout_gift_giver_header, null, false);
			// Added with no data and as not selectable, so taps on the header are not handled as
			// list items.
			pullToRefreshListView.addHeaderView(headerView, null, false);
			setupHeader(headerView);
		}
	}

	@Override
	public void constructAndPerformRequest(boolean clearOnAdd, boolean cache) {
		if (getActivity() == null) {
			Log.d(logTag, "Fragment not attached to Activity");
			return;
		}

		// Prevents overlapping requests. The flag is flipped by the callbacks' onRequestStart and
		// onRequestFinished.
		if (loading) {
			Log.d(logTag, "Is loading already set, not performing request");
			return;
		}

		if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unkown);
			// When offline, the pull-to-refresh view is reset so its refresh state does not stay
			// shown, and nothing is sent.
			if (pullToRefreshListView != null) {
				pullToRefreshListView.reset();
			}
			return;
		}

		if (callbacks == null) {
			callbacks = new ReceiveCallbacks();
		}
		if (countRequest == null) {
			countRequest = new PostGiftCountRequest(this, callbacks, type);
		}

		// The same clearOnAdd reaches the callbacks, which empty the adapter before adding the
		// first page. A refresh therefore replaces the list, while a load-more appends to it.
		// Caching is requested under the same condition.
		countRequest.setClearOnAdd(clearOnAdd);
		countRequest.setNeedCache(clearOnAdd);
		callbacks.setClearOnAdd(clearOnAdd);
		countRequest.perform(this.id);
	}

	@Override
	protected AbstractAdapter getAdapter() {
		// Every caller gets the same adapter instance, so they all share one item list.
		return this.bindScrollListener();
	}

	@Override
	public GiftLinkClickListener getGiftLinkClickListener() {
		return new GiftLinkClickListener() {

			@Override
			public void onClick(GiftInfo gift, int position) {
				// Ignore repeated clicks within one second
				if (!handler.hasMessages(1000)) {
					// The delayed message with code 1000 only marks that a click was handled.
					// Clicks are ignored while it is still queued.
					handler.sendEmptyMessageDelayed(1000, 1000L);
					Bundle bundle = new Bundle();
					bundle.putString("GiftFragment.ARGUMENTS_KEY_EXTRA_ID", id);
					bundle.putString("GiftFragment.ARGUMENTS_KEY_EXTRA_GIFT_ID", gift.getId());
					bundle.putString("GiftFragment.ARGUMENTS_KEY_EXTRA_GIFT_NAME", gift.getName());
					bundle.putInt("GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE", GiftReceiveFragment.this.type);
					bundle.putString("GiftFragment.ARGUMENTS_KEY_EXTRA_GIFT_IMAGE", gift.getImageLarge());
					// Opens the per-gift giver list in a new activity, passing the id and type
					// under the same keys this fragment reads in onCreate.
					FragmentUtils.navigateToInNewActivity(getActivity(), new CertainGiftGiverFragment(), bundle);
				}
			}
		};
	};

	@Override
	public String getNextCursorId() {
		return this.nextCursorId3;
	}

	@Override
	protected void updateEmptyView() {
		if (bindScrollListener().getCount() == 0) {
			emptyView.setText(getResources().getString(R.string.no_gift_result));
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean isInViewPager() {
		return true;
	}

	@Override
	public boolean isNeedLoadMore() {
		return this.needLoadMore3;
	}

	@Override
	protected void loadInitial() {
		// A missing or empty id opens the home screen and finishes this activity instead of
		// loading.
		if (TextUtils.isEmpty(this.id) && getActivity() != null) {
			HomeActivity.show(getActivity());
			getActivity().finish();
		} else {
			super.loadInitial();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			type = getArguments().getInt("GiftFragment.ARGUMENTS_KEY_EXTRA_TYPE");
			id = getArguments().getString("GiftFragment.ARGUMENTS_KEY_EXTRA_ID");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_no_actionbar_list, container, false);
		this.pullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		this.emptyView = (TextView) rootView.findViewById(R.id.no_result);
		// The list and empty views are assigned before the base method runs, so they are already
		// set when it executes.
		super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	/**
	 * Creates the adapter on the first call with the current activity, then returns that same
	 * instance on every later call.
	 */
	protected GiftReceiveAdapter bindScrollListener() {
		if (this.adapter4 == null) {
			adapter4 = new GiftReceiveAdapter(getActivity(), this);
		}
		return this.adapter4;
	}

	@Override
	public void setNeedLoadMore(boolean need) {
		needLoadMore3 = need;
	}

	@Override
	public void setNextCursorId(String id) {
		nextCursorId3 = id;
	}

	private class ReceiveCallbacks extends AbstractStreamingApiCallbacks<GiftRankListResponse> {
		/**
		 * Set for each request from clearOnAdd. The first success resets it, so only one response
		 * clears the list.
		 */
		protected boolean clearPending;

		@Override
		protected void onResponse(ApiResponse<GiftRankListResponse> result) {
			// A response that arrives while a clear is pending and the id is non-empty opens the
			// home screen and finishes the activity. Otherwise the response message is shown and
			// the list is redrawn.
			if(clearPending && !TextUtils.isEmpty(GiftReceiveFragment.this.id)){
				HomeActivity.show(getActivity());
				getActivity().finish();
			}else{
				ResponseMessage.show(result);
				bindScrollListener().notifyDataSetChanged();
			}
		}

		@Override
		protected void onSuccess2(GiftRankListResponse response) {
			if (clearPending) {
				bindScrollListener().clearItem();
				clearPending = false;
			}
			if (response != null) {
				// For example, type 0 formats response.getGiftPrice(), and type 1 formats
				// getUserRank().getPrice(), each through convertToPabiStr.
				giverCountView.setText(String.format(getString(R.string.gift_total_price),
						Utils.convertToPabiStr(type == 0 ? response.getGiftPrice() : response.getUserRank().getPrice())));
				List<GiftIndexInfo> list = response.getGiftIndices().getList();
				if (!CollectionUtils.isEmpty(list)) {
					bindScrollListener().addItem(list);
				}

				// The cursor and hasMore are taken even from an empty page. For example, an empty
				// page with hasMore false hides the load-more footer. A null response leaves the
				// previous paging state unchanged.
				setNextCursorId(response.getGiftIndices().getNextCursorId());
				setNeedLoadMore(response.getGiftIndices().getHasMore());
			}

			// Runs even when the response is null, so the empty view always matches the adapter's
			// current count.
			updateEmptyView();
			// Notify the adapter
			bindScrollListener().notifyDataSetChanged();
			pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
		}

		protected void setClearOnAdd(boolean clearOnAdd) {
			clearPending = clearOnAdd;
		}

		@Override
		public void onRequestFinished() {
			// toggleLoading runs once at start and once at finish, so each request returns the
			// flag to its idle value.
			toggleLoading();
			pullToRefreshListView.onRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}
	}
}
