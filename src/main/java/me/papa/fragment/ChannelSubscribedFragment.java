/*
 * Shows the user's subscribed channels, first from a JSON file in the app cache directory and then
 * from the network. handleLoadedCache fills the adapter from the cache and always follows with a
 * clear network request. The request writes its response to a file named by getCacheFilename. The
 * callbacks replace or append rows and keep the paging state. A one-time guide popup appears over
 * the list once a non-empty list is shown while the fragment is visible. Scrolling, idling,
 * pausing, hiding and pull-refresh dismiss it. onResume removes a row whose position was posted in
 * Variables.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.ChannelSubscribeAdapter;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchSubscribedChannelsRequest;
import me.papa.guide.GuidePopupListener;
import me.papa.guide.GuidePopupWindow;
import me.papa.http.ResponseMessage;
import me.papa.model.DiskCache;
import me.papa.model.SubscribedChannelInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class  ChannelSubscribedFragment extends BaseListFragment implements GuidePopupListener {
	/**
	 * The one name used both to read the cache in readCachedResponse and to write it through the
	 * request's cacheResponseFile.
	 */
	public static final String CACHED_FILENAME = "channel_subscribed.json";

	private FetchSubscribedChannelsRequest request;
	private ChannelSubscribedCallbacks callbacks;

	private ChannelSubscribeAdapter adapter;
	private GuidePopupWindow guidePopup;

	/**
	 * rootView anchors the guide popup; firstChildView is updated on every onScroll, and the popup
	 * is shown only once it is non-null.
	 */
	private ViewGroup rootView;
	private View firstChildView;

	@Override
	public boolean isEnableAnalytics() {
		return true;
	}

	@Override
	protected void handleLoadedCache(DiskCache diskCache) {
		// Rows from the cache show at once. The network call below runs whether or not
		// isCacheValid(diskCache) accepted the cache.
		if(isCacheValid(diskCache)) {
			List list = diskCache.getResponse().getLooseListResponse().getList();
			getChannelAdapter().addItem(list);
			setNextCursorId(diskCache.getResponse().getLooseListResponse().getNextCursorId());
			setNeedLoadMore(diskCache.getResponse().getLooseListResponse().getHasMore());
			getChannelAdapter().notifyDataSetChanged();

			if(null != pullRefreshListView){
				pullRefreshListView.showLoadMoreView(isNeedLoadMore());
			}

            if(!CollectionUtils.isEmpty(list)) {
                showGuidePopup();
            }
		}

		constructAndPerformRequest(true, false);
	}

	protected void R() {

	}

	@Override
	protected BaseListResponse<SubscribedChannelInfo> readCachedResponse() {
		// Returns null when detached or when the file is absent, which leaves the list to the
		// network request. Otherwise the list is parsed from the "subscribeTags" entry of the
		// file.
		if(getActivity() == null) {
			return null;
		}

		File cacheFile = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
		if(null != cacheFile && cacheFile.exists()) {
			return SubscribedChannelInfo.loadSerializedList(cacheFile, "subscribeTags");
		}

		return null;
	}

	@Override
	public void beforeScroll(int scrollState) {
		// Only a visible fragment dismisses, so scrolling in a hidden page leaves the popup state
		// alone.
		if (getUserVisibleHint()) {
			dismissPopup(null);
		}
	}

	private FetchSubscribedChannelsRequest createRequest(final AbstractStreamingApiCallbacks<BaseListResponse<SubscribedChannelInfo>> callbacks,
                                                         int requestId) {
		// The cache file is resolved once per request object and always uses getCacheFilename.
		// isNeedCache always answers true for this request.
		return new FetchSubscribedChannelsRequest(this, getLoaderManager(), requestId, callbacks) {
			private File cacheFile;

			@Override
			public boolean isNeedCache() {
				return true;
			}

			@Override
			public File cacheResponseFile() {
				if(null == cacheFile) {
					cacheFile = new File(getContext().getCacheDir(), ChannelSubscribedFragment.this.getCacheFilename());
				}

				return cacheFile;
			}
		};
	}

	@Override
	protected void constructAndPerformRequest(boolean clear, boolean ignoreCache) {
		if(getActivity() == null) {
			Log.d(getSimpleName(), "Fragment not attached to Activity");
			return;
		}

		// The connection is checked before requestInFlight here, so being offline always toasts,
		// even while requestInFlight is set.
		if(!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unknown);

			if(null != pullRefreshListView) {
				pullRefreshListView.reset();
			}
			return;
		}

		if(requestInFlight) {
			Log.d(getSimpleName(), "Is loading already set, not performing request");
			return;
		}

		if( null == callbacks) {
			callbacks = createCallbacks();
		}

		if( null == request) {
			// Because the request is kept, the generated loader id is taken only once, on the
			// first call.
			request = createRequest(callbacks, ViewUtils.generateViewId());
		}


		// As with the adapter clear, a clear request is also the only one whose response is
		// cached.
		request.setClearOnAdd(clear);
		request.setNeedCache(clear);

		callbacks.setFirstPage(clear);
		request.perform();
	}

	@Override
	public void dismissPopup(String key) {
		if(getActivity() == null) {
			return;
		}

		if(guidePopup != null && guidePopup.isShowing()) {
			guidePopup.dismiss();
		}
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			@Override
			public String getTitle() {
				return AppContext.getString(R.string.tag_subscribed);
			}
		};
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return getChannelAdapter();
	}

	private ChannelSubscribedCallbacks createCallbacks () {
		return new ChannelSubscribedCallbacks();
	}

	@Override
	public String getCacheFilename() {
		return CACHED_FILENAME;
	}

	@Override
	protected void attachRefreshListener() {
		if(pullRefreshListView != null) {
			pullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					// The popup is dismissed before the list reloads. Passing clear true makes the
					// first returned page replace the current rows.
					dismissPopup(null);
					constructAndPerformRequest(true, true);
					AnalyticsManager.getAnalyticsLogger().logOnClick(ChannelSubscribedFragment.this, "refresh");
				}
			});

		}
	}

	@Override
	public boolean isNeedShowPopup(String key) {
		// getGuideKey is read with a default of true, so the guide counts as needed until a false
		// value is stored for the key.
		return Preferences.getInstance()
				.getGuideKey(key, true);

	}

	protected boolean isNeedShowFollowedGuide() {
		return isNeedShowPopup("guide_channel_followed");
	}

	protected ChannelSubscribeAdapter getChannelAdapter() {
		if(adapter == null) {
			adapter = new ChannelSubscribeAdapter(getActivity(), this);
		}

		return adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_tag_subscribe, container, false);

		noResultTextView = (TextView) rootView.findViewById(R.id.no_result);
		pullRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.list);

		super.onCreateView(inflater, container, savedInstanceState);

		return rootView;
	}

	@Override
	public void onIdle() {
		super.onIdle();

		dismissPopup(null);
	}

	@Override
	public void onPause() {
		super.onPause();

		dismissPopup(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// -1 means nothing to remove. The stored value is reset before removal, so each posted
		// position is removed only once.
		int position = Variables.getSubscribePosition();
		// A removed row can empty the list, so updateEmptyView runs after the redraw.
		if (position != -1) {
			Variables.setSubscribePosition(-1);
			getChannelAdapter().removeItem(position);
			getChannelAdapter().notifyDataSetChanged();
			updateEmptyView();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstChildView = view.getChildAt(0);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		if(!isVisibleToUser) {
			dismissPopup(null);
		}
	}

	@Override
	public void showGuidePopup() {
		if(getActivity() == null) {
			return;
		}

		// The guide shows only if its key still asks for it and the fragment is the visible page.
		// The window is built once and reused.
		if(isNeedShowPopup("guide_channel_followed") && getUserVisibleHint()) {
			if(null == guidePopup) {
				guidePopup = new GuidePopupWindow(getActivity(), "guide_channel_followed", R.string.text_guide_channel_followed,
						R.drawable.popup_left);
			}

			if (firstChildView != null) {
				// The vertical offset below the top is the action bar height, plus one item
				// height, plus twice normal_middle_margin (shift left by 1), plus normal_margin.
				// Example: 48 + 60 + (8 << 1) + 12 = 136 px.
				int offX =  ViewUtils.getActionbarHeight()
						+ ViewUtils.getDimenPx(R.dimen.tag_item_height)
						+ (ViewUtils.getDimenPx(R.dimen.normal_middle_margin) << 1)
						+ ViewUtils.getDimenPx(R.dimen.normal_margin);
				guidePopup.showAtLocation(rootView, Gravity.TOP | Gravity.LEFT, 10, offX);
			}
		}
	}

	private class ChannelSubscribedCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<SubscribedChannelInfo>> {
		/**
		 * Starts true so even a callback used before setFirstPage is called clears the adapter on
		 * its first success.
		 */
		protected boolean firstPage = true;

		@Override
		public void onRequestStart() {
			toggleLoading();
		}

		@Override
		protected void onSuccess2(BaseListResponse<SubscribedChannelInfo> listResponse) {
			if(firstPage) {
				getChannelAdapter().clearItem();

				firstPage = false;
			}

			// Rows, cursor and hasMore change only when hasResponse accepts the body. The empty
			// view and footer are still refreshed on the lines after this block.
			if(hasResponse(listResponse)) {
				List<SubscribedChannelInfo> list = listResponse.getLooseListResponse().getList();
				getChannelAdapter().addItem(list);
				setNextCursorId(listResponse.getLooseListResponse().getNextCursorId());
				setNeedLoadMore(listResponse.getLooseListResponse().getHasMore());

                if(!CollectionUtils.isEmpty(list)) {
                    showGuidePopup();
                }
			}

			updateEmptyView();
			getChannelAdapter().notifyDataSetChanged();

			pullRefreshListView.showLoadMoreView(isNeedLoadMore());
		}

		@Override
		protected void onResponse(ApiResponse<BaseListResponse<SubscribedChannelInfo>> response) {
			// Shows the response's message via ResponseMessage and redraws the list. It does not
			// call super.onResponse.
			ResponseMessage.show(response);
			getChannelAdapter().notifyDataSetChanged();
		}

		protected void setFirstPage(boolean isFirst){
			firstPage = isFirst;
		}

		@Override
		public void onRequestFinished() {
			// Runs on every finished request, so a pull refresh always stops its spinner.
			toggleLoading();

			pullRefreshListView.onRefreshComplete();
		}
	}
}
