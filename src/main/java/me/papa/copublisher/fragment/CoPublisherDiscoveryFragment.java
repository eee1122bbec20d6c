/*
 * Shows a paged list of hot feed items from the "photo/hot" path under a header of recommended
 * templates and banners, filling both from disk cache and then from the network.
 * loadCachedResponse reads both cache files: it hands cached templates and banners to the adapter
 * through the handler and returns the cached feed list. onCacheLoaded either applies that feed
 * list or, if it is not valid, starts a full network refresh. constructAndPerformRequest sends the
 * feed request on every call but sends the template request only on a refresh. FeedCallbacks and
 * TemplateCallbacks then write into the one shared adapter. Each request and callback object is
 * built on first use and reused after that.
 */
package me.papa.copublisher.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.CoPublishDiscoveryAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FeedRequest;
import me.papa.copublisher.request.FetchRecommendTemplateRequest;
import me.papa.fragment.BasePageListFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.response.BaseListResponse;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.response.CoPublishTemplateResponse;
import me.papa.model.response.CoPublisherTemplateResponse;
import me.papa.model.DailyBannerInfo;
import me.papa.model.DiskCacheResult;
import me.papa.model.FeedInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * Pages through feed items while keeping a separate template and banner header in the same
 * adapter.
 */
public class CoPublisherDiscoveryFragment extends BasePageListFragment {

	/**
	 * This name is used both when writing the feed cache (through getCacheFilename in
	 * cacheResponseFile) and when reading it in loadCachedTemplates, so the two must stay the
	 * same.
	 */
	public static final String CACHED_FILENAME = "co_publisher_discovery.json";
	/**
	 * The recommended-templates request writes its cache under this name, and loadCachedTemplates
	 * reads it back from the same file.
	 */
	public static final String CACHED_FILENAME_TEMPLATE = "co_publisher_template_recommend.json";

	private CoPublishDiscoveryAdapter adapter;
	private FeedCallbacks feedCallbacks;
	private FeedRequest feedRequest;
	/**
	 * Only TemplateCallbacks flips this, at request start and at finish, so it reads true while a
	 * template request is running only as long as each start is matched by one finish.
	 */
	private boolean requestActive;
	private TemplateCallbacks templateCallbacks;
	private FetchRecommendTemplateRequest templateRequest;

	/**
	 * Uses the fragment's own loaderId. The anonymous request only sets the path and where the
	 * response is cached.
	 */
	private FeedRequest createFeedRequest(FeedCallbacks callback){
		return new FeedRequest(this, loaderId, callback){
			
			private File cacheFile;
			
			@Override
			protected String getPath() {
				return "photo/hot";
			}
			
			@Override
			public File cacheResponseFile() {
				// The file is resolved inside the app cache directory the first time it is asked
				// for, then kept, so the name is read only once per request object.
				if(cacheFile == null){
					cacheFile = new File(getContext().getCacheDir(), CoPublisherDiscoveryFragment.this.getCacheFilename());
				}
				return cacheFile;
			}
			
		};
	}

	private FetchRecommendTemplateRequest createTemplateRequest(TemplateCallbacks callback) {
		// Uses a fixed loader id separate from the feed's loaderId.
		return new FetchRecommendTemplateRequest(this, getLoaderManager(), R.id.request_id_template_recommend, callback) {
			
			private File cacheFile;
			
			@Override
			public File cacheResponseFile() {
				if(cacheFile == null){
					cacheFile = new File(getContext().getCacheDir(), CoPublisherDiscoveryFragment.this.getCachedFilenameTemplate());
				}
				return cacheFile;
			}
			
		};
	}
	
	/**
	 * An empty page counts as invalid, which makes FeedCallbacks clear the cursor and turn off
	 * load-more.
	 */
	private boolean isValidFeedResponse(BaseListResponse<FeedInfo> response){
		if (response == null || response.getLooseListResponse() == null
				|| CollectionUtils.isEmpty(response.getLooseListResponse().getList())) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * Unlike the feed check, this passes if either list has entries. For example, zero templates
	 * with two banners still counts as valid.
	 */
	private boolean isValidTemplateResponse(CoPublisherTemplateResponse response){
		if (response == null
				|| response.getLooseListResponse() == null
				|| (CollectionUtils.isEmpty(response.getLooseListResponse().getList()) && CollectionUtils.isEmpty(response.getBanners()))) {
			return false;
		} else {
			return true;
		}
	}
	
	
	/**
	 * A flip rather than a set, so requestActive is only right if starts and finishes arrive in
	 * pairs.
	 */
	private void toggleRequestActive() {
		if (!requestActive) {
			requestActive = true;
		} else {
			requestActive = false;
		}
	}

	
	private FeedCallbacks createFeedCallbacks(){
		return new FeedCallbacks();
	}
	
	
	private TemplateCallbacks createTemplateCallbacks(){
		return new TemplateCallbacks();
	}
	

	@Override
	public String getCacheFilename() {
		return CACHED_FILENAME;
	}
	
	public String getCachedFilenameTemplate() {
		return CoPublisherDiscoveryFragment.CACHED_FILENAME_TEMPLATE;
	}
	
	@Override
	protected void onCacheLoaded(DiskCacheResult diskCacheResult) {
		// An unusable cache leads to a refresh (true), so the list is cleared and the templates
		// are fetched as well.
		if (!isValidCache(diskCacheResult)) {
			this.constructAndPerformRequest(true);
		} else {
			BaseListResponse response = diskCacheResult.getBaseListResponse();
			List feedInfos = response.getLooseListResponse().getList();
			// Items are added in the cached order. Cursor and hasMore come from the same page, so
			// the next load-more goes on from where the cache stopped.
			this.getAdapter().addItem(feedInfos);
			this.setNextCursorId(response.getLooseListResponse().getNextCursorId());
			this.setNeedLoadMore(response.getLooseListResponse().getHasMore());
			
			this.getAdapter().notifyDataSetChanged();
			
			this.onCacheApplied();
			
			if(pullToRefreshListView != null){
				pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
			}
			
		}
	}
	
	@Override
	protected void afterListLoaded() {
		// Runs after every successful feed load, and reports the empty state when the adapter
		// holds zero rows.
		if (getAdapter().getRowCount() <= 0) {
			onListEmpty();
		}
	}

	protected CoPublishDiscoveryAdapter getAdapter() {
		if (adapter == null) {
			// Created lazily, so any caller of getAdapter gets the same instance that both
			// callbacks fill.
			adapter = new CoPublishDiscoveryAdapter(getActivity(), this);
		}
		return adapter;
	}	


	@Override
	protected void constructAndPerformRequest(boolean refresh) {
		if (getActivity() == null) {
			Log.d("CoPublisherDiscoveryFragment", "Fragment not attached to Activity");
			return;
		}

		// With no connection the header spinner and load-more footer are hidden so the list does
		// not stay in a loading state, and only a toast is shown.
		if (!NetworkUtil.hasConnection()) {
			if (pullToRefreshListView != null) {
				pullToRefreshListView.hideHeaderLoading();
				pullToRefreshListView.showLoadMoreView(false);
			}

			Toaster.toastLong(R.string.error_network_unkown);
			return;
		}

		// isLoading is flipped by FeedCallbacks on start and finish. The template request is not
		// covered by this guard.
		if (this.isLoading) {
			Log.d("CoPublisherDiscoveryFragment", "Is loading already set, not performing request");
			return;
		}

		if (feedCallbacks == null) {
			feedCallbacks = createFeedCallbacks();
		}
		if (feedRequest == null) {
			feedRequest = createFeedRequest(feedCallbacks);
		}
		// refresh sets all three flags. Only the first page is cached (needCache), so load-more
		// pages never overwrite the cached first page, and the callbacks clear the adapter only on
		// a refresh.
		feedRequest.setClearOnAdd(refresh);
		feedRequest.setNeedCache(refresh);
		feedCallbacks.setClearOnAdd(refresh);
		feedRequest.perform();

		// Templates and banners are only reloaded on a full refresh
		if (refresh) {
			if (templateCallbacks == null) {
				templateCallbacks = createTemplateCallbacks();
			}
			if (templateRequest == null) {
				templateRequest = createTemplateRequest(templateCallbacks);
			}
			// Inside this branch refresh is always true, so the template request always clears and
			// caches.
			templateRequest.setClearOnAdd(refresh);
			templateRequest.setNeedCache(refresh);
			templateRequest.perform();
		}

	}

	@Override
	protected BaseListResponse loadCachedResponse() {
		return loadCachedTemplates();
	}

	
	@Override
	protected boolean isCacheEnabled() {
		return true;
	}

	protected AbstractAdapter getAbstractAdapter() {
		return getAdapter();
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			
			@Override
			public String getTitle() {
				return AppContext.getContext().getString(R.string.co_publish_discovery);
			}
		};
	}
	

	
	/**
	 * Returns null when the fragment is detached or the feed cache file does not exist. The
	 * template cache is handled separately and does not affect the return value.
	 */
	protected BaseListResponse loadCachedTemplates() {

		if (getActivity() != null) {
			File cachedFile = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
			File templateFile = new File(AppContext.getContext().getCacheDir(), CACHED_FILENAME_TEMPLATE);
			
			if (templateFile != null && templateFile.exists()) {
				CoPublishTemplateResponse response = CoPublishTemplateInfo.loadSerializedTemplates(templateFile);
				// Cached data is applied only when templates are present. Banners are passed on as
				// they are, even if null, so cached banners alone are ignored, unlike in
				// isValidTemplateResponse.
				if (response != null && response.getLooseListResponse() != null && !CollectionUtils.isEmpty(response.getLooseListResponse().getList())) {
					final List<DailyBannerInfo> banners = response.getBanners();
					final List<CoPublishTemplateInfo> templates = response.getLooseListResponse().getList();
					// Adapter updates are posted through the handler instead of being made inline.
					handler.post(new Runnable() {
						@Override
						public void run() {
							getAdapter().setBanners(banners);
							getAdapter().setTemplates(templates);
						}
					});
				}
			}

			if (cachedFile != null && cachedFile.exists()) {
				return FeedInfo.loadSerializedList(cachedFile, null);
			}
		}

		return null;
	}	

	@Override
	public boolean isNeedCreatePlayList() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Both view fields are set before super.onCreateView is called, so they are already
		// assigned if the superclass uses them there.
		ViewGroup root = (ViewGroup) inflater.inflate(getLayoutResource(), container, false);
		noResultView = (TextView) root.findViewById(R.id.no_result);
		pullToRefreshListView = (PullToRefreshListView) root.findViewById(R.id.list);
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		return root;
	}

	
	/**
	 * Fills the template and banner header. An empty result becomes a single fake placeholder
	 * entry rather than an empty header.
	 */
	private class TemplateCallbacks extends AbstractStreamingApiCallbacks<CoPublisherTemplateResponse> {

		@Override
		protected void onResponse(ApiResponse<CoPublisherTemplateResponse> response) {

			super.onResponse(response);
			ResponseMessage.show(AppContext.getContext(), response);
		}

		@Override
		protected void onSuccess2(CoPublisherTemplateResponse response) {
			// Both stay null when the response is invalid, so both placeholders are used. For
			// example, 3 templates and no banners gives the real templates plus one fake banner.
			List<CoPublishTemplateInfo> templates = null;
			List<DailyBannerInfo> banners = null;
			if (isValidTemplateResponse(response)) {
				templates = response.getLooseListResponse().getList();
				getAdapter().setTemplates(templates);
				banners = response.getBanners();
				getAdapter().setBanners(banners);
			}
			
			// Fall back to a single fake entry when nothing was returned
			if(CollectionUtils.isEmpty(templates)){
				List<CoPublishTemplateInfo> templateInfos = new ArrayList<CoPublishTemplateInfo>();
				CoPublishTemplateInfo info = new CoPublishTemplateInfo();
				info.setFake(true);
				templateInfos.add(info);
				getAdapter().setTemplates(templateInfos);
			}
			
			if(CollectionUtils.isEmpty(banners)){
				List<DailyBannerInfo> bannerInfos = new ArrayList<DailyBannerInfo>();
				DailyBannerInfo info = new DailyBannerInfo();
				info.setFake(true);
				bannerInfos.add(info);
				getAdapter().setBanners(bannerInfos);
			}
			
			getAdapter().notifyDataSetChanged();

		}

		@Override
		public void onRequestFinished() {
			// Pairs with onRequestStart to flip requestActive.
			toggleRequestActive();
		}

		@Override
		public void onRequestStart() {
			toggleRequestActive();
		}

	}

	
	private class FeedCallbacks extends AbstractStreamingApiCallbacks<BaseListResponse<FeedInfo>> {

		/**
		 * Set before each perform and reset to false after a success, so later pages append
		 * instead of clearing.
		 */
		private boolean clearOnAdd;

		@Override
		protected void onResponse(ApiResponse<BaseListResponse<FeedInfo>> response) {
			super.onResponse(response);
			ResponseMessage.show(AppContext.getContext(), response);
		}

		@Override
		protected void onSuccess2(BaseListResponse<FeedInfo> response) {
			// Clearing comes before the validity check, so a refresh that returns nothing leaves
			// the list empty and stops paging.
			if (this.clearOnAdd) {
				getAdapter().clearItem();
			}
			if (isValidFeedResponse(response)) {

				List<FeedInfo> feedInfos = response.getLooseListResponse().getList();
				
				getAdapter().addItem(feedInfos);
				setNextCursorId(response.getLooseListResponse().getNextCursorId());
				setNeedLoadMore(response.getLooseListResponse().getHasMore());
			} else {
				setNextCursorId(null);
				setNeedLoadMore(false);
			}

			clearOnAdd = false;
			// updateEmptyView runs before afterListLoaded, which also calls onListEmpty when no
			// rows remain.
			updateEmptyView();
 			getAdapter().notifyDataSetChanged();
 			pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
			afterListLoaded();
		}
		
		
		public void setClearOnAdd(boolean clearOnAdd) {
			this.clearOnAdd = clearOnAdd;
		}

		@Override
		public void onRequestFinished() {
			// Pairs with the toggle in onRequestStart to release the isLoading guard, and ends the
			// pull-to-refresh header.
			toggleLoading();
			pullToRefreshListView.onRefreshComplete();
		}

		@Override
		public void onRequestStart() {
			toggleLoading();
		}

	}

}
