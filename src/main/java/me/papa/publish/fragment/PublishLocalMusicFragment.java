/*
 * Lets the user pick a local music track and turns it into a draft post that is handed to the
 * publish commit screen. BaseListFragment's refresh and load-more go through
 * constructAndPerformRequest into loadLocalMusic, which pages results from ScanLocalMusicAsyncTask
 * into the adapter. A footer button opens the system file picker, and the fragment is given to
 * PublishMusicHelper as its listener, so onScanCompleted and onMusicChosen can put a track at the
 * top of the list and select it. selectedMusic mirrors the adapter's selection and is put back
 * after each load. On Done, submitMusic creates a PendingPost asynchronously or reuses the one
 * from the arguments, fills it, and opens PublishActivity.
 */
package me.papa.publish.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PublishMusicAdapter;
import me.papa.enumeration.MusicType;
import me.papa.enumeration.PublishType;
import me.papa.filter.PaPaAudioFilter;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.listener.MusicClickListener;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.location.LocationService;
import me.papa.model.AudioInfo;
import me.papa.model.LocationInfo;
import me.papa.model.MusicInfo;
import me.papa.pendingpost.PendingPost;
import me.papa.publisher.utils.PublishClipUtil;
import me.papa.publish.utils.PublishMusicHelper;
import me.papa.service.PendingPostService;
import me.papa.task.CreatePendingPostTask;
import me.papa.task.ScanLocalMusicAsyncTask;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

/**
 * <pre>
 * description:
 *   选择本地音乐界面
 * </pre>
 */
public class PublishLocalMusicFragment extends BaseListFragment implements
        MusicClickListener, OnInterceptKeyListener, PublishMusicHelper.MusicHelperListener {


	/**
	 * Size limit in bytes (10 × 1024 × 1024 = 10,485,760); submitMusic rejects a selected track
	 * whose getSize() is larger, for example 10,485,761, with a toast.
	 */
	public static final int SELECT_MUSIC_MAX_SIZE = 10 * 1024 * 1024;


	private ViewGroup rootView;

	/**
	 * Read from the arguments; if latitude and longitude are both still 0 after onCreate, both are
	 * replaced by LocationService's location, and fillPendingPost copies them into the draft.
	 */
	public double latitude = 0;

	public double longitude = 0;

	/**
	 * Tags from the arguments; they are written into the draft as a tag JSON string only when
	 * submitMusic creates a new draft.
	 */
	private HashSet<String> tags;


	/**
	 * Track that will be submitted; set from the arguments, by onItemClick, by onResume from the
	 * stored draft, and by submitMusic from the adapter; selectCurrentMusic applies it again after
	 * each load.
	 */
	private MusicInfo selectedMusic;

	private PublishMusicHelper musicHelper;

	/**
	 * Draft from the arguments, or created lazily by submitMusic; while it is non-null, onResume
	 * swaps it for the copy held by PendingPostService under its key.
	 */
	private PendingPost pendingPost;

	private View selectButton;

	private View doneButton;

	private View cancelButton;

	private String pendingKey;

	/**
	 * When true, back navigation opens the bridge publish screen and finishes the activity instead
	 * of a plain back.
	 */
	private boolean fromCommit;

	private PublishMusicAdapter musicAdapter;

	/**
	 * Holds the file-picker button; hidden while more pages remain, so the button only shows once
	 * the last page has loaded.
	 */
	private View footerView;

	/**
	 * A forced load clears the paging cursor so scanning restarts, and the callback replaces the
	 * list instead of appending. The callback adds items, updates the empty view, puts back the
	 * current selection and then notifies. With selectFirst, the first item of the new batch is
	 * selected after that, so it wins over the earlier selection. hasMore is the task's own flag
	 * and drives both load-more and the footer.
	 */
	private void loadLocalMusic(final String lastItemId, final boolean forceLoad, final boolean selectFirst) {

		String startFromId = lastItemId;
		if (forceLoad) {
			startFromId = null;
		}

		ScanLocalMusicAsyncTask task = new ScanLocalMusicAsyncTask(getMusicAdapter(), forceLoad) {
			@Override
			protected void onMusicLoaded(List<MusicInfo> musicInfos) {
				// The list is cleared here, when results arrive, rather than before execute, so
				// the old items stay visible during the scan.
				if (forceLoad) {
					getMusicAdapter().getList().clear();
				}
				getMusicAdapter().addItem(musicInfos);
				updateEmptyView();
				selectCurrentMusic();
				getMusicAdapter().notifyDataSetChanged();

				if (selectFirst && !CollectionUtils.isEmpty(musicInfos)) {
					getMusicAdapter().selectMusic(musicInfos.get(0));
				}
				setNeedLoadMore(hasMore);
				pullToRefreshListView.showLoadMoreView(hasMore);
				pullToRefreshListView.onRefreshComplete();

				if (footerView != null) {
					footerView.setVisibility(hasMore ? View.GONE : View.VISIBLE);
				}
			}
		};
		task.execute(startFromId);
	}

	/**
	 * Builds an AudioInfo from the track and uses its path as both URL and file path. Milliseconds
	 * are truncated to whole seconds, so 215,800 ms gives a length of 215; a duration of 0 or less
	 * leaves both lengths unset.
	 */
	private void prepareAudioInfo(MusicInfo musicInfo) {
		if (musicInfo != null) {
			AudioInfo audioInfo = new AudioInfo();
			audioInfo.setId(musicInfo.getId());
			audioInfo.setUrl(musicInfo.getPath());
			audioInfo.setFilePath(musicInfo.getPath());
			if (musicInfo.getDuration() > 0) {
				audioInfo.setLength((int) (musicInfo.getDuration() / 1000f));
				audioInfo.setLengthInMillis(musicInfo.getDuration());
			}
			musicInfo.setAudio(audioInfo);
		}
	}

	/**
	 * Stores the draft in PendingPostService so onResume can read it back by key. It then opens
	 * PublishActivity with the PrepareImage publish type and the draft as extras, and closes the
	 * loading dialog.
	 */
	private void goToCommit(PendingPost pendingPost) {
		PendingPostService.putPendingPost(pendingPost);
		Bundle args = new Bundle();
		args.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
		args.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.PrepareImage.getValue());
		Intent intent = new Intent();
		intent.putExtras(args);
		PublishActivity
				.show(getActivity(), intent, 0);
		LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
	}


	private void selectCurrentMusic() {
		if (selectedMusic != null) {
			getMusicAdapter().selectMusic(selectedMusic);
		}
	}


	/**
	 * Requests an openable audio/mpeg file with request code 65, which onActivityResult matches.
	 * If no app handles the intent, startActivityForResult throws and a toast asks the user to
	 * install a file manager.
	 */
	private void pickMusicFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/mpeg");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(intent, 65);
		} catch (Exception e) {
			e.printStackTrace();
			Toaster.toastShort(R.string.install_file_manager);
		}
	}


	/**
	 * Needs a non-null selectedMusic and builds its AudioInfo on demand. The same file path
	 * becomes both the audio and raw audio path, and the draft is marked as original local music
	 * with a draft status.
	 */
	private void fillPendingPost() {
		pendingPost.setLatitude(latitude);
		pendingPost.setLongitude(longitude);
		if (selectedMusic.getAudio() == null) {
			prepareAudioInfo(selectedMusic);
		}
		pendingPost.setAudioDuration(selectedMusic.getAudio().getLengthInMillis());
		pendingPost.setAudioFilePath(selectedMusic.getAudio().getFilePath());
		pendingPost.setRawAudioFilePath(selectedMusic.getAudio().getFilePath());
		pendingPost.setXiami(selectedMusic.getAudio().isXiami());
		pendingPost.setMusic(selectedMusic);
		pendingPost.setMusicOriginal(true);
		pendingPost.setAudioFilterName(PaPaAudioFilter.AudioFilterName.addLocalMusicOriginal.getValue());
		pendingPost.setStatus(PendingPost.Status.STATUS_DRAFT.getValue());
	}

	/**
	 * The adapter's current selection takes precedence over selectedMusic, and only that selection
	 * is size-checked. If nothing is selected in the adapter, the selectedMusic from the arguments
	 * or onResume is used.
	 */
	private void submitMusic() {

		if (getMusicAdapter().getSelectedMusicInfo() != null) {
			selectedMusic = getMusicAdapter().getSelectedMusicInfo();
			// 确保选中的音乐不能超过10M
			if (selectedMusic.getSize() > SELECT_MUSIC_MAX_SIZE) {
				Toaster.toastShort(R.string.msg_support_10m_music);
				return;
			}
		}

		if (selectedMusic == null) {
			Toaster.toastShort(R.string.publish_miss_music);
			return;
		}

		if (pendingPost == null) {

			// The dialog is shown before the async task starts; the callback closes it on failure
			// and, through goToCommit, on success.
			LoadingDialogFragment.newInstance(R.string.handling)
					.showLoading(getFragmentManager(), pageName);

			new CreatePendingPostTask(null, null, null, pendingKey) {

				@Override
				protected void onPostExecute(Object result) {
					onPendingPostCreated((PendingPost) result);
				}

				// A null result means creation failed: a toast is shown and the dialog closed. If
				// the fragment is no longer attached to an activity, nothing more is done.
				// Otherwise tags and the track are written into the draft before it is handed on.
				protected void onPendingPostCreated(PendingPost post) {
					pendingPost = post;
					try {
						if (null == pendingPost) {
							Toaster.toastLong(R.string.publish_failed);
							LoadingDialogFragment.dismissLoading(
									getFragmentManager(),
									pageName);
							return;
						}
						if (getActivity() == null) {
							return;
						}
						// 将标签填充到草稿
						if (!CollectionUtils.isEmpty(tags)) {
							String tagString = CaptionUtil.getTagJsonString(tags);
							pendingPost.setTagJsonString(tagString);
						}
						fillPendingPost();
						LoadingDialogFragment.dismissLoading(
								getFragmentManager(),
								pageName);
						goToCommit(pendingPost);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}.originalExecute();
		} else {
			// An existing draft is filled and handed on at once, without the loading dialog.
			fillPendingPost();
			goToCommit(pendingPost);
		}
	}


	/**
	 * Opens PublishActivity with the Bridge publish type, passes fromCommit along, and attaches
	 * the draft when one exists.
	 */
	private void openPublishBridge() {
		Bundle bundle = new Bundle();
		bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE",
				PublishType.Bridge.getValue());
		bundle.putBoolean("INTENT_EXTRA_FROM_COMMIT", fromCommit);
		if (pendingPost != null) {
			bundle.putSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST", pendingPost);
		}
		Intent intent = new Intent();
		intent.putExtras(bundle);
		PublishActivity
				.show(getActivity(), intent, 0);
	}


	@Override
	protected void addFooter(LayoutInflater inflater) {
		if (pullToRefreshListView != null) {
			View view = inflater.inflate(R.layout.layout_local_music_footer, null);
			((ListView) pullToRefreshListView.getRefreshableView()).addFooterView(view, null, false);
			footerView = view.findViewById(R.id.footer);
			footerView.setVisibility(View.GONE);
			selectButton = footerView.findViewById(R.id.select_button);
			selectButton.setVisibility(View.VISIBLE);
			selectButton.setOnClickListener(this);
		}
	}


	@Override
	protected void constructAndPerformRequest(boolean refresh, boolean needAnimation) {

		// refresh becomes forceLoad; a load-more continues from the adapter's last item id.
		loadLocalMusic(getMusicAdapter().getLastItemId(), refresh, false);


	}

	@Override
	protected boolean canLoadMore() {
		// Always reports true; whether more is actually loaded is governed by
		// setNeedLoadMore(hasMore) in loadLocalMusic.
		return true;
	}


	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		// Replaces the back button with a left "cancel" text button whose clicks reach onClick
		// under actionbar_compose and from there onBackPressed.
		return new StandardActionBar() {
			@Override
			public View customViewLeft(LayoutInflater inflater, ViewGroup container) {
				View customView = inflater.inflate(R.layout.actionbar_text, container);
				ActionbarButton titleView = (ActionbarButton) customView
						.findViewById(R.id.actionbar_compose);
				titleView.setText(R.string.cancel);
				titleView.setEnabled(true);
				titleView.setOnClickListener(PublishLocalMusicFragment.this);
				return customView;
			}

			@Override
			public boolean showBackButton() {
				return false;
			}

			@Override
			public String getTitle() {
				return AppContext.getString(R.string.music_local);
			}
		};
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return getMusicAdapter();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_publish_local_music;
	}

	@Override
	public boolean isInterceptKey(KeyEvent event) {
		// Only a back key press is consumed, and only when onBackPressed handled it, meaning the
		// fragment is attached to an activity.
		return event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK && onBackPressed();
	}

	/**
	 * Created lazily so any caller, including the scan callback, gets the same adapter with this
	 * fragment as its click listener.
	 */
	protected PublishMusicAdapter getMusicAdapter() {
		if (musicAdapter == null) {
			musicAdapter = new PublishMusicAdapter(this);
			musicAdapter.setMusicClickListener(this);
		}
		return musicAdapter;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only successful results are handled; a picked file under request code 65 is passed to
		// the helper for lookup.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 65:
					if (intent != null) {
						musicHelper.searchSystemMusic(intent);
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Returns true whenever an activity is attached. From the commit screen it opens the bridge
	 * screen and finishes; otherwise it defers to the activity's own back handling.
	 */
	@Override
	public boolean onBackPressed() {
		if (getActivity() != null) {
			if (fromCommit) {
				openPublishBridge();
				getActivity().finish();
			} else {
				getActivity().onBackPressed();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// The layout's cancel button and the action bar cancel button behave the same way.
			case R.id.cancel:
			case R.id.actionbar_compose: {
				onBackPressed();
				break;
			}
			case R.id.done:
				submitMusic();
				break;
			case R.id.select_button:
				pickMusicFile();
				break;
			default:
				break;
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			latitude = bundle.getDouble("EXTRAS_LATITUDE");
			longitude = bundle.getDouble("EXTRAS_LONGITUDE");
			pendingKey = bundle.getString("me.papa.fragment.INTENT_EXTRA_PENDING_KEY");
			fromCommit = bundle.getBoolean("INTENT_EXTRA_FROM_COMMIT");
			pendingPost = (PendingPost) bundle
					.getSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST");
			selectedMusic = (MusicInfo) bundle
					.getSerializable("PublishCommitFragment.INTENT_EXTRA_MUSIC_INFO");
			tags = (HashSet<String>) bundle
					.getSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_TAGS");
		}
		// Coordinates of exactly 0, 0 are treated as "no location given", so arguments without
		// coordinates fall back to LocationService.
		if (latitude == 0 && longitude == 0) {
			LocationInfo loc = LocationService.getLocation();
			latitude = loc.getLat();
			longitude = loc.getLon();
		}
		musicHelper = new PublishMusicHelper(this, this, getSimpleName());
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// The inherited list and empty-result views are assigned before super.onCreateView, so the
		// base setup, including addFooter, finds this layout's views.
		rootView = (ViewGroup) inflater.inflate(getLayoutResource(), null);

		pullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.list);
		noResultView = (TextView) rootView.findViewById(R.id.no_result);
		super.onCreateView(inflater, container, savedInstanceState);
		doneButton = rootView.findViewById(R.id.done);
		cancelButton = rootView.findViewById(R.id.cancel);
		doneButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		getMusicAdapter().setMusicType(MusicType.LOCAL_MUSIC.getValue());
		return rootView;
	}

	@Override
	public void onCutClick() {

	}

	@Override
	public void onItemClick(boolean checked, boolean needStartPlay,
	                        MusicInfo musicInfo) {

		// Unchecking a row clears the selection; needStartPlay is not used here.
		selectedMusic = checked ? musicInfo : null;
	}

	@Override
	public void onItemRemoved(int position, final MusicInfo musicInfo) {
		// Shows the missing track's name, then reloads the whole list with a forced refresh.
		Toaster.toastShort(AppContext.getString(R.string.remove_missing_music, musicInfo.getName()));
		constructAndPerformRequest(true, false);
	}


	/**
	 * Fills in the audio info. A missing name is taken from the file name between the last '/' and
	 * the last '.', so "/sdcard/Music/song.mp3" gives "song"; a path like "/a.b/c" has no
	 * extension after the slash and stays unnamed. The duration text is built from whole seconds.
	 */
	@Override
	public void onMusicChosen(final MusicInfo musicInfo) {

		if (musicInfo != null && getMusicAdapter() != null) {

			// 填充歌曲信息
			prepareAudioInfo(musicInfo);

			if (TextUtils.isEmpty(musicInfo.getName())) {
				String path = musicInfo.getPath();
				int index = path.lastIndexOf('.');
				int index2 = path.lastIndexOf('/');
				index2++;
				if (index > 0 && index2 < index) {
					musicInfo.setName(path.substring(index2, index));
				}
			}

			if (TextUtils.isEmpty(musicInfo.getDurationString())) {
				musicInfo.setDurationString(Utils.getAudioTimeStr(musicInfo.getDuration() / 1000));
			}

			List<MusicInfo> musicInfos = getMusicAdapter().getList();
			if (!CollectionUtils.isEmpty(musicInfos)) {

				// 找出列表里和选中的歌曲路径相同的项，并从列表删除
				for (int i = 0; i < musicInfos.size(); i++) {
					MusicInfo item = musicInfos.get(i);

					if (StringUtils.equals(item.getPath(), musicInfo.getPath())) {
						getMusicAdapter().removeItem(i);
						getMusicAdapter().notifyDataSetChanged();
						break;
					}
				}
			}

			if (musicInfo != null) {
				getMusicAdapter().addItem(0, musicInfo);
				getMusicAdapter().notifyDataSetChanged();
			}
			// Selection and scrolling are posted 300 ms later, after the list has redrawn with the
			// new first row.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					getMusicAdapter().selectItem(0, musicInfo);
					scrollToTop();
				}
			}, 300);
		}
	}


	@Override
	public void onPause() {
		// Stops playback of the preview player when the fragment leaves the foreground.
		audioPlayer.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Swaps in the draft stored under the same key in PendingPostService and makes its music
		// the selection again.
		if (pendingPost != null) {
			pendingPost = PendingPostService.getPendingPost(pendingPost.getKey());
			selectedMusic = pendingPost.getMusic();
			selectCurrentMusic();
		}
	}

	@Override
	public void onScanCompleted(final Object result) {
		if (result == null) {
			if (getMusicAdapter() != null) {
				loadLocalMusic("", true, true);
			}
		} else if (result instanceof MusicInfo) {
			MusicInfo musicInfo = (MusicInfo) result;

			if (getMusicAdapter() == null || musicInfo == null || TextUtils.isEmpty(musicInfo.getId())) {
				return;
			}


			boolean needFresh = false;
			List<MusicInfo> musicInfos = getMusicAdapter().getList();
			if (!CollectionUtils.isEmpty(musicInfos)) {

				// 如果列表里本来就有的就放到最上面
				for (int i = 0; i < musicInfos.size(); i++) {
					MusicInfo item = musicInfos.get(i);

					if (StringUtils.equals(item.getId(), musicInfo.getId())) {
						musicInfos.remove(i);
						musicInfos.add(0, item);
						getMusicAdapter().selectItem(0, item);
						getMusicAdapter().notifyDataSetChanged();
						needFresh = true;
						break;
					}
				}
			}

			if (!needFresh) {
				MusicInfo newAddedMusicInfo = PublishClipUtil.scanLocalMusicById(musicInfo
						.getId());

				if (newAddedMusicInfo == null) {
					Toaster.toastShort(R.string.file_not_mp3);
				} else {
					musicInfos.add(0, newAddedMusicInfo);
					getMusicAdapter().selectItem(0, newAddedMusicInfo);
					getMusicAdapter().notifyDataSetChanged();
				}
			}
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					scrollToTop();
				}
			}, 300);
		}
	}

	@Override
	public void onStartPlay(AudioInfo audioInfo, int duration) {
		super.onStartPlay(audioInfo, duration);
		MusicInfo currentMusicInfo = getMusicAdapter().getSelectedMusicInfo();
		if (currentMusicInfo != null && currentMusicInfo.getDuration() <= 0) {
			currentMusicInfo.setDuration(duration);
			currentMusicInfo.setDurationString(Utils.getAudioTimeStr(Math
					.round((float) duration / 1000)));
			currentMusicInfo.getAudio().setLengthInMillis(duration);
			currentMusicInfo.getAudio().setLength((int) Utils.millisToSeconds(duration));
			getMusicAdapter().notifyDataSetChanged();
		}
	}
}
