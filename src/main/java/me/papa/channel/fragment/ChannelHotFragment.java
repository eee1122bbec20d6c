/*
 * Shows a channel's hot posts in a pull-to-refresh list with a header image, a play-all button and
 * a more button, loading pages from the "channel/hotlist" path for the channel named in the
 * fragment arguments. constructAndPerformRequest checks attachment, an in-flight load and the
 * network, then reuses one PostListCallback and one request for every page. The callback fills the
 * adapter, stores the cursor and has-more flag, and shows the header image after a replacing load.
 * The play button builds a preview list from the adapter, fills the play list and starts playback
 * under the tag channelName + "_hot". updatePlayButton re-reads that tag and the player state on
 * resume, on view refresh and on play-list reset.
 */
package me.papa.channel.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.LoginRegisterActivity;
import me.papa.adapter.ChannelHotAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.album.PostListRequest;
import me.papa.detail.enums.FromType;
import me.papa.fragment.BaseListFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.AudioInfo;
import me.papa.model.PostInfo;
import me.papa.model.PostList;
import me.papa.model.response.LooseListResponse;
import me.papa.model.response.PostListResponse;
import me.papa.service.AuthHelper;
import me.papa.service.PreloadService;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.widget.dialog.ChannelMoreDialogBuilder;
import me.papa.widget.image.PaImageView;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * 频道热图
 * @see BaseListFragment
 */
public class ChannelHotFragment extends BaseListFragment {
	
	/**
	 * listview header view
	 */
	private ViewGroup randomPlayLayout;//随机播放layout
	private TextView playText;//播放文字
	private ImageView playIcon;//播放图标
	private PaImageView headerImage;//头图
	
	private ChannelHotAdapter adapter;
	private PostListRequest postListRequest;//请求
	private PostListCallback callbacks;//请求回调
	private ChannelMoreDialogBuilder moreDialogBuilder;//更多dialogbuilder	
	private String headerImageUrl;//下载的头图url
	private String channelName;//频道名
	
	private class PostListCallback extends AbstractStreamingApiCallbacks<PostListResponse> {
		
		/**
		 * True for a load that replaces the list, such as a pull-to-refresh;
		 * constructAndPerformRequest sets it before each perform.
		 */
		private boolean clearOnAdd;
		
		@Override
		public void onRequestStart() {
			// Paired with the toggleLoading in onRequestFinished, so the indicator is switched on
			// at the start and off at the end of each request.
			toggleLoading();
		}

		@Override
		public void onRequestFinished() {
			toggleLoading();
			pullRefreshListView.onRefreshComplete();
		}		
		
		@Override
		protected void onResponse(ApiResponse<PostListResponse> response) {
			ResponseMessage.show(response);
		}

		@Override
		protected void onSuccess2(PostListResponse response) {
			// Clearing runs only while resumed, together with the refill and the notify.
			if (isResumed() && response != null) {
				// Clearing before adding makes a replacing load swap the rows rather than append
				// to them. If the fragment is not resumed, the whole response is dropped and
				// clearOnAdd keeps its value.
				if (clearOnAdd) {
					getAdapter().clearItem();
				}
				// Every page overwrites headerImageUrl, load-more pages included, but the image is
				// only set on a replacing load.
				headerImageUrl = response.getImage();
				if (response.getResponse() != null) {
					LooseListResponse<PostInfo> looseListResponse = response.getResponse().getLooseListResponse();
					if (looseListResponse != null) {
						List<PostInfo> posts = looseListResponse.getList();
						if (!CollectionUtils.isEmpty(posts)) {
							getAdapter().addItem(posts);
						}
						// The cursor and has-more flag come from the latest page even when its
						// list is empty, so an empty page with hasMore false still stops
						// load-more.
						setNextCursorId(looseListResponse.getNextCursorId());
						setNeedLoadMore(looseListResponse.getHasMore());
					}
				}
				
				if (clearOnAdd) {
					//显示头图
					loadHeaderImage();
					// Reset so that a later page handled by this callback neither clears the list
					// nor reloads the header unless the next request asks for it.
					clearOnAdd = false;
				}
				
				getAdapter().notifyDataSetChanged();
				updateEmptyView();
				pullRefreshListView.showLoadMoreView(isNeedLoadMore());
			}
		}
		
		public void setClearOnAdd(boolean clearOnAdd) {
			this.clearOnAdd = clearOnAdd;
		}
	}
	
	private void bindViews(ViewGroup contentView) {
		randomPlayLayout = (ViewGroup)contentView.findViewById(R.id.random_play_layout);
		randomPlayLayout.setOnClickListener(this);
		
		playText = (TextView)contentView.findViewById(R.id.text);
		playIcon = (ImageView)contentView.findViewById(R.id.icon);
		
		headerImage = (PaImageView)contentView.findViewById(R.id.header_image);
		ViewGroup.LayoutParams layoutParams = headerImage.getLayoutParams();
		// Scales the header height to the screen width by the ratio of two integer resources;
		// multiplying before dividing keeps the result, e.g. 1080 * 9 / 16 = 607, where 9 / 16
		// alone would truncate to 0.
		layoutParams.height = PapaApplication.getScreenWidth() * AppContext.getInteger(R.integer.channel_header_height) / AppContext.getInteger(R.integer.channel_header_width);		
	}
	
	private PostListRequest createPostListRequest(PostListCallback callbacks) {
		// The request is created once and reused for every page; only the base path and count
		// string differ from PostListRequest.
		return new PostListRequest(this,callbacks) {

			@Override
			protected String getBasePath() {
				return "channel/hotlist";
			}

			@Override
			public String getCountString() {
				return "";
			}
			
		};
	}
	
	/**
	 * 加载header图像
	 */
	private void loadHeaderImage() {
		// Skipped until the header is bound or while the URL is empty, so an empty image field
		// leaves the previous image in place.
		if (headerImage != null && !TextUtils.isEmpty(headerImageUrl)) {
			headerImage.setUrl(headerImageUrl);
		}
	}
	
	/**
	 * 显示更多
	 */
	private void showMoreDialog() {
		if (getActivity() != null) {
			// Logged-in users get the channel dialog; anyone else is sent to the login and
			// register screen.
			if (AuthHelper.getInstance().isLogined()) {
				// The builder is made once and keeps the channel it was given. A later change to
				// channelName does not reach an existing builder.
				if (moreDialogBuilder == null) {
					moreDialogBuilder = new ChannelMoreDialogBuilder(this);
					moreDialogBuilder.setChannel(channelName);
				}
				moreDialogBuilder.create().show();		
			}else {
				LoginRegisterActivity.showUp(getActivity());
			}
		}
	}
	
	/**
	 * 设置播放按钮
	 */
	private void updatePlayButton() {
		// Shows stop only when this channel's hot tag (for channel "music", "music_hot") is the
		// playing tag and the player is playing; otherwise the button offers play all.
		if (playListController.isPlayingTag(channelName + "_hot") && mediaController.isPlaying()) {
			playText.setText(R.string.stop);
			playIcon.setImageResource(R.drawable.album_pause_icon);
		}else {
			playText.setText(R.string.play_all);
			playIcon.setImageResource(R.drawable.album_play_icon);
		}		
	}
	
	/**
	 * 点击随机播放
	 */
	private void onRandomPlayClicked() {
		if (checkClickThrottle()) {
			// The throttle drops rapid repeat taps before the timer flag is cleared and playback
			// toggled.
			playListController.setTimerStop(false);
			togglePlayback();
		}
	}
	
	/**
	 * 播放和暂停
	 */
	private void togglePlayback() {
		if (playListController.isPlayingTag(channelName + "_hot") && mediaController.isPlaying()) {
			// Stopping clears the playing tag before the audio is stopped and reset, so
			// updatePlayButton below falls to play all.
			playListController.setPlayingTag(false,null);
			mediaController.forceStopAudio(true);
			mediaController.reset();
		}else {
			mediaController.setCurrentPid(getSimpleName());
			// With an empty list this returns before updatePlayButton, so the button keeps its
			// current state.
			if (getAdapter().isEmpty()) {
				return;
			}
			// Order matters: both controllers are cleared, the tag is set, the preview list is
			// rebuilt from the adapter, and only then does fillPlayList read the tag and preview
			// list before playback starts.
			previewController.clear();
			playListController.clear();		
			playListController.setTag(channelName + "_hot");
			createPreviewList(FromType.FROM_TIMELINE.getValue(),0,null);
			fillPlayList();
			playListController.setPlaying(true);
			mediaController.playPlayList(true);			
		}
		
		updatePlayButton();		
	}
	
	@Override
	protected void addHeader(LayoutInflater inflater) {
		if (pullRefreshListView != null) {
			ViewGroup contentView = (ViewGroup)inflater.inflate(getHeaderLayoutResource(), null,false);
			// Added as a non-selectable header before bindViews looks up its children.
			pullRefreshListView.addHeaderView(contentView,null, false);
			bindViews(contentView);
		}
	}

	@Override
	protected int getHeaderLayoutResource() {
		return R.layout.layout_channel_hot_header;
	}
	
	@Override
	protected void constructAndPerformRequest(boolean clearOnAdd, boolean priority) {
		// Checked in order: detached, a request already in flight, then no connection, which also
		// resets the pull-to-refresh view.
		if (getActivity()==null) {
			Log.d(getSimpleName(), "Fragment not attached to Activity");
		}else if (requestInFlight) {
			Log.d(getSimpleName(), "Is loading already set, not performing request");
		}else if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unknown);
			if (pullRefreshListView != null) {
				pullRefreshListView.reset();
			}
		}else {
			if (callbacks == null) {
				callbacks = new PostListCallback();
			}
			if (postListRequest == null) {
				postListRequest = createPostListRequest(callbacks);
			}
			// Both the callback and the request get the same flag; caching is asked for only on
			// replacing loads. The channel name is sent as the "tag" parameter.
			callbacks.setClearOnAdd(clearOnAdd);
			postListRequest.setClearOnAdd(clearOnAdd);
			postListRequest.setNeedCache(clearOnAdd);
			postListRequest.perform("tag", channelName);		
		}
	}

	@Override
	protected void createPreviewList(int fromType, int position,
			PostInfo selectedPostInfo) {
		List<PostInfo> list = getAdapter().getList();
		if (!CollectionUtils.isEmpty(list)) {
			PostList previewList = new PostList();
			// Each post's listIndex becomes its position in the preview list, and a selected post
			// matched by id receives the same index.
			for (int i=0; i<list.size(); i++) {
				PostInfo itemPostInfo = list.get(i);	
				itemPostInfo.setListIndex(previewList.size());
				previewList.add(itemPostInfo);
				if (selectedPostInfo != null && StringUtils.equals(selectedPostInfo.getId(), itemPostInfo.getId())) {
					selectedPostInfo.setListIndex(itemPostInfo.getListIndex());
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
		String tag = playListController.getTag();
		// A non-empty tag that differs from channelName means another source set it, so the preview list is
		// used as is.
		if (!TextUtils.isEmpty(tag) && !StringUtils.equals(tag, channelName)) {
			//当前tag不同，拿previewlist填充
			playListController.fillWithPreviewList();
		}else {
			//当前tag和上次一致
			PostList playList = new PostList();
			// Random indices point into the adapter list, so each must lie within it. For indices
			// [4, 1] the play list holds post 4 at listIndex 0 and post 1 at listIndex 1; null
			// posts are skipped without leaving a gap.
			if (playListController.hasRandomIndices()) {
				List<PostInfo> posts = getAdapter().getList();
				int randomCount = playListController.getRandomIndicesCount();
				for (int i=0; i<randomCount; i++) {
					PostInfo postInfo = posts.get(playListController.getRandomIndex(i));
					if (postInfo != null) {
						postInfo.setRefer(channelName);
						postInfo.setFrom("channl_post");
						postInfo.setType("tag");
						postInfo.setListIndex(playList.size());
						playList.add(postInfo);
					}
				}				
				playListController.setPlayList(playList);
			}else {
				playListController.fillWithPreviewList();
			}			
		}
		
		// Runs after either branch.
		PreloadService.savePlayListService();		
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new StandardActionBar() {
			@Override
			public String getTitle() {
				return AppContext.getString(R.string.channel_hot);
			}
			
			@Override
			public android.view.View customViewRight(LayoutInflater inflater, android.view.ViewGroup container) {
				// The right button carries the actionbar_compose id, which onClick routes to
				// showMoreDialog.
				android.view.View contentView = inflater.inflate(R.layout.actionbar_image_button, container);
				ImageButton imageButton = (ImageButton)contentView.findViewById(R.id.actionbar_compose);
				imageButton.setImageResource(R.drawable.profile_more_bg);
				imageButton.setOnClickListener(ChannelHotFragment.this);				
				return contentView;
			}
		};
	}
	
	@Override
	public ChannelHotAdapter getAdapter() {
		if (adapter == null) {
			// Created on first use with whatever activity is attached at that moment.
			adapter = new ChannelHotAdapter(getActivity(), this);
		}
		return adapter;
	}
	
	@Override
	public boolean isNeedCreatePlayList() {
		return true;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.actionbar_compose:
				showMoreDialog();
				break;
			case R.id.random_play_layout:
				onRandomPlayClicked();
				break;
			default:
				break;
		}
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
		// pullRefreshListView and noResultTextView are set before the base onCreateView runs, so
		// anything it does sees the inflated views.
		pullRefreshListView = (PullToRefreshListView)contentView.findViewById(R.id.list);
		noResultTextView = (TextView)contentView.findViewById(R.id.no_result);
		super.onCreateView(inflater, container, savedInstanceState);
		return contentView;
	}
	
	@Override
	public void onResetPlayList() {
		// A null layout means the header has not been bound yet, and updatePlayButton would
		// dereference playText and playIcon.
		if (randomPlayLayout != null) {
			updatePlayButton();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Playback may have changed while the fragment was away.
		updatePlayButton();
	}
	
	@Override
	public void refreshView(AudioInfo audioInfo) {
		super.refreshView(audioInfo);
		updatePlayButton();
	}
}
