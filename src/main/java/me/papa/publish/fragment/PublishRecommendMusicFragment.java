/*
 * Shows a pageable list of recommended music, lets the user pick one track, and turns that choice
 * into a draft pending post that is handed to PublishActivity. onCreate reads launch arguments
 * that seed the location, an existing pending post, a preselected track and tags. The list is
 * filled first from a disk cache in onCacheLoaded and then from MusicSelectedListRequest, whose
 * MusicSelectedCallbacks write pages into the shared PublishMusicAdapter. The selectedMusic field
 * is shared state: item clicks, onResume and submitPost all overwrite it, and selectMusicInAdapter
 * re-applies it after each list refresh. Pressing done runs submitPost, which either creates a
 * pending post asynchronously or reuses the one passed in.
 */
package me.papa.publish.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PublishMusicAdapter;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.enumeration.MusicType;
import me.papa.enumeration.PublishType;
import me.papa.filter.PaPaAudioFilter;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.http.ResponseMessage;
import me.papa.listener.MusicClickListener;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.location.LocationService;
import me.papa.model.AudioInfo;
import me.papa.model.DiskCache;
import me.papa.model.LocationInfo;
import me.papa.model.MusicInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.pendingpost.PendingPost;
import me.papa.publisher.request.MusicSelectedListRequest;
import me.papa.publisher.request.MusicSelectedListResponse;
import me.papa.service.PendingPostService;
import me.papa.task.CreatePendingPostTask;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.ActionbarButton;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * Acts as the adapter's MusicClickListener so item clicks update selectedMusic, and as an
 * OnInterceptKeyListener so the back key is routed through onBackPressed.
 */
public class PublishRecommendMusicFragment extends BaseListFragment implements MusicClickListener, OnInterceptKeyListener {

	/**
	 * Created lazily by getMusicSelectedCallbacks; constructAndPerformRequest dereferences it
	 * directly, which works because building the request calls getMusicSelectedCallbacks first.
	 */
	private MusicSelectedCallbacks				callbacks;
	/**
	 * Taken from the arguments, or from LocationService when both coordinates are exactly 0;
	 * fillPendingPost copies them into the post.
	 */
	public double 							latitude;
	public double 							longitude;
	private ViewGroup						contentView;
	private PublishMusicAdapter				adapter;
	/**
	 * Null until submitPost creates it, unless one was passed as an argument; while non-null,
	 * onResume reloads it from PendingPostService by its key.
	 */
	private PendingPost							pendingPost;
	/**
	 * The track to publish; when it is null at submit time, submitPost only shows
	 * publish_miss_music.
	 */
	private MusicInfo selectedMusic;
	/**
	 * When true, back reopens the bridge step and finishes this activity instead of performing a
	 * normal back.
	 */
	private boolean								fromCommit;
	private HashSet<String>	tags;

	private View			doneView;
	private View			cancelView;
	private String			pendingKey;
	/**
	 * Built once and reused for every page; only the clear and cache flags change between calls.
	 */
	private MusicSelectedListRequest request;

	// 准备音乐
	private void prepareMusicAudio(MusicInfo music) {
		// Resetting the audio to stopped and non-post before storing it applies both to the
		// argument track in onCreateView and to the adapter's pick in submitPost.
		music.getAudio().setPostAudio(false);
		music.getAudio().setState(AudioInfo.STOPPED);
		selectedMusic = music;
	}

	private void openPublishCommit(PendingPost pendingPost) {
		// Registering the post in PendingPostService lets onResume later look it up by key; the
		// post also travels serialized in the extras with publish type PrepareImage.
		PendingPostService.putPendingPost(pendingPost);

		Bundle arg = new Bundle();
		arg.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
		arg.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.PrepareImage.getValue());
		Intent intent = new Intent();
		intent.putExtras(arg);

		PublishActivity.show(getActivity(), intent, 0);
		LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
	}

	/**
	 * Relaunches PublishActivity in Bridge mode with fromCommit and, if present, the pending post;
	 * it is called only from onBackPressed when fromCommit is set.
	 */
	private void openBridgeActivity(){
		Bundle arg = new Bundle();
		arg.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Bridge.getValue());
		arg.putBoolean("INTENT_EXTRA_FROM_COMMIT", fromCommit);
		if (pendingPost != null) {
			arg.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
		}
		Intent intent = new Intent();
		intent.putExtras(arg);

		PublishActivity.show(getActivity(), intent, 0);
	}

	/**
	 * Re-highlights the chosen track after the adapter's contents change; it does nothing when no
	 * track is selected.
	 */
	private void selectMusicInAdapter() {
		if (selectedMusic != null) {
			getMusicAdapter().selectMusic(selectedMusic);
		}
	}

	/**
	 * Copies the location and the selected track's audio metadata into the post, then marks it as
	 * a draft with the network-music filter name. Both pendingPost and selectedMusic must be
	 * non-null, and each call in submitPost guarantees this.
	 */
	private void fillPendingPost() {
		pendingPost.setLatitude(latitude);
		pendingPost.setLongitude(longitude);
		pendingPost.setAudioDuration(selectedMusic.getAudio().getLengthInMillis());
		pendingPost.setRawAudioFilePath(selectedMusic.getAudio().getUrl());
		pendingPost.setXiami(selectedMusic.getAudio().isXiami());
		pendingPost.setAudioId(selectedMusic.getAudio().getId());
		pendingPost.setMusic(selectedMusic);
		pendingPost.setAudioFilterName(PaPaAudioFilter.AudioFilterName.addNetWorkMusic.getValue());
		pendingPost.setStatus(PendingPost.Status.STATUS_DRAFT.getValue());

	}

	/**
	 * The adapter's current selection takes precedence over selectedMusic. With no track the
	 * method only toasts; with no pending post it shows a loading dialog and creates one
	 * asynchronously; otherwise it fills and opens the existing post immediately.
	 */
	private void submitPost() {
		if (getMusicAdapter().getSelectedMusicInfo() != null) {
			selectedMusic = getMusicAdapter().getSelectedMusicInfo();
			// 10 << 20 is 10,485,760 bytes, so a 12,000,000-byte track is rejected. Because the
			// comparison is strict, a track of exactly 10,485,760 bytes passes.
			if (selectedMusic.getSize() > (10 << 20)) {
				Toaster.toastShort(R.string.msg_support_10m_music);
				return;
			} else {
				prepareMusicAudio(selectedMusic);
			}
		}

		if (selectedMusic == null) {
			Toaster.toastShort(R.string.publish_miss_music);
		} else if (pendingPost == null) {
			LoadingDialogFragment.newInstance(R.string.handling).showLoading(getFragmentManager(), pageName);
			// The task receives only pendingKey; onPostExecute casts its result to PendingPost and
			// passes it to onPendingPostCreated.
			new CreatePendingPostTask(null, null, null, pendingKey) {

				protected void onPendingPostCreated(PendingPost result) {
					pendingPost = result;
					// Any exception thrown while filling or opening the post is printed and goes
					// no further than this callback.
					try {
						if (pendingPost == null) {
							Toaster.toastLong(R.string.publish_failed);
							LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
						} else if (getActivity() != null) {
							// Tags are serialized into the post only when the set is non-null and
							// non-empty.
							if(!CollectionUtils.isEmpty(tags)){
								pendingPost.setTagJsonString(CaptionUtil.getTagJsonString(tags));
							}
							fillPendingPost();
							LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
							openPublishCommit(pendingPost);
						}

					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				@Override
				protected void onPostExecute(Object result) {
					onPendingPostCreated((PendingPost) result);
				}

			}.originalExecute();
		} else {
			fillPendingPost();
			openPublishCommit(pendingPost);
		}
	}

	@Override
	protected void onCacheLoaded(DiskCache loadedData) {
		// A valid cache replaces the adapter contents and restores the paging cursor and load-more
		// flag. In either case, a first-page network request follows, and its response clears and
		// refills the list.
		if (isCacheValid(loadedData)) {
			ArrayList<MusicInfo> musicInfos = (ArrayList<MusicInfo>) loadedData.getResponse().getLooseListResponse().getList();
			getMusicAdapter().clearItem();
			getMusicAdapter().addItem(musicInfos);
			selectMusicInAdapter();
			setNextCursorId(loadedData.getResponse().getLooseListResponse().getNextCursorId());
			setNeedLoadMore(loadedData.getResponse().getLooseListResponse().getHasMore());

			getMusicAdapter().notifyDataSetChanged();

		}

		constructAndPerformRequest(true, false);
	}


	@Override
	protected BaseListResponse loadCachedResponse() {
		return loadCachedMusicList();
	}

	@Override
	protected void constructAndPerformRequest(boolean clearOnAdd, boolean needCache) {
		if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unknown);
			if (listView != null) {
				listView.reset();
			}
			return;
		}
		if (request == null) {
			// The anonymous subclass caches its response under getCacheFilename in the context
			// cache directory. This is the same file loadCachedMusicList reads, so a stored first
			// page feeds onCacheLoaded the next time.
			request = new MusicSelectedListRequest(this, getMusicSelectedCallbacks()) {

				private File cacheFile;

				@Override
				public File cacheResponseFile() {
					if (cacheFile == null) {
						cacheFile = new File(getContext().getCacheDir(), PublishRecommendMusicFragment.this.getCacheFilename());
					}
					return cacheFile;
				}
			};
		}
		// Both the request's cache flag and the callbacks' firstPage follow clearOnAdd, so only
		// first pages are cached, and only their responses clear the adapter.
		request.setClearOnAdd(clearOnAdd);
		request.setNeedCache(clearOnAdd);
		callbacks.setFirstPage(clearOnAdd);
		request.perform();
	}

	@Override
	protected boolean isCacheEnabled() {
		return true;
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		// The left action-bar button is labelled cancel and routes through onClick to
		// onBackPressed; no back arrow is shown.
		return new StandardActionBar() {

			@Override
			public View customViewLeft(LayoutInflater inflater, ViewGroup frame) {
				final View v = inflater.inflate(R.layout.actionbar_text, frame);
				ActionbarButton composeBtn = (ActionbarButton) v.findViewById(R.id.actionbar_compose);
				composeBtn.setText(R.string.cancel);
				composeBtn.setEnabled(true);
				composeBtn.setOnClickListener(PublishRecommendMusicFragment.this);
				return v;
			}

			@Override
			public boolean showBackButton() {
				return false;
			}

			@Override
			public String getTitle() {
				return AppContext.getString(R.string.music_recommend);
			}

		};
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return getMusicAdapter();
	}

	@Override
	public String getCacheFilename() {
		// This name is shared by the request's cache writer and by loadCachedMusicList.
		return "music_selected_v2.json";
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_publish_local_music;
	}

	public MusicSelectedCallbacks getMusicSelectedCallbacks() {
		if (callbacks == null) {
			callbacks = new MusicSelectedCallbacks();
		}
		return callbacks;
	}

	@Override
	public boolean isInterceptKey(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return onBackPressed();
			}
		}
		return false;
	}

	/**
	 * Returns null when no cache file exists; otherwise it returns the deserialized list.
	 */
	protected MusicSelectedListResponse loadCachedMusicList() {

		File cacheFile = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
		MusicSelectedListResponse response = null;
		if (cacheFile != null && cacheFile.exists()) {
			response = MusicSelectedListResponse.loadSerializedList(cacheFile);
		}
		return response;
	}

	@Override
	public boolean onBackPressed() {
		if (getActivity() != null) {
			if (fromCommit) {
				openBridgeActivity();
				getActivity().finish();
			} else {
				getActivity().onBackPressed();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		// The action-bar cancel button and the layout's cancel view both go back; the done view
		// submits.
		switch (v.getId()) {
			case R.id.actionbar_compose:
			case R.id.cancel:
				onBackPressed();
				break;
			case R.id.done:
				submitPost();
				break;

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			latitude = args.getDouble("EXTRAS_LATITUDE");
			longitude = args.getDouble("EXTRAS_LONGITUDE");
			pendingKey= args.getString("me.papa.fragment.INTENT_EXTRA_PENDING_KEY");
			fromCommit = args.getBoolean("INTENT_EXTRA_FROM_COMMIT");
			pendingPost = (PendingPost) args.getSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST");
			selectedMusic = (MusicInfo)args.getSerializable("PublishCommitFragment.INTENT_EXTRA_MUSIC_INFO");
			tags = (HashSet<String>) args.getSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_TAGS");

		}

		// Both coordinates being 0, for example when no arguments were given, is treated as having
		// no location, and LocationService supplies one.
		if (latitude == 0 && longitude == 0) {
			LocationInfo location = LocationService.getLocation();
			latitude = location.getLat();
			longitude = location.getLon();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = (ViewGroup) inflater.inflate(getLayoutResource(), container, false);

		listView = (PullToRefreshListView) contentView.findViewById(R.id.list);
		noResultView = (TextView) contentView.findViewById(R.id.no_result);
		super.onCreateView(inflater, container, savedInstanceState);

		doneView = contentView.findViewById(me.papa.R.id.done);
		cancelView = contentView.findViewById(me.papa.R.id.cancel);

		doneView.setOnClickListener(this);
		cancelView.setOnClickListener(this);
		// The argument track is prepared once the view exists; selectMusicInAdapter highlights it
		// after the list loads.
		if (selectedMusic != null) {
			prepareMusicAudio(selectedMusic);
		}
		getMusicAdapter().setMusicType(MusicType.RECOMMEND_MUSIC.getValue());

		return contentView;
	}

	@Override
	public void onCutClick() {
	}

	@Override
	public void onItemClick(boolean select, boolean cut, MusicInfo music) {
		// Deselecting clears the field, but submitPost still prefers the adapter's own selection
		// when the adapter has one.
		selectedMusic = select ? music : null;
	}

	@Override
	public void onItemRemoved(int position, MusicInfo music) {
	}

	@Override
	public void onPause() {
		// Playback stops advancing while the fragment is not in the foreground.
		audioPlayer.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// On return from the commit screen, the post is reloaded by key so that any track chosen
		// there replaces the local selection and is re-highlighted.
		if (pendingPost != null) {
			pendingPost = PendingPostService.getPendingPost(pendingPost.getKey());
			selectedMusic = pendingPost.getMusic();
			selectMusicInAdapter();
		}

	}

	// -- Inner Class --------------------------------------------------------------------------------------------------------------------------------

	private class MusicSelectedCallbacks extends AbstractStreamingApiCallbacks<MusicSelectedListResponse> {


		/**
		 * True until the first response is applied; setFirstPage resets it before each request.
		 */
		protected boolean firstPage = true;

		@Override
		protected void onError(ApiResponse<MusicSelectedListResponse> response) {
			ResponseMessage.show(response);
			getMusicAdapter().notifyDataSetChanged();
		}

		@Override
		protected void onResponse(MusicSelectedListResponse response) {
			if (response != null) {
				// Responses that arrive while the fragment is not resumed are dropped entirely,
				// including their paging state.
				if (isResumed()) {

					if (firstPage) {
						getMusicAdapter().clearItem();
					}
					firstPage = false;
					if (hasResponse(response)) {
						ArrayList<MusicInfo> musicInfos = (ArrayList<MusicInfo>) response.getLooseListResponse().getList();
						getMusicAdapter().addItem(musicInfos);
						setNextCursorId(response.getLooseListResponse().getNextCursorId());
						setNeedLoadMore(response.getLooseListResponse().getHasMore());

					} else {
						// An empty response ends paging: the cursor is cleared and load-more is
						// turned off.
						setNextCursorId(null);
						setNeedLoadMore(false);
					}
					updateEmptyView();
					selectMusicInAdapter();

					getMusicAdapter().notifyDataSetChanged();
					listView.showLoadMoreView(isNeedLoadMore());
				}

			}

		}

		protected void setFirstPage(boolean firstPage) {
			this.firstPage = firstPage;
		}

		@Override
		public void onRequestFinished() {
			// toggleLoading runs on both start and finish, so each request toggles the indicator
			// on and then off.
			PublishRecommendMusicFragment.this.toggleLoading();
			listView.onRefreshComplete();

		}

		@Override
		public void onRequestStart() {
			PublishRecommendMusicFragment.this.toggleLoading();
		}

	}

	/**
	 * Created lazily, with this fragment registered as its click listener so that onItemClick
	 * tracks the selection.
	 */
	protected PublishMusicAdapter getMusicAdapter() {
		if (adapter == null) {
			adapter = new PublishMusicAdapter(this);
			adapter.setMusicClickListener(this);
		}
		return adapter;
	}
}
