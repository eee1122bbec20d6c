/*
 * Shows a paged list of daily items in a pull-to-refresh list, filled first from a JSON cache file
 * and then from a streaming network request. onCacheLoaded fills the adapter from a valid cache,
 * or else calls loadData(true). constructAndPerformRequest builds one DailySpankRequest and one
 * StreamingRequestCallbacks on first use and reuses both for every later page. The callbacks share
 * state with the fragment: the refreshing flag decides whether old rows are cleared, and each
 * success writes the next cursor and the has-more flag that drive the footer. The action bar adds
 * a search button that opens GlobalSearchFragment.
 */
package me.papa.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.DailySpankListAdapter;
import me.papa.api.ApiHttpClient;
import me.papa.api.request.DailySpankRequest;
import me.papa.model.DailySpankInfo;
import me.papa.model.DiskCacheResult;
import me.papa.model.response.LooseListResponse;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.Log;
import me.papa.utils.Toaster;
import me.papa.widget.PullToRefreshBase;
import me.papa.widget.PullToRefreshListView;
import android.widget.ImageView;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.model.response.BaseListResponse;

public class DailySpankListFragment extends BaseListFragment {
	/**
	 * This screen's list, of the older pull-to-refresh widget (the one the base class names
	 * listView is of the newer one).
	 */
	protected PullToRefreshListView listView;


	@Override
	protected final void setupRefreshListener() {
		// listView is only assigned in onCreateView, so no listener is attached before the view
		// exists.
		if (listView != null) {
			listView.setOnRefreshListener(new RefreshListener(this));
		}
	}

	@Override
	protected final AbstractAdapter getAdapter() {
		return this.ensureAdapter();
	}

	/**
	 * 打开详情页
	 */
	public final void openDetail(DailySpankInfo item) {
		// The detail screen gets only the big image URL and the tag, under these two keys.
		Bundle bundle = new Bundle();
		bundle.putString("big_image_url",
				item.getBigImageUrl());
		bundle.putString("tag", item.getTag());

		FragmentUtils.addFragment(this.getActivity(), new DailySpankDetailFragment(), bundle);
	}

	@Override
	protected final void onCacheLoaded(DiskCacheResult result) {
		// A valid cache is shown without a request; otherwise a reloading fetch fills the list
		// from the first page.
		if (isValidCache(result)) {
			LooseListResponse lltr = result.getLooseListResponse();
			if (lltr != null) {
				List<DailySpankInfo> data = lltr.getList();
				if (!CollectionUtils.isEmpty(data)) {
					this.ensureAdapter().addItem(data);
				}
			}
			// The cursor and has-more flag come from the cached response, so the next load-more
			// continues from where the cache ended.
			this.setNextCursorId(result.getLooseListResponse()
					.getNextCursorId());
			this.setNeedLoadMore(result.getLooseListResponse().getHasMore());
			// notify loadcomplete
			this.ensureAdapter().notifyDataSetChanged();

			// The footer is shown only while more pages remain.
			listView.setFooterVisible(isNeedLoadMore());

		} else {
			this.loadData(true);
		}
	}

	@Override
	protected final void constructAndPerformRequest(boolean reLoaded) {
		// Without an Activity there is no context for the client or the toasts, so nothing is
		// sent.
		if (this.getActivity() == null) {
			Log.d("TopicListFragment", "NearbyFragment not attached to Activity");
			return;
		}

		ApiHttpClient.init(this.getActivity());
		if (!ApiHttpClient.isNetworkAvailable()) {
			// With no network the header is reset and the footer hidden, so the list does not stay
			// in a loading state.
			if (listView != null) {
				listView.resetHeaderState();
				listView.setFooterVisible(false);
			}
			Toaster.showLong(this.getActivity(), R.string.msg_not_network);
		} else if (loading) {
			Log.d("TopicListFragment",
					"Is loading already set, not performing request");
		} else {
			// Callbacks and request are made once and kept, so every page uses the same objects
			// and the same refreshing flag.
			if (this.callbacks == null) {
				callbacks = new StreamingRequestCallbacks(this);
			}

			if (this.request == null) {
				this.request = new DailySpankRequest(this, this
						.getLoaderManager(), this.callbacks);
			}

			// A reload drops the cursor so paging starts over without one.
			if (reLoaded) {
				this.setNextCursorId(null);
			}

			// Set just before perform so onSuccess knows whether to clear the old rows first.
			this.callbacks.refreshing = reLoaded;
			this.request.perform();
		}
	}

	/**
	 * Created lazily on first use from any path (cache, request or getAdapter), so all of them
	 * share one adapter.
	 */
	protected final DailySpankListAdapter ensureAdapter() {
		if (this.adapter == null) {
			this.adapter = new DailySpankListAdapter(this.getActivity(), this);
		}
		return this.adapter;
	}

	@Override
	protected final String getCacheFileName() {
		return "dailyspanklist_v2.json";
	}

	@Override
	protected final LooseListResponse loadCachedResponse() {
		// Returns null when detached or when the file is absent, so the caller treats the cache as
		// missing.
		if (this.getActivity() != null) {
			File cacheFile = new File(AppContext.getContext().getCacheDir(),
					this.getCacheFileName());
			if (cacheFile.exists()) {
				return DailySpankInfo.fromCacheFile(cacheFile);
			}
		}
		return null;
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new SearchActionBar(this, this);
	}

	@Override
	protected final boolean isCacheEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_daily_spank_list, container,
				false);
		initViews();
		this.listView = (PullToRefreshListView) rootView
				.findViewById(R.id.topic_list);

		// The pull gesture is switched off and the list uses no effect mode.
		this.listView.setPullToRefreshEnabled(false);
		this.listView.setEffectMode(PullToRefreshBase.EffectMode.NoEffect);

		// super.onCreateView runs after listView is assigned; its return value is ignored and the
		// inflated rootView is returned instead.
		super.onCreateView(inflater, container, savedInstanceState);
		GatherUtil.trackPage("TopicListFragment");
		return rootView;
	}

	private DailySpankListAdapter adapter;
	private StreamingRequestCallbacks callbacks;
	private DailySpankRequest request;

	static final class RefreshListener implements PullToRefreshBase.OnRefreshListener {

	    /**
	    * 下拉刷新
	    */
	   @Override
		public final void onRefresh() {
	       // A refresh sets the page size to 21 items and then reloads from the first page.
	       outerFragment.setItemCountPerPage(21);
	       outerFragment.loadData(true);
	   }

		final DailySpankListFragment outerFragment;

		RefreshListener(DailySpankListFragment outerFragment) {
			super();
			this.outerFragment = outerFragment;
		}

	}

	static final class SearchActionBar extends BaseFragment.StandardActionBar {

	    @Override
		public final boolean hasBackButton() {
	        return true;
	    }

	    @Override
	    public final View createCustomView(LayoutInflater inflater, ViewGroup container) {
	        View view = inflater.inflate(R.layout.actionbar_search_button, container);
	        ImageView searchView = (ImageView) view.findViewById(R.id.search_file_button);
	        searchView.setOnClickListener(new SearchClickListener(this));

	        return view;
	    }

	    @Override
		public final String getTitle() {
	        return null;
	    }

		final DailySpankListFragment outerFragment;

		SearchActionBar(DailySpankListFragment outerFragment, BaseFragment baseFragment) {
			// StandardActionBar is an inner class of BaseFragment, so this qualified super call
			// passes the fragment as its enclosing instance.
			baseFragment.super();
			this.outerFragment = outerFragment;
		}

	}

	static final class SearchClickListener implements View.OnClickListener {

		@Override
		public final void onClick(View view) {
	       // Replaces the current fragment, rather than adding on top, with the global search
	       // screen, with no arguments.
	       FragmentUtils.replaceFragment(outerActionBar.outerFragment.getActivity(),
	               new GlobalSearchFragment(), null);

		}

		final SearchActionBar outerActionBar;

		SearchClickListener(SearchActionBar outerActionBar) {
			super();
			this.outerActionBar = outerActionBar;
		}

	}

	public static class StreamingRequestCallbacks extends AbstractStreamingApiCallbacks {

			@Override
			protected final void onSuccess(Object data) {
				// The request must deliver a BaseListResponse; any other type fails this cast.
				final BaseListResponse btr = (BaseListResponse) data;

				// Only the first page after a reload clears rows; the flag is reset at once so
				// later pages append.
				if (this.refreshing) {
					outerFragment.ensureAdapter().clearItem();
				}
				this.refreshing = false;

				LooseListResponse lltr = btr.getLooseListResponse();
				// When the response carries no list, the cursor and has-more flag keep their old
				// values.
				if (lltr != null) {
					List<DailySpankInfo> dailyLists = lltr.getList();
					if (!CollectionUtils.isEmpty(dailyLists)) {
						outerFragment.ensureAdapter().addItem(
								dailyLists);
					}
					outerFragment.setNextCursorId(lltr
							.getNextCursorId());
					outerFragment.setNeedLoadMore(lltr.getHasMore());
				}

				// Footer and adapter are updated even when nothing was added.
				outerFragment.listView.setFooterVisible(outerFragment.isNeedLoadMore());
				outerFragment.ensureAdapter().notifyDataSetChanged();
			}

			@Override
			protected final void onResponse(ApiResponse response) {
				// Every response that reaches this method shows the unknown-network-error toast
				// before the base class handles it.
				Toaster.showLong(outerFragment.getActivity(),
						R.string.error_network_unkown);
				outerFragment.ensureAdapter().notifyDataSetChanged();
				super.onResponse(response);
			}

			@Override
			public final void onRequestFinished() {
				// Pairs with the toggle in onRequestStart, then ends the list's refresh indicator.
				outerFragment.toggleLoading();
				outerFragment.listView.onRefreshComplete();
			}

			protected StreamingRequestCallbacks(DailySpankListFragment outerFragment) {
				super();
				this.outerFragment = outerFragment;
			}

			/**
			 * Set by constructAndPerformRequest before each request and cleared by onSuccess.
			 */
			boolean refreshing;

			final DailySpankListFragment outerFragment;

			@Override
			public final void onRequestStart() {
				outerFragment.toggleLoading();
			}

	}
}
