/*
 * Lets the user try voice filters on a pending post's recording, optionally over a song they pick,
 * and returns the chosen filter, preview file, length and background-music volume to the calling
 * activity. onCreate reads the pending post and arguments, and onCreateView builds the views and
 * reselects the starting filter. onFilterChanged runs FilterPreviewTask to write a temporary
 * preview WAV. Plain filters play through the shared service player; background-music filters play
 * through the local AudioPlayer, whose callbacks are posted to the handler before the UI is
 * touched. Picking a song goes chooseMusicFile, then onActivityResult (101), then chooseMusic
 * (decode), then MusicClipFragment, then onFragmentResult (102), which selects "FilterAdd".
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.cache.PaImageCache;
import me.papa.filter.PaPaAudioFilter;
import me.papa.listener.OnAudioPlayerListener;
import me.papa.listener.OnFilterChangedListener;
import me.papa.model.AudioInfo;
import me.papa.model.MusicInfo;
import me.papa.pendingpost.PendingPost;
import me.papa.player.audioplayer.AudioPlayer;
import me.papa.service.AudioPlayControler;
import me.papa.service.PendingPostService;
import me.papa.soundtouch.SoundStretch;
import me.papa.task.BaseAsyncTask;
import me.papa.task.MpegDecodeTask;
import me.papa.task.ShowLocalImageTask;
import me.papa.utils.FileUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.LoadingDialog;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.AudioFilterListLayout;
import me.papa.widget.dialog.PapaDialogBuilder;

public class PublisherSoundStretchFragment extends BaseFragment implements View.OnClickListener, OnAudioPlayerListener,
		OnFilterChangedListener {
	/**
	 * Each suffix is appended to pendingPostId to name a per-post WAV file: the decoded song, the
	 * clipped song, the kept filter preview, and the scratch preview that onFilterChanged rewrites
	 * and the done button renames to the kept name.
	 */
	private final String uploadMusicSuffix = "_upload_music";
	private final String clipedMusicSuffix = "_cliped_music";
	private final String filterPreviewSuffix = "_filter_preview";
	private final String filterTempPreviewSuffix = "_filter_temp_preview";
	/**
	 * Inflated lazily the first time the volume guide is shown; isGuideInflated records whether
	 * inflate() has already run, since a ViewStub can be inflated only once.
	 */
	ViewStub volumeGuideStub;
	private ViewGroup playerContainer;
	private ImageView coverImage;
	private ImageView albumImage;
	private ImageView backButton;
	private ImageView doneButton;
	TextView timeText;
	TextView volumeText;
	private SeekBar seekBar;
	private AudioFilterListLayout filterListLayout;
	/**
	 * Created and initialised on demand by getSoundStretch and deleted in onPause, so a later call
	 * after a pause builds a new instance.
	 */
	SoundStretch soundStretch;
	private PendingPost pendingPost;
	private String originalFilterName;
	private String rawAudioFilePath;
	/**
	 * File the shared player plays: it starts from the caller's argument, becomes the raw
	 * recording for "Original" and the scratch preview for any other filter.
	 */
	String previewFilePath;
	String selectedFilterName;
	String pendingPostId;
	/**
	 * Byte length used as the play limit and, minus the 44-byte header, as the seek-bar maximum;
	 * for "Quick" it is two thirds of the raw file length.
	 */
	long previewDataLength;
	/**
	 * Length handed back to the caller, in the same unit as rawAudioLength; for "Quick" it is
	 * scaled by two thirds.
	 */
	private long previewAudioLength;
	private long rawAudioFileLength;
	private long audioLength;
	long rawAudioLength;
	private String imageFilePath;
	private FilterPreviewTask filterPreviewTask;
	/**
	 * Set only by onStartPlay, onPausePlay and onStopPlay; the cover tap uses it to decide whether
	 * to stop or start playback.
	 */
	boolean isAudioPlaying;
	private MusicInfo musicInfo;
	/**
	 * True from onCreate until the end of onCreateView, and passed to selectFilter so the first
	 * selection can be told apart from a user tap.
	 */
	private boolean isInitializing;
	private MusicLoaderCallbacks musicLoaderCallbacks;
	MpegDecodeTask mpegDecodeTask;
	AudioPlayer audioPlayer;
	private int maxProgress;
	/**
	 * Touch positions for the volume drag: prevY and lastY are reset on touch down and moved
	 * forward after each applied step.
	 */
	float lastY;
	float prevY;
	float currentY;
	float moveY;
	boolean isAdjustingVolume;
	boolean isGuideInflated;
	boolean isGuideShowing;
	/**
	 * Background-music volume in the range 0 to 1; it is 1 unless the pending post supplies a
	 * value, and the drag gesture clamps it to that range.
	 */
	float backgroundMusicVolume;
	/**
	 * Column order matters: rows are read by index, with 0 as title, 1 as duration, 3 as artist, 5
	 * as file path and 7 as album id.
	 */
	String[] projection;

	/**
	 * Returns the album's ALBUM_ART value from its first row, or null when the id is -1, the query
	 * returns no cursor, or the cursor has no rows or columns; any cursor obtained is closed.
	 */
	private String getAlbumArt(long albumId) {
		String result = null;
		if (albumId != -1) {
			String[] albumProjection = new String[] { MediaStore.Audio.Albums.ALBUM_ART };
			Cursor cursor = getActivity().getContentResolver().query(
					Uri.parse("content://media/external/audio/albums/" + Long.toString(albumId)), albumProjection, null, null, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
				cursor.moveToNext();
				result = cursor.getString(0);
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public PublisherSoundStretchFragment() {
		backgroundMusicVolume = 1f;
		projection = new String[] { MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
				MediaStore.Audio.Media.ALBUM_ID };
	}

	private void hideGuide(boolean clean) {
		// With clean set, once the guide has been inflated or is visible, storing 0 stops
		// onPlayPrepared (which shows the guide only while the stored value is 1) from showing it
		// again.
		if (clean && (isGuideInflated || volumeGuideStub.getVisibility() == View.VISIBLE)) {
			Preferences.getInstance(getActivity()).saveGuideBgmVolume(0);
		}
		volumeGuideStub.setVisibility(View.GONE);
		isGuideShowing = false;
	}

	SoundStretch getSoundStretch() {
		if (soundStretch == null) {
			soundStretch = new SoundStretch();
			soundStretch.init();
		}
		return soundStretch;
	}

	@Override
	protected void stopLoader() {
		if (getActivity() == null) {
			return;
		}
		Loader<MusicInfo> loader = getActivity().getSupportLoaderManager().getLoader(R.id.loader_filter_music);
		if (loader != null) {
			loader.stopLoading();
			getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
		}
	}

	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return null;
	}

	@Override
	protected boolean needProcessListener() {
		return true;
	}

	final void refreshFilterList() {
		// Shows the picked song in the filter list using its album art from the image cache (the
		// bitmap may be null), or clears the song entry when none is picked.
		if (musicInfo != null) {
			if (!TextUtils.isEmpty(musicInfo.getAlbumArt())) {
				Bitmap b = PaImageCache.getInstance(AppContext.getContext()).getBitmap(new String[] { musicInfo.getAlbumArt() });
				filterListLayout.setMusic(b, musicInfo.getDisplayName());
			} else {
				filterListLayout.setMusic(null, musicInfo.getDisplayName());
			}
		} else {
			filterListLayout.clearMusic();
		}
	}

	final void initFilterList() {
		// The listener is registered first so later taps reach onFilterChanged; "Original" and
		// names unknown to PaPaAudioFilter (index -1) leave the list's selection alone.
		filterListLayout.setOnFilterChangedListener(this);
		if (!StringUtils.equals(selectedFilterName, "Original")) {
			int selectIndex = PaPaAudioFilter.indexOf(selectedFilterName);
			if (selectIndex != -1 && filterListLayout != null) {
				filterListLayout.selectFilter(selectIndex, isInitializing);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Makes the player area a square as wide as the screen.
		ViewGroup.LayoutParams para = playerContainer.getLayoutParams();
		int screenWidth = PapaApplication.getScreenWidth();
		para.height = screenWidth;
		para.width = screenWidth;
		playerContainer.requestLayout();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Back stops shared playback and finishes without setting a result.
		case R.id.bt_back:
			AudioPlayControler.fromContext(AppContext.getContext()).getAudioPlayService().getAudioPlayer().stopCurrPlay();
			getActivity().finish();
			break;
		case R.id.iv_cover:
			// Background-music filters use the local AudioPlayer and other filters use the shared
			// service player; while the volume guide is showing, taps are ignored for
			// background-music filters.
			if (isAudioPlaying) {
				if (PaPaAudioFilter.hasBackgroundMusic(selectedFilterName)) {
					if (!isGuideShowing) {
						audioPlayer.pause();
					}
				} else {
					AudioPlayControler.fromContext(AppContext.getContext()).getAudioPlayService().getAudioPlayer().stop();
				}
			} else {
				if (PaPaAudioFilter.hasBackgroundMusic(selectedFilterName)) {
					if (!isGuideShowing) {
						// A paused local player resumes; a missing or stopped one is rebuilt from
						// the raw recording at the current volume.
						if (audioPlayer != null && !audioPlayer.isStopped()) {
							audioPlayer.resume();
						} else {
							audioPlayer = new AudioPlayer(rawAudioFilePath, backgroundMusicVolume);
							if (!TextUtils.isEmpty(rawAudioFilePath)) {
								File file = new File(rawAudioFilePath);
								if (file.exists()) {
									previewDataLength = file.length();
									// skip the 44-byte WAV header
									long pcmDataLength = previewDataLength > 44 ? previewDataLength - 44 : previewDataLength;
									onPlaySeek((int) pcmDataLength);
								}
							}
							audioPlayer.setListener(this);
							// "FilterAdd" mixes the user's clipped song; any other filter name is
							// passed to the player as is.
							if (StringUtils.equals(selectedFilterName, "FilterAdd")) {
								audioPlayer.setMusicPath(musicInfo.getPath());
							} else {
								audioPlayer.setFilterName(selectedFilterName);
							}
							audioPlayer.play();
						}
					}
				} else {
					AudioPlayControler.fromContext(AppContext.getContext()).getAudioPlayService().getAudioPlayer().processPlayRequest(previewFilePath);
				}
			}
			break;
		case R.id.iv_status:
			AudioPlayControler.fromContext(AppContext.getContext()).getAudioPlayService().getAudioPlayer().stopCurrPlay();
			// An unchanged selection other than "FilterAdd" only drops musicInfo and finishes
			// without setting a result, so the caller keeps its previous values.
			if (StringUtils.equalsIgnoreCase(selectedFilterName, originalFilterName)
					&& !StringUtils.equalsIgnoreCase(selectedFilterName, "FilterAdd")) {
				musicInfo = null;
			} else {
				if (StringUtils.equals("Quick", selectedFilterName)) {
					// For example, a raw length of 30000 gives 30000 × 0.6666667 = 20000.001,
					// truncated to 20000.
					previewAudioLength = (long) (rawAudioLength * 0.6666667f);
				} else {
					previewAudioLength = rawAudioLength;
				}
				String path = null;
				// "Original" hands back the path unchanged; any other filter renames the scratch
				// preview to the kept-preview name, deleting an older kept file first unless the
				// two paths are the same.
				if (StringUtils.equals("Original", selectedFilterName)) {
					path = previewFilePath;
				} else {
					path = previewFilePath.replace(filterTempPreviewSuffix, filterPreviewSuffix);
					try {
						File newFile = new File(path);
						if (newFile.exists() && !path.equals(previewFilePath)) {
							newFile.delete();
						}
						File oldFile = new File(previewFilePath);
						if (oldFile.exists()) {
							oldFile.renameTo(newFile);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// Result extras are read by the caller under these keys: filter name, preview
				// length, volume, preview path and the picked song (null when none was picked).
				Bundle bundle = new Bundle();
				bundle.putString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AUDIO_FILTER_NAME", selectedFilterName);

				bundle.putLong("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_PREVIEW_AUDIO_LENGTH", previewAudioLength);

				bundle.putFloat("PublisherSubmitFragment.INTENT_EXTRA_BGM_VOLUME", backgroundMusicVolume);

				bundle.putString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_PREVIEW_FILE_PATH", path);
				bundle.putSerializable("MusicClipFragment.INTENT_EXTRA_MUSIC_INFO", musicInfo);

				Intent it = new Intent();
				it.putExtras(bundle);
				getActivity().setResult(Activity.RESULT_OK, it);
				// A still-running preview task is cancelled so that it stops writing the scratch
				// file after the result is set.
				if (filterPreviewTask != null && filterPreviewTask.isRunning()) {
					filterPreviewTask.cancel(true);
				}
			}
			getActivity().finish();
			break;
		default:
			break;

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments, or no pending post for the id, the paths and lengths keep their
		// defaults, and audioLength stays 0 when there are no arguments at all.
		audioPlayControler = AudioPlayControler.fromContext(getActivity());

		isInitializing = true;

		if (getArguments() != null) {
			pendingPostId = getArguments().getString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_ID");
			pendingPost = PendingPostService.getPendingPost(pendingPostId);
			if (pendingPost != null) {
				imageFilePath = pendingPost.getImageFilePath();
				rawAudioFilePath = pendingPost.getRawAudioFilePath();
				rawAudioLength = pendingPost.getRawAudioLength();

				File file = new File(rawAudioFilePath);
				rawAudioFileLength = file.length();
				backgroundMusicVolume = pendingPost.getBackgroundMusicVolume();
			}
			musicInfo = (MusicInfo) getArguments().getSerializable("MusicClipFragment.INTENT_EXTRA_MUSIC_INFO");
			originalFilterName = getArguments().getString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AUDIO_FILTER_NAME");
			selectedFilterName = originalFilterName;
			previewFilePath = getArguments().getString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_PREVIEW_FILE_PATH");
			// -1 marks an absent length.
			audioLength = getArguments().getLong("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AUDIO_LENGTH", -1);
		}

		// An empty or missing filter name means the recording has no filter yet, so both the
		// original and the selected name become "Original".
		if (TextUtils.isEmpty(originalFilterName)) {
			originalFilterName = "Original";
			selectedFilterName = "Original";
		}
		musicLoaderCallbacks = new MusicLoaderCallbacks(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 101 is the song picker started by chooseMusicFile; other results are ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 101:
				if (data != null) {
					final MusicInfo music = new MusicInfo();
					Uri uri = data.getData();
					Cursor cursor = null;
					if (uri != null) {
						try {
							cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// With no cursor, only the URI path is known, so the loader looks the song
						// up by path while the loading dialog is shown; pressing back cancels any
						// running decode, including its native MP3-to-PCM step.
						if (cursor == null) {
							music.setPath(uri.getPath());
							musicLoaderCallbacks.setMusicInfo(music);
							LoadingDialog.showLoadingWithBackListener(getActivity(), R.string.audiorecorder_loading, new LoadingDialog.LoadingBackListener() {
								public void onClick() {
									if (mpegDecodeTask != null && !mpegDecodeTask.isCancelled()) {
										mpegDecodeTask.cancel(true);
										mpegDecodeTask.decoder.cancelMP3ToPcmByMad();
										mpegDecodeTask = null;
									}
								}
							});
							try {
								getLoaderManager().restartLoader(R.id.loader_filter_music, null, musicLoaderCallbacks);
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {

							// Reads the first row using the projection's column indexes.
							if (!cursor.isClosed() && !cursor.isAfterLast() && cursor.moveToNext()) {
								music.setDisplayName(cursor.getString(0));
								music.setDuration(cursor.getLong(1));
								music.setArtist(cursor.getString(3));
								music.setPath(cursor.getString(5));
								music.setAlbumArt(getAlbumArt(cursor.getLong(7)));
							}
							cursor.close();

							// When the picked row has no title but its path exists, the song is
							// searched for again in the external media table by its file path.
							if (music.getDisplayName() == null && music.getPath() != null && new File(music.getPath()).exists()) {

								try {
									cursor = getActivity()
											.getContentResolver()
											.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
													"(" + MediaStore.Audio.Media.DATA + "=?)", new String[] { uri.getPath() }, null);
								} catch (Exception e) {
									e.printStackTrace();
								}

								if (cursor != null && !cursor.isClosed() && !cursor.isAfterLast() && cursor.moveToNext()) {
									music.setDisplayName(cursor.getString(0));
									music.setDuration(cursor.getLong(1));
									music.setArtist(cursor.getString(3));
									music.setPath(cursor.getString(5));
									music.setAlbumArt(getAlbumArt(cursor.getLong(7)));
								}
								cursor.close();
							}

							// chooseMusic runs even when no metadata was found; it then checks the
							// file and its duration itself.
							chooseMusic(music);
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Takes the chosen music on: a missing file or one longer than 15 minutes is refused,
	 * otherwise it is decoded and clipped (MusicClipFragment, request 102).
	 */
	final void chooseMusic(final MusicInfo music) {
		if (!FileUtils.isFileExists(music.getPath())) {
			Toaster.show(getActivity(), R.string.publisher_music_filter_choose_music_tip);
		} else {
			if (music.getDuration() > 900000L) {
				Toaster.show(getActivity(), R.string.publisher_music_filter_choose_music_tip);
			} else {

				// Back on the loading dialog cancels the task and its native decoder, then drops
				// the reference.
				LoadingDialog.showLoadingWithBackListener(getActivity(), R.string.audiorecorder_loading, new LoadingDialog.LoadingBackListener() {
					public void onClick() {
						if (mpegDecodeTask != null && !mpegDecodeTask.isCancelled()) {
							mpegDecodeTask.cancel(true);
							mpegDecodeTask.decoder.cancelMP3ToPcmByMad();
							mpegDecodeTask = null;
						}
					}
				});

				mpegDecodeTask = new MpegDecodeTask() {
					// Runs on the main thread; the clip screen opens only while this fragment is
					// resumed and the decode produced a path, and it limits the clip to the
					// recording's length.
					protected void onPostExecute(Object result) {
						String mp3Path = (String) result;
						LoadingDialog.dismissLoading();
						if (isResumed()) {
							if (!TextUtils.isEmpty(mp3Path)) {
								music.setPath(mp3Path);
								Bundle bundle = new Bundle();
								bundle.putSerializable("MusicClipFragment.INTENT_EXTRA_MUSIC_INFO", music);
								bundle.putLong("MusicClipFragment.INTENT_EXTRA_MUSIC_MAX_DURATION", rawAudioLength);

								bundle.putString("MusicClipFragment.INTENT_EXTRA_CLIPED_MUSIC_PATH",
										FileUtils.getFilePath(getActivity(), pendingPostId + clipedMusicSuffix, ".wav"));

								FragmentUtils.startFragmentForResult(getActivity(), new MusicClipFragment(), bundle, 102);
							}
							mpegDecodeTask = null;
						}
					};
				};
				// The task's parameters are the source file and the WAV output path named after
				// the pending post.
				mpegDecodeTask.start(new String[] { music.getPath(),
						FileUtils.getFilePath(getActivity(), pendingPostId + uploadMusicSuffix, ".wav") });
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_publisher_sound_stretch, container, false);
		playerContainer = ((ViewGroup) root.findViewById(R.id.playerContainer));
		filterListLayout = ((AudioFilterListLayout) root.findViewById(R.id.filterListLayout));
		seekBar = ((SeekBar) root.findViewById(R.id.seekBar));
		volumeGuideStub = ((ViewStub) root.findViewById(R.id.vs_music_volume));

		albumImage = ((ImageView) root.findViewById(R.id.iv_album));
		timeText = ((TextView) root.findViewById(R.id.tv_browse_time));
		// The label shows the recording length plus 400 before converting to seconds, the same
		// offset used whenever the filter changes.
		timeText.setText(Utils.getAudioTimeStr(Utils.toSeconds(audioLength + 400), true));

		volumeText = ((TextView) root.findViewById(R.id.tv_volume));
		coverImage = ((ImageView) root.findViewById(R.id.iv_cover));
		coverImage.setOnClickListener(this);
		coverImage.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent ev) {
				// Touch down records the start position; a move applies volume only for
				// background-music filters with a local player; any other action ends an
				// adjustment.
				switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					prevY = ev.getY();
					lastY = ev.getY();
					break;
				case MotionEvent.ACTION_MOVE:
					moveY = ev.getY();
					currentY = ev.getY();
					if (PaPaAudioFilter.hasBackgroundMusic(selectedFilterName) && audioPlayer != null) {
						float MAX_SCROLL_DISTANT = ViewUtils.dpToPx(AppContext.getContext(), 10);
						// A step needs more than 10 dp of travel since the last applied step, so
						// small jitters during a tap are not treated as drags.
						if (Math.abs(prevY - moveY) > MAX_SCROLL_DISTANT || Math.abs(lastY - currentY) > MAX_SCROLL_DISTANT) {
							hideGuide(true);
							float diff = lastY - currentY;

							// dragging vertically changes the background music volume
							backgroundMusicVolume = backgroundMusicVolume + (diff * 2 / PapaApplication.getScreenWidth());

							if (backgroundMusicVolume < 0) {
								backgroundMusicVolume = 0;
							} else if (backgroundMusicVolume > 1) {
								backgroundMusicVolume = 1;
							}
							if (audioPlayer != null) {
								audioPlayer.setBackgroundMusicVolume(backgroundMusicVolume);
							}
							if (timeText.getVisibility() == View.VISIBLE) {
								timeText.setVisibility(View.GONE);
							}

							volumeText.setText((int) (backgroundMusicVolume * 100) + "%");
							volumeText.setVisibility(View.VISIBLE);
							prevY = currentY;
							lastY = moveY;
							isAdjustingVolume = true;
							// Returning true consumes the move, and returning true on the final
							// event below keeps the drag from reaching the click listener and
							// toggling playback.
							return true;
						}
					}
					break;
				default:
					if (isAdjustingVolume) {
						if (timeText.getVisibility() != View.VISIBLE && !isAudioPlaying) {
							timeText.setVisibility(View.VISIBLE);
						}
						volumeText.setVisibility(View.GONE);
						isAdjustingVolume = false;
						return true;
					}
					break;
				}
				return false;
			}
		});
		doneButton = ((ImageView) root.findViewById(R.id.iv_status));
		doneButton.setOnClickListener(this);
		backButton = ((ImageView) root.findViewById(R.id.bt_back));
		backButton.setOnClickListener(this);
		// The cover comes from the image cache; on a miss it is loaded asynchronously into the
		// same view.
		Bitmap bitmap = PaImageCache.getInstance(AppContext.getContext()).getBitmap(new String[] { imageFilePath });
		coverImage.setImageBitmap(bitmap);
		if (bitmap == null) {
			ShowLocalImageTask.load(imageFilePath, coverImage, false, null);
		}
		// Both calls need filterListLayout, so they run after the views are bound; isInitializing
		// is cleared only after the first selection.
		refreshFilterList();
		initFilterList();
		isInitializing = false;

		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the pending post id is saved; everything else is rebuilt from arguments in
		// onCreate.
		outState.putString("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_ID", pendingPostId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A local player that is still running is released when the fragment is destroyed.
		if (audioPlayer != null && !audioPlayer.isStopped()) {
			audioPlayer.release();
		}
	}

	@Override
	public void onPause() {
		// The stretcher is freed and any playback stopped or paused when the screen leaves the
		// foreground, so nothing plays in the background.
		if (soundStretch != null) {
			soundStretch.delete();
			soundStretch = null;
		}
		hideKeyboard();
		if (audioPlayControler.isPlaying()) {
			audioPlayControler.getAudioPlayService().getAudioPlayer().stop();
		}
		if (audioPlayer != null && !audioPlayer.isStopped()) {
			audioPlayer.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Request 102 is the clip screen opened by chooseMusic.
	 */
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 102:
			// A clipped song selects "FilterAdd"; the player reset and the list refresh are posted
			// to the handler rather than run inline.
			if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
				selectedFilterName = "FilterAdd";
				musicInfo = (MusicInfo) data.getExtras().getSerializable("MusicClipFragment.INTENT_EXTRA_MUSIC_INFO");
				handler.post(new Runnable() {
					public void run() {
						AudioPlayControler.fromContext(AppContext.getContext()).getAudioPlayService().getAudioPlayer().reset();
						refreshFilterList();
						initFilterList();
					}
				});
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onStartPlay(AudioInfo audio, int progress) {
		isAudioPlaying = true;
		albumImage.setVisibility(View.GONE);
		timeText.setVisibility(View.GONE);
		onAcquireWakeLock();
		super.onStartPlay(audio, progress);
	}

	@Override
	public void onGetMaxlength(int progress) {
		super.onGetMaxlength(progress);
		seekBar.setMax(progress);
		maxProgress = progress;
	}

	@Override
	public void onPausePlay(AudioInfo audio, int progress) {
		isAudioPlaying = false;
		albumImage.setVisibility(View.VISIBLE);
		timeText.setVisibility(View.VISIBLE);
		onReleaseWakeLock();
		super.onPausePlay(audio, progress);
	}

	@Override
	public void onProgress(AudioInfo audio, int progress) {
		// The max is reapplied on every update so the bar keeps the range from the last
		// onGetMaxlength.
		seekBar.setMax(maxProgress);
		seekBar.setProgress(progress);
		super.onProgress(audio, progress);
	}

	@Override
	public void onStopPlay(AudioInfo audio, boolean newAudio) {
		// The time label stays hidden while the volume percentage is showing; hideGuide(false)
		// hides the guide without storing that it was seen.
		isAudioPlaying = false;
		seekBar.setProgress(0);
		albumImage.setVisibility(View.VISIBLE);
		timeText.setVisibility(volumeText.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		hideGuide(false);
		onReleaseWakeLock();
		super.onStopPlay(audio, newAudio);
	}

	@Override
	public void onFilterChanged(String filterName) {
		if (audioPlayControler.isPlaying()) {
			audioPlayControler.getAudioPlayService().getAudioPlayer().stopCurrPlay();
		} else {
			if (audioPlayer != null && !audioPlayer.isStopped()) {
				audioPlayer.stop();
			}
		}
		boolean isFilterAdded = false;
		// "UploadMusic" is a request to pick a song, not a filter, so the current selection is
		// kept; it only notes whether a song was already mixed in.
		if (!StringUtils.equalsIgnoreCase(filterName, "UploadMusic")) {
			selectedFilterName = filterName;
		} else {
			isFilterAdded = StringUtils.equalsIgnoreCase("FilterAdd", selectedFilterName) ? true : false;
		}

		if (StringUtils.equals("UploadMusic", filterName)) {
			// Replacing an already mixed song asks for confirmation before opening the picker.
			if (isFilterAdded) {
				new PapaDialogBuilder(getActivity()).setTitle(R.string.alert_confirm_remove_filters_title)
						.setMessage(R.string.alert_confirm_remove_filters_msg)
						.setPositiveButton(R.string.alert_confirm_remove_filters_ok_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								chooseMusicFile();
							}
						}).setNegativeButton(R.string.common_cancel, null).create().show();
			} else {
				chooseMusicFile();
			}
		} else {
			if (StringUtils.equals("Quick", filterName)) {
				previewAudioLength = (long) (rawAudioLength * 0.6666667f);
				// For example, a 300,000-byte raw file gives a 200,000-byte play limit for
				// "Quick".
				previewDataLength = (long) (rawAudioFileLength * 0.6666667f);
				timeText.setText(Utils.getAudioTimeStr(Utils.toSeconds(previewAudioLength + 400), true));
			} else {
				previewAudioLength = rawAudioLength;
				previewDataLength = rawAudioFileLength;
				timeText.setText(Utils.getAudioTimeStr(Utils.toSeconds(rawAudioLength + 400), true));
			}
			if (StringUtils.equals("Original", filterName)) {
				// "Original" plays the raw recording directly, after a 200 ms delay, with no
				// preview task.
				previewFilePath = rawAudioFilePath;
				handler.postDelayed(new Runnable() {
					public void run() {
						audioPlayControler.getAudioPlayService().getAudioPlayer().processPlayRequest(previewFilePath, 0, previewDataLength);
					}
				}, 200);
			} else {
				if (filterPreviewTask != null && filterPreviewTask.isRunning()) {
					filterPreviewTask.cancel(true);
				}
				// The scratch preview is truncated by deleting and recreating it before the task
				// writes into it.
				File file = FileUtils.getFile(AppContext.getContext(), pendingPostId + filterTempPreviewSuffix, ".wav");
				previewFilePath = file.getPath();
				if (!file.exists()) {
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					try {
						file.delete();
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Background-music filters only set the seek-bar maximum here; playback starts
				// when the cover is tapped, through the local AudioPlayer.
				if (PaPaAudioFilter.hasBackgroundMusic(selectedFilterName)) {
					// skip the 44-byte WAV header
					long pcmDataLength = previewDataLength > 44 ? previewDataLength - 44 : previewDataLength;
					onPlaySeek((int) pcmDataLength);
					filterPreviewTask = new FilterPreviewTask(this, true);

					filterPreviewTask.start(new String[] { rawAudioFilePath, previewFilePath, filterName,
							musicInfo != null ? musicInfo.getPath() : null });

				} else {
					String filterClass = null;
					hideGuide(false);
					// Plain filters start the task, then post a play request for the scratch file
					// 200 ms later, limited to previewDataLength bytes.
					filterPreviewTask = new FilterPreviewTask(this, false);
					filterPreviewTask.start(new String[] { rawAudioFilePath, previewFilePath, filterName,
							musicInfo != null ? musicInfo.getPath() : filterClass });
					handler.postDelayed(new Runnable() {
						public void run() {
							audioPlayControler.getAudioPlayService().getAudioPlayer().processPlayRequest(previewFilePath, 0, previewDataLength);
						}
					}, 200);

				}
			}
		}
	}

	@Override
	public void onPlayPrepared() {
		// Player callbacks are posted to the handler before they touch views; onStartPlay runs
		// even when the guide pauses the player.
		handler.post(new Runnable() {
			public void run() {
				// show the volume guide once and hold playback while it is visible
				if (Preferences.getInstance(getActivity()).getGuideBgmVolume() == 1) {
					hideGuide(false);
					if (isGuideInflated) {
						volumeGuideStub.setVisibility(View.VISIBLE);
					} else {
						volumeGuideStub.inflate();
						volumeGuideStub.setVisibility(View.VISIBLE);
						isGuideInflated = true;
					}
					isGuideShowing = true;
					audioPlayer.pause();
				}
				onStartPlay(null, 0);
			}
		});
	}

	@Override
	public void onPlayPaused() {
		// Each of these player callbacks forwards to the matching UI method on the handler.
		handler.post(new Runnable() {
			public void run() {
				onPausePlay(null, 0);
			}
		});
	}

	@Override
	public void onPlayStopped() {
		handler.post(new Runnable() {
			public void run() {
				onStopPlay(null, false);
			}
		});
	}

	@Override
	public void onPlaySeek(int maxDuration) {
		final int max = maxDuration;
		handler.post(new Runnable() {
			public void run() {
				onGetMaxlength(max);
			}
		});
	}

	@Override
	public void onPlayError(int progress) {
		final int current = progress;
		handler.post(new Runnable() {
			public void run() {
				onProgress(null, current);
			}
		});
	}

	final void chooseMusicFile() {
		// Opens a document picker for audio/mp3 under request 101; when no app can handle it, a
		// tip is shown.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/mp3");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		try {
			startActivityForResult(intent, 101);
		} catch (Exception e2) {
			e2.printStackTrace();
			Toaster.show(getActivity(), R.string.image_picker_open_document_tree_tip);
		}
	}

	/**
	 * Writes the preview of the chosen voice filter in the background: params are the raw
	 * recording, the preview file, the filter name and the background music (or null). With
	 * background music (mixed) the voice is laid over the music; otherwise the filter alone is
	 * applied.
	 */
	private static final class FilterPreviewTask extends BaseAsyncTask<String, Void, Long> {
		private final PublisherSoundStretchFragment fragment;
		private final boolean mixed;

		FilterPreviewTask(PublisherSoundStretchFragment fragment, boolean mixed) {
			this.fragment = fragment;
			this.mixed = mixed;
		}

		/**
		 * Only the RUNNING status counts, so a task that is still pending or has finished is not
		 * cancelled by callers.
		 */
		final boolean isRunning() {
			return getStatus() == AsyncTask.Status.RUNNING;
		}

		@Override
		protected Long doInBackground(String... params) {
			// params[2] is the filter name; a mixed task with no song path falls back to filtering
			// the voice alone.
			PaPaAudioFilter filter = new PaPaAudioFilter(params[2]);
			if (mixed && !TextUtils.isEmpty(params[3])) {
				return filter.filter(params[3], params[0], params[1]);
			}
			return filter.filter(params[0], params[1]);
		}
	}

	/**
	 * Looks the chosen music up in the media store by its path (title, length, artist, album
	 * art) and then takes it on like a picked row.
	 */
	private static final class MusicLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {
		private final PublisherSoundStretchFragment fragment;
		/**
		 * The song waiting to be looked up; it is set before restartLoader because onCreateLoader
		 * queries by its path.
		 */
		private MusicInfo musicInfo;

		MusicLoaderCallbacks(PublisherSoundStretchFragment fragment) {
			this.fragment = fragment;
		}

		final void setMusicInfo(MusicInfo musicInfo) {
			this.musicInfo = musicInfo;
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			return new CursorLoader(fragment.getActivity(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					fragment.projection, MediaStore.Audio.Media.DATA + "=?", new String[] { musicInfo.getPath() }, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// Deliveries after detaching or after the song was consumed are ignored.
			if (fragment.getActivity() == null || musicInfo == null) {
				return;
			}
			// The loader is destroyed so its result is not delivered again; clearing musicInfo
			// below also makes any repeat delivery return early.
			fragment.getLoaderManager().destroyLoader(loader.getId());
			LoadingDialog.dismissLoading();
			// With no matching row, the song keeps only its path and chooseMusic still decides
			// whether to accept it.
			if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
				musicInfo.setDisplayName(cursor.getString(0));
				musicInfo.setDuration(cursor.getLong(1));
				musicInfo.setArtist(cursor.getString(3));
				musicInfo.setPath(cursor.getString(5));
				musicInfo.setAlbumArt(fragment.getAlbumArt(cursor.getLong(7)));
			}
			MusicInfo music = musicInfo;
			musicInfo = null;
			fragment.chooseMusic(music);
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}
	}
}
