/*
 * Lists a channel's newest feed entries, loaded from the "timeline/tag/new_new" path for the
 * channel named in the fragment arguments. constructAndPerformRequest applies the same attachment,
 * in-flight and network checks as the hot list, then reuses one DiscoveryCallback and one request.
 * The request tags each post-type entry with the channel, type "tag" and its top flag before the
 * base processing. Playback uses a preview list built only from post entries, and playback
 * progress is passed through one ProgressBindHelper that also serves as the seek-bar listener.
 * Opening a feed entry adds the channel name and the new-channel type to its bundle.
 */
package me.papa.channel.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.DiscoveryAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.ChannelFeedRequest;
import me.papa.enumeration.ChannelType;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.BindSeekBarListener;
import me.papa.model.AudioInfo;
import me.papa.model.DiscoveryInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.LooseListResponse;
import me.papa.service.PreloadService;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.ProgressBindHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class ChannelNewFragment extends BaseListFragment {
	
	private DiscoveryAdapter adapter;
	private ChannelFeedRequest feedRequest;
	private DiscoveryCallback callbacks;
	private String channelName;
	
	private class DiscoveryCallback extends AbstractStreamingApiCallbacks<BaseListResponse<DiscoveryInfo>> {
		
		/**
		 * True for a load that replaces the list; set before each perform and cleared after each
		 * success.
		 */
		private boolean clearOnAdd;

		@Override
		public void onRequestStart() {
			toggleLoading();
		}
		
		@Override
		public void onRequestFinished() {
			toggleLoading();
			pullRefreshListView.onRefreshComplete();
		}		
		
		@Override
		protected void onResponse(ApiResponse<BaseListResponse<DiscoveryInfo>> response) {
			ResponseMessage.show(response);
		}

		@Override
		protected void onSuccess2(BaseListResponse<DiscoveryInfo> response) {
			// Clearing happens without a resume check and before the null check, so a null
			// response on a replacing load leaves the list empty.
			if (clearOnAdd) {
				getDiscoveryAdapter().clearItem();
			}
			
			if (response != null) {
				LooseListResponse<DiscoveryInfo> looseListResponse = response.getLooseListResponse();
				if (looseListResponse != null) {
					List<DiscoveryInfo> list = looseListResponse.getList();
					if (!CollectionUtils.isEmpty(list)) {
						getDiscoveryAdapter().addItem(list);
					}
					
					// The cursor and has-more flag are taken from the latest page even when its
					// list is empty.
					setNextCursorId(looseListResponse.getNextCursorId());
					setNeedLoadMore(looseListResponse.getHasMore());
				}				
			}
			
			clearOnAdd = false;
			updateEmptyView();
			getDiscoveryAdapter().notifyDataSetChanged();
			pullRefreshListView.showLoadMoreView(isNeedLoadMore());
		}
		
		public void setClearOnAdd(boolean clearOnAdd) {
			this.clearOnAdd = clearOnAdd;
		}
	}
	
	private ChannelFeedRequest createFeedRequest(AbstractStreamingApiCallbacks<BaseListResponse<DiscoveryInfo>> callbacks) {
		return new ChannelFeedRequest(this, R.id.request_id_channel_feed, callbacks) {
			
			@Override
			protected DiscoveryInfo processItem(DiscoveryInfo discoveryInfo) {
				// Only post-type entries are changed; all entries still pass through the base
				// processItem.
				if (discoveryInfo.isPostType()) {
					discoveryInfo.getPost().setRefer(ChannelNewFragment.this.channelName);
					discoveryInfo.getPost().setType("tag");
					discoveryInfo.getPost().setChannelTop(discoveryInfo.isTop());
				}
				return super.processItem(discoveryInfo);
			}
			
			@Override
			protected String getPath() {
				return "timeline/tag/new_new";
			}
			
		};
	}	
	
	@Override
	protected void prepareFeedBundle(FeedInfo feedInfo, Bundle bundle) {
		if (bundle != null) {
			// The channel extras go in before the base method sees the bundle.
			bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_REFER", channelName);
			bundle.putInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_CHANNEL_TYPE", ChannelType.CHANNEL_NEW.getValue());
		}
		super.prepareFeedBundle(feedInfo, bundle);
	}
	
	@Override
	protected void constructAndPerformRequest(boolean clearOnAdd, boolean priority) {
		if (getActivity()==null) {
			Log.d(pageName, "Fragment not attached to Activity");
		}else if (requestInFlight) {
			Log.d(pageName, "Is loading already set, not performing request");
		}else if (!NetworkUtil.hasConnection()) {
			Toaster.toastShort(R.string.error_network_unknown);
			if (pullRefreshListView != null) {
				pullRefreshListView.reset();
			}
		}else {
			if (callbacks == null) {
				callbacks = new DiscoveryCallback();
			}
			if (feedRequest == null) {
				feedRequest = createFeedRequest(callbacks);
			}
			// A replacing load also asks for caching; the callback is given the same flag so it
			// knows whether to clear.
			feedRequest.setClearOnAdd(clearOnAdd);
			feedRequest.setNeedCache(clearOnAdd);
			callbacks.setClearOnAdd(clearOnAdd);
			feedRequest.perform(channelName);
		}
	}

	@Override
	protected void createPreviewList(int fromType, int position,
			PostInfo selectedPostInfo) {
		List<DiscoveryInfo> list = getDiscoveryAdapter().getList();
		if (!CollectionUtils.isEmpty(list)) {
			PostList previewList = new PostList();
			// Only entries of the Post type with a post are kept, and listIndex counts kept posts
			// only. For [post, non-post, post] the posts get indices 0 and 1; position is compared
			// with the adapter index, so position 2 copies the selected post's from value onto the
			// second post.
			for (int i=0; i<list.size(); i++) {
				DiscoveryInfo di = list.get(i);
				if (StringUtils.equals(di.getType(), DiscoveryInfo.DiscoveryType.Post.getValue()) 
						&& di.getPost() != null) {
					PostInfo pi = di.getPost();
					pi.setListIndex(previewList.size());
					if (position == i && selectedPostInfo != null) {
						pi.setFrom(selectedPostInfo.getFrom());
					}
					previewList.add(pi);
				}
			}

			previewController.setPid(getSimpleName());
			previewController.setPreviewList(previewList);
		}		
	}

	@Override
	protected boolean needPlaylistCallback() {
		return true;
	}

	@Override
	protected void fillPlayList() {
		// Unlike the hot list, this list always fills the play list straight from the preview
		// list.
		playListController.fillWithPreviewList();
		PreloadService.savePlayListService();		
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			@Override
			public String getTitle() {
				return AppContext.getString(R.string.channel_new);
			}
		};
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return getDiscoveryAdapter();
	}
	
	protected DiscoveryAdapter getDiscoveryAdapter() {
		if (adapter == null) {
			adapter = new DiscoveryAdapter(getActivity(), this);
		}
		return adapter;
	}

	/**
	 * One instance serves as both the seek-bar listener and the progress sink, so the bars it
	 * binds are the ones it updates.
	 */
	private ProgressBindHelper progressBindHelper = new ProgressBindHelper();

	@Override
	public BindSeekBarListener getSeekBarListener() {
		return progressBindHelper;
	}

	/** The controller's progress reaches onProgress, which moves the playing row's bar. */
	@Override
	protected boolean needProcessListener() {
		return true;
	}

	@Override
	public void onProgress(final AudioInfo audioInfo, final int progress) {
		// The update is posted to the handler rather than run on the caller's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				progressBindHelper.onProgress(audioInfo, progress);
			}
		});
	}

	@Override
	public boolean isNeedCreatePlayList() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle!=null) {
			// With no arguments, channelName keeps its previous value.
			channelName = bundle.getString("me.papa.fragment.ARGUMENT_EXTRA_REFER");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_normal_list, container,false);
		// Both views are set before the base onCreateView runs, so it sees the inflated list and
		// empty-text views.
		pullRefreshListView = (PullToRefreshListView)contentView.findViewById(R.id.list);
		noResultTextView = (TextView)contentView.findViewById(R.id.no_result);
		super.onCreateView(inflater, container, savedInstanceState);
		return contentView;
	}
}
