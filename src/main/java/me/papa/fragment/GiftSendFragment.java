/*
 * Shows a paged list of gifts that can be sent, and opens a send dialog for the gift the user
 * picks. Requests follow a guarded path: they check attachment, the loading flag and connectivity,
 * then reuse one FetchGiftListRequest and SendCallbacks pair. Its success handler clears or
 * appends adapter items and records the cursor and more-pages flag. OnChange keeps at most one
 * dialog, and onResume resumes that dialog if it is still showing.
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
import me.papa.adapter.GiftSendAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchGiftListRequest;
import me.papa.home.activity.HomeActivity;
import me.papa.http.ResponseMessage;
import me.papa.model.GiftInfo;
import me.papa.model.response.GiftListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.dialog.SendGiftDialog;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class GiftSendFragment extends BaseListFragment {

	private String logTag = "GiftSendFragment";

	/**
	 * Only the latest dialog is held. OnChange dismisses a showing one before creating the next.
	 */
	private SendGiftDialog giftDialog;

	private GiftSendAdapter adapter5;

	private int type;

	private String id;

	private FetchGiftListRequest fetchRequest;

	private SendCallbacks callbacks;

	public static GiftSendFragment newInstance(Bundle args) {
		GiftSendFragment f = new GiftSendFragment();
		if (args != null)
			f.setArguments(args);
		return f;
	}

	/**
	 * The dialog receives the type as a boolean, true only for type 0, together with the id from
	 * the arguments.
	 */
	public void OnChange(GiftInfo info) {
		if (giftDialog != null && giftDialog.isShowing()) {
			giftDialog.dismiss();
		}
		giftDialog = new SendGiftDialog(getActivity(), this, info, type == 0 ? true : false, id);
		giftDialog.show();
	}

	@Override
	public void constructAndPerformRequest(boolean clearOnAdd, boolean cache) {
		if (getActivity() == null) {
			Log.d(logTag, "Fragment not attached to Activity");
			return;
		}

		if (loading) {
			Log.d(logTag, "Is loading already set, not performing request");
			return;
		}

		if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unkown);
			if (pullToRefreshListView != null) {
				pullToRefreshListView.reset();
			}
			return;
		}

		if (callbacks == null) {
			callbacks = new SendCallbacks();
		}
		if (fetchRequest == null) {
			// The override only returns super.getPath(), so the request uses the same path as the
			// base request class.
			fetchRequest = new FetchGiftListRequest(this, callbacks, type) {
				@Override
				protected String getPath() {
					return super.getPath();
				}
			};
		}

		// clearOnAdd also goes to the callbacks, so a refresh empties the adapter before the first
		// page while a load-more appends. Caching follows the same flag.
		fetchRequest.setClearOnAdd(clearOnAdd);
		fetchRequest.setNeedCache(clearOnAdd);
		callbacks.setClearOnAdd(clearOnAdd);
		fetchRequest.perform(this.id);
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return this.bindScrollListener();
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
	protected void loadInitial() {
		// An empty id opens the home screen and finishes the activity instead of loading.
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
		super.onCreateView(inflater, container, savedInstanceState);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Only a dialog still on screen is resumed when the fragment comes back to the foreground.
		if (giftDialog != null && giftDialog.isShowing()) {
			giftDialog.resume();
		}
	}

	protected GiftSendAdapter bindScrollListener() {
		if (this.adapter5 == null) {
			adapter5 = new GiftSendAdapter(getActivity(), this);
		}
		return this.adapter5;
	}

	/**
	 * True only when the response, its gift page and that page's list are all non-null and the
	 * list is non-empty.
	 */
	private boolean hasGifts(GiftListResponse response) {
		return response != null && response.getGifts() != null
				&& !CollectionUtils.isEmpty(response.getGifts().getList());
	}

	private class SendCallbacks extends AbstractStreamingApiCallbacks<GiftListResponse> {
		protected boolean clearPending;

		@Override
		protected void onResponse(ApiResponse<GiftListResponse> result) {
			// While a clear is pending and the id is non-empty, the response leads to the home
			// screen. Otherwise its message is shown and the list is redrawn.
			if (clearPending && !TextUtils.isEmpty(GiftSendFragment.this.id)) {
				HomeActivity.show(getActivity());
				getActivity().finish();
			} else {
				ResponseMessage.show(result);
				bindScrollListener().notifyDataSetChanged();
			}
		}

		@Override
		protected void onSuccess2(GiftListResponse response) {
			if (clearPending) {
				bindScrollListener().clearItem();
				clearPending = false;
			}
			// A null or empty response resets the cursor to null and turns load-more off. For
			// example, an empty first page shows the empty view with no footer.
			if (hasGifts(response)) {
				List<GiftInfo> list = response.getGifts().getList();
				if (!CollectionUtils.isEmpty(list)) {
					bindScrollListener().addItem(list);
				}
				setNextCursorId(response.getGifts().getNextCursorId());
				setNeedLoadMore(response.getGifts().getHasMore());

			} else {
				setNextCursorId(null);
				setNeedLoadMore(false);
			}
			updateEmptyView();
			// Notify the adapter
			bindScrollListener().notifyDataSetChanged();
			// The footer follows the flag set just above, so it disappears once the server reports
			// no more pages.
			pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
		}

		protected void setClearOnAdd(boolean clearOnAdd) {
			clearPending = clearOnAdd;
		}

		@Override
		public void onRequestFinished() {
			// Paired with onRequestStart, this flips the loading flag back so the next request is
			// no longer blocked.
			toggleLoading();
			pullToRefreshListView.onRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}
	}
}
