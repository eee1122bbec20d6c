/*
 * Lets the user search an online song catalogue through the SDK, choose one result and pass it
 * into the publishing flow as a draft pending post. A search action calls resetSearch, which asks
 * searchSongs for page 0. The SDK callback turns songs into MusicInfo items, drops repeated song
 * ids and posts list updates through the handler, and loadMore asks for the next page. The current
 * choice lives in publishSelectedMusic, fed by onItemClick and the adapter. Done checks it, then
 * publishMusic either creates a pending post or reuses the one passed in, fills it and opens
 * PublishActivity.
 */
package me.papa.publish.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvanix.sdk.XiamiSDK;
import com.selvanix.sdk.callback.SearchSongsCallback;
import com.selvanix.sdk.entities.OnlineSong;
import com.selvanix.sdk.entities.QueryInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PublishMusicAdapter;
import me.papa.enumeration.MusicType;
import me.papa.enumeration.PublishType;
import me.papa.filter.PaPaAudioFilter;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.LoadingDialogFragment;
import me.papa.listener.MusicClickListener;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.location.LocationService;
import me.papa.model.AudioInfo;
import me.papa.model.LocationInfo;
import me.papa.model.MusicInfo;
import me.papa.pendingpost.PendingPost;
import me.papa.service.PendingPostService;
import me.papa.task.CreatePendingPostTask;
import me.papa.utils.CaptionUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class PublishXiamiMusicFragment extends BaseListFragment implements
		MusicClickListener, OnInterceptKeyListener {

	private String keyword;
	private EditText searchInput;
	private View clearButton;
	private TextView actionBarCancel;

	private PublishMusicAdapter musicAdapter;
	private View doneButton;
	private View cancelButton;

	private XiamiSDK xiamiSdk;
	/**
	 * Zero-based page index sent to searchSong. resetSearch sets it to 0 and loadMore increments
	 * it, and the callback clears the list only when it is 0.
	 */
	private int pageIndex;
    /**
     * Read from arguments, or from LocationService in onCreate when both are exactly 0.
     * fillPendingPostFields copies them into the pending post.
     */
    public double latitude;
    public double longitude;

	/**
	 * Tags from arguments; they are written onto the pending post only when CreatePendingPostTask
	 * makes a new one.
	 */
	private HashSet<String> tags;
	/**
	 * Comes from arguments or from CreatePendingPostTask. Once it is non-null, publishMusic reuses
	 * it instead of creating another.
	 */
	private PendingPost fillPendingPost;
	private String pendingKey;

	/**
	 * When true, back reopens the publisher with the current post instead of plain activity back
	 * navigation.
	 */
	private boolean fromCommit;
	private MusicInfo publishSelectedMusic;
    private ViewGroup xiamiLayout;

	/**
	 * Reopens the publisher as a Bridge step, carrying fromCommit and the pending post if one
	 * exists, so that screen can resume it; onBackPressed calls this before finishing the
	 * activity.
	 */
	private void openPublishActivity() {
		Bundle bundle = new Bundle();
		bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE",
				PublishType.Bridge.getValue());
		bundle.putBoolean("INTENT_EXTRA_FROM_COMMIT", fromCommit);
		if (fillPendingPost != null) {
			bundle.putSerializable(
					"PublishCommitFragment.INTENT_EXTRA_PENDING_POST",
					fillPendingPost);
		}
		Intent intent = new Intent();
		intent.putExtras(bundle);
		PublishActivity.show(getActivity(), intent, 0);
	}

	/**
	 * Runs the focus request on the handler 250 ms later instead of at once; onActivityCreated
	 * uses it for the search box.
	 */
	private void focusAndShowKeyboard(final EditText editText) {
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				editText.setFocusable(true);
				editText.setFocusableInTouchMode(true);
				editText.requestFocus();
				showKeyboard();
			}
		}, 250L);
	}

	/**
	 * Resets the audio to not-post and STOPPED before storing it as the selection that
	 * publishMusic and fillPendingPostFields read.
	 */
	private void prepareMusic(MusicInfo musicInfo) {
		musicInfo.getAudio().setPostAudio(false);
		musicInfo.getAudio().setState(AudioInfo.STOPPED);
		
		publishSelectedMusic = musicInfo;
	}

	/**
	 * Registers the post with PendingPostService before launching the PrepareImage step, then
	 * dismisses the loading dialog tagged with pageName.
	 */
	private void openPendingPost(PendingPost fillPendingPost) {
		PendingPostService.putPendingPost(fillPendingPost);
		Bundle bundle = new Bundle();
		bundle.putSerializable(
				"PublishCommitFragment.INTENT_EXTRA_PENDING_POST",
				fillPendingPost);
		bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE",
				PublishType.PrepareImage.getValue());

		Intent intent = new Intent();
		intent.putExtras(bundle);

		PublishActivity.show(getActivity(), intent, 0);

		LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
	}

	/**
	 * Sets pageIndex to 0 first so the callback clears old rows, then starts the request, pauses
	 * playback and empties the adapter.
	 */
	private void resetSearch() {
		pageIndex = 0;
		noResultView.setVisibility(View.GONE);
		pullToRefreshListView.showLoadMoreView(true);
		searchSongs();
		audioPlayer.pause();
		getMusicAdapter().clearItem();
	}

	private void searchSongs() {
		// Requests 20 songs per page for the current keyword and pageIndex.
		xiamiSdk.searchSong(keyword, 20, pageIndex, new SearchSongsCallback() {
			private List<MusicInfo> songs;
			private int songPageCount;

			@Override
			public void onResponse(int resultCode, Pair<QueryInfo, List<OnlineSong>> result) {

				// The page count is rounded up: 45 results give ceil(2.25) = 3 pages, so indexes 0
				// to 2. A null or empty result leaves songs null.
				if (result != null && !CollectionUtils.isEmpty(result.second)) {
					songPageCount = (int) Math.ceil(result.first.getResultCount() * 1.0 / 20.0);
					songs = new ArrayList<MusicInfo>();

					// Removes repeated song ids within this page only; repeats across pages are
					// not checked.
					HashSet distincts = new HashSet<>();
					for (OnlineSong song : result.second) {
						if (distincts.add(song.getSongId())) {
							MusicInfo musicInfo = new MusicInfo();
							AudioInfo audio = new AudioInfo();

							audio.setId(String.valueOf(song.getSongId()));
							audio.setUrl(song.getListenFile());
							audio.setXiami(true);

							musicInfo.setAudio(audio);

							musicInfo.setId(audio.getId());
							musicInfo.setArtist(song.getArtistName());
							musicInfo.setAlbumArt(song.getAlbumName());
							musicInfo.setName(song.getSongName());

							songs.add(musicInfo);
						}
					}
				}

				// Applies the results on the handler. When songs is null, only the page-0 clear,
				// the empty view and the load-more footer are updated.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (pageIndex == 0) {
							getMusicAdapter().clearItem();
						}

						if (!CollectionUtils.isEmpty(songs)) {
							getMusicAdapter().addItem(songs);

							setNextCursorId(null);
							// More pages load only if this is not the last page and a full 20
							// songs arrived. With 3 pages, page 1 gives 1 < 2 and continues, while
							// page 2 stops. A page shrunk to 19 by dropped duplicates also stops
							// paging.
							setNeedLoadMore(pageIndex < songPageCount - 1 && songs.size() >= 20);
						}

						updateEmptyView();
						getMusicAdapter().notifyDataSetChanged();
						pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
					}
				});
			}
		});
		
		// Runs right after the request is issued, not when results arrive.
		hideKeyboard();
	};

	/**
	 * Checks in this order: no selection, length not yet known (0 or less), then longer than 480
	 * 000 ms (8 minutes). Only a selection that passes all three reaches publishMusic.
	 */
	private void onDoneClicked() {
		if (getActivity() != null) {
			if (publishSelectedMusic == null) {
				Toaster.toastShort(R.string.publish_miss_music);
			} else if (publishSelectedMusic.getAudio().getLength() <= 0) {
				Toaster.toastShort(R.string.xiami_loading);
			} else if (publishSelectedMusic.getAudio().getLengthInMillis() > 480 * 1000) {
				Toaster.toastShort(R.string.xiami_duration_limit);
			}else {
				publishMusic();
			}
		}
	}

	/**
	 * Needs fillPendingPost and publishSelectedMusic to be non-null. The audio URL is stored as
	 * the raw file path, and the post is marked as a draft.
	 */
	private void fillPendingPostFields() {
		fillPendingPost.setLatitude(latitude);
		fillPendingPost.setLongitude(longitude);
		fillPendingPost.setAudioDuration(publishSelectedMusic.getAudio()
				.getLengthInMillis());
		fillPendingPost.setRawAudioFilePath(publishSelectedMusic.getAudio()
				.getUrl());
		fillPendingPost.setXiami(publishSelectedMusic.getAudio().isXiami());
		fillPendingPost.setAudioId(publishSelectedMusic.getAudio().getId());
		fillPendingPost.setMusic(publishSelectedMusic);
		fillPendingPost
				.setAudioFilterName(PaPaAudioFilter.AudioFilterName.addNetWorkMusic
						.getValue());
		fillPendingPost
				.setStatus(PendingPost.Status.STATUS_DRAFT
						.getValue());
	}

	/**
	 * The adapter's current selection takes precedence over publishSelectedMusic. 10485760 bytes
	 * is 10 MiB. An oversize item still becomes publishSelectedMusic but stops the publish.
	 */
	private void publishMusic() {
		if (getMusicAdapter().getSelectedMusicInfo() != null) {
			publishSelectedMusic = getMusicAdapter().getSelectedMusicInfo();
			if (publishSelectedMusic.getSize() > 10485760) { // 10M
				Toaster.toastShort(R.string.msg_support_10m_music);
				return;
			}

			prepareMusic(publishSelectedMusic);
		}

		if (publishSelectedMusic != null) {
			if (fillPendingPost == null) {
				LoadingDialogFragment
				.newInstance(R.string.handling).showLoading(getFragmentManager(), pageName);
				// Shows the loading dialog, then runs the task with pendingKey. onPostExecute
				// hands the result to onPendingPostCreated.
				new CreatePendingPostTask(null, null, null, pendingKey) {

					protected void onPendingPostCreated(PendingPost fillPendingPost) {
						PublishXiamiMusicFragment.this.fillPendingPost = fillPendingPost;

						// Any exception while filling or opening the post is only printed. If the
						// activity is gone, this branch leaves the loading dialog showing.
						try {
							if (PublishXiamiMusicFragment.this.fillPendingPost == null) {
								Toaster.toastLong(R.string.publish_failed);
								LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
							} else {
								if (getActivity() != null) {
									if (!CollectionUtils.isEmpty(tags)) {
										PublishXiamiMusicFragment.this.fillPendingPost
										.setTagJsonString(CaptionUtil
														.getTagJsonString(tags));
									}

									fillPendingPostFields();
									LoadingDialogFragment.dismissLoading(getFragmentManager(), pageName);
									openPendingPost(PublishXiamiMusicFragment.this.fillPendingPost);
								}
							}
						} catch (Throwable th) {
							th.printStackTrace();
						}
					}

					@Override
					protected void onPostExecute(Object o) {
						onPendingPostCreated((PendingPost) o);
					}
				}.originalExecute(new Void[0]);
			} else {
				fillPendingPostFields();
				openPendingPost(fillPendingPost);
			}
		}
	}

	/**
	 * Returns true whenever an activity is attached, so the key is reported as consumed;
	 * fromCommit chooses between reopening the publisher and the activity's own back.
	 */
	@Override
	public boolean onBackPressed() {
		if (getActivity() != null) {
			if (fromCommit) {
				openPublishActivity();
				getActivity().finish();
			} else {
				getActivity().onBackPressed();
			}

			return true;
		}

		return false;
	}

	/**
	 * Acts only on back key-down events and defers to onBackPressed.
	 */
	@Override
	public boolean isInterceptKey(KeyEvent ev) {
		if (ev.getAction() == KeyEvent.ACTION_DOWN
				&& ev.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (onBackPressed()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onStartPlay(AudioInfo audioInfo, int index) {
		super.onStartPlay(audioInfo, index);

		if (publishSelectedMusic != null) {
			publishSelectedMusic.setDuration(index);
		}
	}

	/**
	 * Reads location, pending key, fromCommit, the pending post, the chosen music and tags from
	 * the arguments. All of them are optional because the arguments bundle may be null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle arguments = getArguments();
		if (arguments != null) {
            latitude = arguments.getDouble("EXTRAS_LATITUDE");
            longitude = arguments.getDouble("EXTRAS_LONGITUDE");
			pendingKey = arguments
					.getString("me.papa.fragment.INTENT_EXTRA_PENDING_KEY");
			fromCommit = arguments.getBoolean("INTENT_EXTRA_FROM_COMMIT");
			fillPendingPost = (PendingPost) arguments
					.getSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST");
			publishSelectedMusic = (MusicInfo) arguments
					.getSerializable("PublishCommitFragment.INTENT_EXTRA_MUSIC_INFO");
			tags = (HashSet<String>) arguments
					.getSerializable("PublishCommitFragment.INTENT_EXTRA_PENDING_POST_TAGS");
		}
		
		// Coordinates of exactly 0,0, whether passed or missing, are replaced with the location
		// service's last fix.
		if (latitude == 0 && longitude == 0) {
			LocationInfo locationInfo = LocationService.getLocation();
            latitude = locationInfo.getLat();
            longitude = locationInfo.getLon();
		}

        // Builds the SDK client from the activity and the key and secret that Utils provides.
        xiamiSdk = new XiamiSDK(getActivity(), Utils.getXiamiAppKey(), Utils.getXiamiAppSecret());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = LayoutInflater.from(getActivity()).inflate(
				getLayoutResource(), container, false);

		pullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.list);
		// Pull-to-refresh is off; more pages come only through loadMore.
		pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		noResultView = (TextView) v.findViewById(R.id.no_result);

		getMusicAdapter().setMusicType(MusicType.XIAMI_MUSIC.getValue());

        xiamiLayout = (ViewGroup) v.findViewById(R.id.xiami_layout);
        xiamiLayout.setVisibility(View.VISIBLE);
		
		searchInput = (EditText) v.findViewById(R.id.search);
		clearButton = v.findViewById(R.id.clear);
		actionBarCancel = (TextView) v.findViewById(R.id.actionbar_cancel);
		actionBarCancel.setVisibility(View.VISIBLE);
		actionBarCancel.setOnClickListener(this);

		doneButton = v.findViewById(R.id.done);
		doneButton.setOnClickListener(this);

		cancelButton = v.findViewById(R.id.cancel);
		cancelButton.setOnClickListener(this);

		searchInput
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Stores the trimmed text. An empty keyword returns false so the editor
						// action is not consumed and no search starts.
						keyword = searchInput.getText().toString().trim();
						if (!TextUtils.isEmpty(keyword)) {
							resetSearch();
							return true;
						}

						return false;
					}
				});

		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				setClearButtonVisible(s.length() > 0);
			}
		});

		// keyword is a field, so if the view is rebuilt on the same fragment instance, the earlier
		// search runs again.
		if (!TextUtils.isEmpty(keyword)) {
			searchInput.setText(keyword);
			searchInput.setSelection(keyword.length());
			resetSearch();
		}

		clearButton.setOnClickListener(this);

		// Called after this fragment's own setup; its returned view is ignored in favour of v.
		super.onCreateView(inflater, container, savedInstanceState);
		pullToRefreshListView.showLoadMoreView(isNeedLoadMore());

		return v;
	}

	protected void setClearButtonVisible(boolean b) {
		if (b) {
			clearButton.setVisibility(View.VISIBLE);
		} else {
			clearButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPause() {
		audioPlayer.pause();
		hideKeyboard();

		super.onPause();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		focusAndShowKeyboard(searchInput);
		updateEmptyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.clear:
			searchInput.setText("");
			break;

		case R.id.done:
			onDoneClicked();
			break;

		case R.id.cancel:
			onBackPressed();
			break;

		case R.id.actionbar_cancel:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	/**
	 * The base list's request hooks are left empty because songs come from the SDK search.
	 */
	protected void prepareRequest() {
	}

	@Override
	protected void constructAndPerformRequest(boolean cache, boolean create) {
	}

	@Override
	protected int getEmptyTextResId() {
		return R.string.no_search_result;
	}

	protected boolean isShowEmptyView() {
		return Boolean.TRUE;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_publish_xiami_music;
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new BaseFragment.StandardActionBar();
	}

	protected void resetData() {
	}

	@Override
	protected AbstractAdapter getAdapter() {
		return getMusicAdapter();
	}

	/**
	 * Created lazily so onCreateView and getAdapter share one adapter, which is also the click
	 * listener's target.
	 */
	protected PublishMusicAdapter getMusicAdapter() {
		if (musicAdapter == null) {
			musicAdapter = new PublishMusicAdapter(this);
			musicAdapter.setMusicClickListener(this);
		}

		return musicAdapter;
	}

	/**
	 * Asks for the next page; the callback appends rows because pageIndex is no longer 0.
	 */
	@Override
	protected void loadMore() {
		pageIndex++;
		searchSongs();
	}

	@Override
	public void onItemRemoved(int position, MusicInfo musicInfo) {

	}

	@Override
	public void onPrepare(int stateCode) {
		super.onPrepare(stateCode);
		// Forwards the player's state code to the adapter.
		getMusicAdapter().prepareAudioInfo(stateCode);
	}

	@Override
	public void onItemClick(boolean removed, boolean canAdd, MusicInfo musicInfo) {
		// Selects the item when removed is true and clears the selection otherwise.
		publishSelectedMusic = (removed ? musicInfo : null);
	}

	@Override
	public void onCutClick() {
	}

}
