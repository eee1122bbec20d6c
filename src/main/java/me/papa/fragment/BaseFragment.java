/*
 * Base class for the app's screens. It ties each fragment to shared singleton controllers (media,
 * playlist, preview, download, database) and hands out click listeners that open feed details,
 * albums, channels and profiles, share posts and toggle likes. Playback starts in playAudio. On a
 * non-Wi-Fi network a long streamed audio is first checked against the offline database by
 * OfflineAudioTask, and startPlayback then builds or reuses the playlist according to the FROM
 * type in the screen's arguments. Player and playlist callbacks are posted to handler before
 * refreshView runs, and subclasses override refreshView to redraw. onCreate must create handler
 * before any listener or callback uses it; onResume registers listeners and may bind the audio
 * service, and onPause undoes both.
 */
package me.papa.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.BaseFragmentActivity;
import me.papa.activity.LoginRegisterActivity;
import me.papa.album.fragment.AlbumDetailFragment;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.ApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.PostFavorRequest;
import me.papa.channel.fragment.ChannelDetailFragment;
import me.papa.audio.task.DownloadController;
import me.papa.controller.MediaController;
import me.papa.controller.PlayListController;
import me.papa.controller.PreviewController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.enums.FromType;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.enumeration.FeedType;
import me.papa.http.ResponseMessage;
import me.papa.listener.AlbumInfoLinkListener;
import me.papa.listener.AlbumLinkClickListener;
import me.papa.listener.AudioPlayClickListener;
import me.papa.listener.BindSeekBarListener;
import me.papa.listener.ChannelLinkClickListener;
import me.papa.listener.FavorLinkClickListener;
import me.papa.listener.FeedLinkClickListener;
import me.papa.listener.FeedShareClickListener;
import me.papa.listener.GiftLinkClickListener;
import me.papa.listener.ListenerDelegate;
import me.papa.listener.MediaProcessListener;
import me.papa.listener.UserLinkClickListener;
import me.papa.model.AlbumInfo;
import me.papa.model.AudioInfo;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.FavorInfo;
import me.papa.model.FeedInfo;
import me.papa.model.Meta;
import me.papa.model.PostInfo;
import me.papa.model.TagInfo;
import me.papa.model.UserInfo;
import me.papa.profile.fragment.ProfileFragment;
import me.papa.service.AudioPlayControler;
import me.papa.service.AudioPlayService;
import me.papa.service.AudioService;
import me.papa.service.AuthHelper;
import me.papa.service.SensorController;
import me.papa.store.AlbumStore;
import me.papa.store.FeedStore;
import me.papa.task.BaseAsyncTask;
import me.papa.task.XiamiSongTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.EmptyDialog;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.NetworkUtil;
import me.papa.utils.PublisherHelper;
import me.papa.utils.RelationRequestHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.dialog.ShareDialogBuilder;

/**
 * The fragment implements the player, playlist, wake-lock and screen-state callbacks itself, so
 * the controllers call the screen directly; most of those methods are empty hooks here.
 */
public abstract class BaseFragment extends Fragment implements
		View.OnClickListener, ActionBarConfigurer.ActionBarConfigurerFactory,
		PlayListController.PlayListCallBack, ListenerDelegate,
		MediaProcessListener, AudioService.WakeLockListener,
		SensorController.ScreenStateListener {

	/**
	 * Bundle key for a list position passed between screens. onCreate reads it into argumentIndex,
	 * and the album listeners put it into the bundles they send.
	 */
	public final static String ARGUMENT_EXTRA_INDEX = "me.papa.fragment.ARGUMENT_EXTRA_INDEX";
	/**
	 * Bundle key for the simple class name of the screen that opened this one; onCreate reads it
	 * into previousFragmentName.
	 */
	public final static String ARGUMENT_EXTRA_PREVIOUS = "me.papa.fragment.ARGUMENT_EXTRA_PREVIOUS";
	/**
	 * True from onCreate until the first onPause.
	 */
	private boolean firstCreated;
	protected Handler handler;
	/**
	 * Other names of handler, under which some screens post to it; onCreate sets them.
	 */
	protected Handler postHandler;
	protected Handler uiHandler;
	/**
	 * Set to true when a like tap or an album-add tap opens the login screen instead of acting.
	 */
	protected boolean loginPending;
	/**
	 * getClass() already gives the concrete subclass during field initialisation, so this holds
	 * the subclass's simple name; a screen may set its own in onCreate.
	 */
	protected String pageName = getSimpleName();
	protected PublisherHelper publisherHelper;
	protected String refer;
	protected RelationRequestHelper relationRequestHelper = new RelationRequestHelper();
	protected String previousFragmentName;
	/**
	 * Set once a page-view start has been logged, so the end event in onStop or setUserVisibleHint
	 * only follows a logged start.
	 */
	private boolean analyticsStarted;
	/**
	 * Id of the loader that stopLoader stops and destroys; the default MAX_VALUE stays unless a
	 * screen assigns its own id.
	 */
	protected int loaderId = Integer.MAX_VALUE;
	/**
	 * Cache for getSimpleName, filled on first call.
	 */
	protected String simpleName;

	protected PlayListController playListController;
	protected PreviewController previewController;
	protected DownloadController downloadController;
	protected XiamiSongTask xiamiSongTask;
	protected MySqlLiteDataBase database;

	public MediaController mediaController;
	/**
	 * The old-style player controller. Only the screens that play through it set it, in onCreate or
	 * onAttach, from AudioPlayControler.fromContext.
	 */
	protected AudioPlayControler audioPlayControler;

	/**
	 * -1 means no index was passed; the album-info listener forwards the value only when it is 0
	 * or more.
	 */
	protected int argumentIndex = -1;

	/**
	 * Non-null only while onResume's service binding is live; onPause unbinds and clears it.
	 */
	private ServiceConnection audioServiceConnection;

	/**
	 * The controllers and database are fetched as singletons at construction, so every screen
	 * shares the same instances.
	 */
	public BaseFragment() {
		super();
		this.mediaController = MediaController.getInstance();
		previewController = PreviewController.getInstance();
		playListController = PlayListController.getInstance();
		downloadController = DownloadController.getInstance();
		database = MySqlLiteDataBase.getInstance();
	}

	private void confirmStreamAudio(final PostInfo postInfo,
			final AudioInfo audioInfo) {
		// Asks before streaming. Cancel only dismisses the dialog; OK hands the same post and
		// audio to startPlayback.
		new PapaDialogBuilder(getActivity())
				.setMessage(R.string.stream_audio_message)
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						} )
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								startPlayback(postInfo, audioInfo);

							}
						} ).create().show();
	}

	/**
	 * 开始播放逻辑
	 */
	private void startPlayback(PostInfo postInfo, AudioInfo audioInfo) {
		// Playlist playback is paused and its completion flag cleared before a list for the new
		// audio is chosen.
		playListController.pausePlayList(false);
		playListController.setPlayCompletion(false);
		// -1 remains only when the fragment has no arguments. That case reaches the final else,
		// which fills the playlist from the preview list.
		int type = -1;
		if (getArguments() != null) {
			type = getArguments().getInt("me.papa.fragment.ARGUMENT_EXTRA_FROM",
					FromType.FROM_NONE.getValue());
		}
		// The current pid is taken from the preview controller before any branch, so every path
		// below sees it.
		mediaController.setCurrentPid(previewController.getPid());
		if (type >= 0) {
			// Timeline and offline sources: previewId comes from the arguments, or from the
			// preview controller when empty; the index defaults to 0.
			if (type == FromType.FROM_TIMELINE.getValue()
					|| type == FromType.FROM_OFFLINE.getValue()) {
				String previewId = getArguments().getString(
						"me.papa.fragment.ARGUMENT_EXTRA_PID");
				if (TextUtils.isEmpty(previewId)) {
					previewId = previewController.getPid();
				}
				int index = getArguments().getInt(
						"me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX", 0);
				if (!TextUtils.isEmpty(previewId)) {
					boolean isFirst = getArguments().getBoolean(
							"me.papa.fragment.ARGUMENT_EXTRA_PLAYLIST_IS_FIRST");
					// The playlist is rebuilt when the audio state is STOPPED or on the first play from
					// this page. The first-play flag is cleared in the arguments, so later plays
					// on the same page reuse the current list and only swap in this audio.
					if (audioInfo.getState() == AudioInfo.STOPPED
							|| isFirst) {
						getArguments().putBoolean(
								"me.papa.fragment.ARGUMENT_EXTRA_PLAYLIST_IS_FIRST",
								false);
						playListController.reset();
						playListController.addPreviewList(previewId, type,
								index, postInfo);
						// When addPlayList reports failure, the list is reset and control falls
						// through to the shared tail at the end, which plays the audio on its own.
						if (playListController.addPlayList(previewId, type,
								index)) {
							playListController.checkCurrentPositionAndReplace(
									audioInfo);
							// playPlayList gets false when the tapped audio is already the current
							// one and true otherwise; the same rule is used in each branch.
							if (mediaController.isSameAsCurrentAudio(audioInfo)) {
								mediaController.playPlayList(false);
							} else {
								mediaController.playPlayList(true);
							}
							return;
						} else {
							playListController.reset();
						}
					} else {
						playListController.checkCurrentPositionAndReplace(
								audioInfo);
						mediaController.playPlayList(false);
						return;
					}
				} else {
					// Without any preview id there is no list to build, so the playlist is emptied
					// and the shared tail plays the audio.
					playListController.reset();
				}
			} else if (type == FromType.FROM_LIKE.getValue()) {
				String previewId = getArguments().getString(
						"me.papa.fragment.ARGUMENT_EXTRA_PID");
				if (TextUtils.isEmpty(previewId)) {
					previewId = previewController.getPid();
				}
				final int listIndex = getArguments().getInt(
						"me.papa.fragment.ARGUMENT_EXTRA_LIST_INDEX");
				if (!TextUtils.isEmpty(previewId)) {
					if (audioInfo.getState() == AudioInfo.STOPPED) {
						playListController.reset();
						playListController.addPreviewList(previewId, type,
								listIndex, postInfo);
						if (playListController.addPlayList(previewId, type,
								listIndex)) {
							playListController.checkCurrentPositionAndReplace(
									audioInfo);
							if (mediaController.isSameAsCurrentAudio(audioInfo)) {
								mediaController.playPlayList(false);
							} else {
								mediaController.playPlayList(true);
							}
							return;
						}
					} else {
						playListController.checkCurrentPositionAndReplace(
								audioInfo);
						mediaController.playPlayList(false);
						return;
					}
				}
				// Reached when no preview id exists or addPlayList fails.
				playListController.reset();
			} else if (type == FromType.FROM_PLAYLIST.getValue()
					|| type == FromType.FROM_NAV_PLAYER.getValue()) {
				int index = getArguments().getInt(
						"me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX");
				PostInfo post = playListController.getPlayPost(index, postInfo
						.getAudio().getId());
				// The audio is not in the current list. The list is replaced by this single post,
				// and the tap toggles pause or play directly, skipping the playlist player.
				if (post == null) {
					playListController.clear();
					playListController.add(postInfo);
					if (audioInfo.isPlaying()) {
						mediaController.pause(audioInfo);
					} else {
						mediaController.play(audioInfo);
					}
					return;
				} else {
					// The tapped AudioInfo takes the list entry's state and replaces the entry's
					// audio, so the list and the view share one object before playback resumes at
					// index.
					audioInfo.setState(post.getAudio().getState());
					post.setAudio(audioInfo);
				}
				playListController.setStartPlayPosition(index);
				mediaController.playPlayList(false);
				return;
			}
		} else {
			// No source type: the playlist is filled from the preview list. If it is still empty,
			// only this post is added; otherwise playback moves to the post's list index.
			playListController.fillWithPreviewList();
			if (playListController.isEmpty()) {
				playListController.add(postInfo);
			} else {
				playListController.setIndex(postInfo.getListIndex());
			}
		}

		// Shared tail for the paths that did not return above.
		if (mediaController.isSameAsCurrentAudio(audioInfo)) {
			mediaController.playPlayList(false);
		} else {
			mediaController.playPlayList(true);
		}
	}

	protected void stopLoader() {
		// Needs an attached activity. It does nothing when no loader with loaderId exists.
		if (getActivity() != null) {
			Loader<Object> loader = getActivity().getSupportLoaderManager()
					.getLoader(loaderId);
			if (loader != null) {
				loader.stopLoading();
				getActivity().getSupportLoaderManager().destroyLoader(
						loader.getId());
			}
		}
	}

	/**
	 * Mirrors registerAudioListener, removing only what that method added. Audio whose isPostAudio
	 * is false is also stopped, so it does not keep playing after the screen pauses.
	 */
	protected void unregisterListeners() {
		if (needProcessListener()) {
			mediaController.unregisterProcessListener(this);
		}
		if (needPlaylistCallback()) {
			PlayListController.getInstance().unregisterPlaylistCallback(this);
		}
		if (mediaController.getActiveAudio() != null
				&& !mediaController.getActiveAudio().isPostAudio()) {
			mediaController.stop();
		}

	}

	/**
	 * Returns true at most once per 500 ms. The first call queues message 1000 with that delay,
	 * and calls made while it is still pending return false. The link listeners below queue the
	 * same code for 1000 ms, so the two throttles block each other. Requires handler, which
	 * onCreate creates.
	 */
	protected boolean checkClickThrottle() {
		if (handler.hasMessages(1000)) {
			return false;
		} else {
			handler.sendEmptyMessageDelayed(1000, 500);
			return true;
		}
	}

	/**
	 * Empty hook for subclasses.
	 */
	protected void onPreInit() {
	}

	/**
	 * The action bar's back button: the activity goes back, unless the screen asks first.
	 */
	public void onActionbarBackPressed() {
		if (getActivity() != null) {
			getActivity().onBackPressed();
		}
	}

	/**
	 * Cancels the screen's unfinished song lookup when it goes away.
	 */
	protected void cancelTasks() {
		if (xiamiSongTask != null) {
			xiamiSongTask.cancel(true);
		}
	}

	/**
	 * Called when a text field of the screen gains focus; screens that react to it override it.
	 */
	protected void onInputFocused() {
	}

	/**
	 * Factory that subclasses may override. onCreate passes the saved state so the helper can
	 * restore itself; getImagePicker passes null.
	 */
	protected PublisherHelper createPublisherHelper(Bundle savedInstanceState) {
		return new PublisherHelper(savedInstanceState);
	}

	/**
	 * Takes or picks a photo for the screen; made on first use where the screen has no publisher.
	 */
	public PublisherHelper getImagePicker() {
		if (publisherHelper == null) {
			publisherHelper = createPublisherHelper(null);
		}
		return publisherHelper;
	}

	/**
	 * The default ignores its arguments and only clears the playlist tag. The audio click listener
	 * calls it before playback starts.
	 */
	protected void resetTagOnPlay(int index, boolean isPlaying,
			AudioInfo audioInfo) {
		playListController.setTag(null);
	}

	/**
	 * Adds what the screen knows about where the feed comes from to the detail's arguments.
	 */
	protected void prepareFeedBundle(FeedInfo feedInfo, Bundle data) {
	}

	protected void openFeedDetail(FeedInfo feedInfo, Bundle data) {
		// prepareFeedBundle runs first, so a subclass can add keys before FeedDetailFragment opens
		// in the post activity.
		prepareFeedBundle(feedInfo, data);
		FragmentUtils.navigateToPostActivity(getActivity(),
				new FeedDetailFragment(), data);
	}

	/**
	 * Flips the like state locally. The favor requests call it when the request starts and again
	 * on failure, so a failed request reverts the change. Example: a liked post with 5 likes
	 * becomes unliked with 4 and loses the current user's favor entry; an unliked post with 5
	 * likes becomes liked with 6 and gains an entry at the front.
	 */
	protected void toggleFavor(FeedInfo log, FeedInfo logInList) {
		int favorCount = 0;
		PostInfo postInfo = log.getPost();
		boolean isLiked = postInfo.isFavored();
		int count = postInfo.getLikesCount();
		UserInfo user = AuthHelper.getInstance().getCurrentUser();
		if (isLiked) {
			postInfo.setFavored(false);
			// A count already at 0 stays at 0 instead of going negative.
			if (count > 0) {
				count--;
				favorCount = count;
			} else {
				favorCount = count;
				count = 0;
			}
			postInfo.setLikesCount(count);
			if (!CollectionUtils.isEmpty(postInfo.getFavors())) {
				// Only the first entry whose user id matches the current user's, ignoring case, is
				// removed.
				for (int i = 0; i < postInfo.getFavors().size(); i++) {
					FavorInfo favorInfo = postInfo.getFavors().get(i);
					if (StringUtils.equalsIgnoreCase(user.getId(), favorInfo
							.getUser().getId())) {
						postInfo.getFavors().remove(i);
						break;
					}
				}
			}
			// The list copy mirrors the new state and is given the same favors list object.
			if (logInList != null && logInList.getPost() != null) {
				logInList.getPost().setFavored(false);
				logInList.getPost().setLikesCount(favorCount);
				logInList.getPost().setFavors(postInfo.getFavors());
			}
		} else {
			postInfo.setFavored(true);
			count++;
			postInfo.setLikesCount(count);
			// The new entry goes in at index 0, so the current user is listed first among the
			// likers.
			if (!CollectionUtils.isEmpty(postInfo.getFavors())) {
				FavorInfo favorInfo = new FavorInfo();
				favorInfo.setUser(user);
				postInfo.getFavors().add(0, favorInfo);
			} else {
				List<FavorInfo> favors = new ArrayList<FavorInfo>();
				FavorInfo favorInfo = new FavorInfo();
				favorInfo.setUser(user);
				favors.add(0, favorInfo);
				postInfo.setFavors(favors);
			}
			if (logInList != null && logInList.getPost() != null) {
				logInList.getPost().setFavored(true);
				logInList.getPost().setLikesCount(count);
				logInList.getPost().setFavors(postInfo.getFavors());
			}
			// The first-like dialog shows only while both the first-like and sync-like preferences
			// are set and a third-party account is bound. The first-like flag is then cleared, so
			// the dialog appears once.
			if (Preferences.getInstance().getFristLike()
					&& Preferences.getInstance().getSyncLike()
					&& hasBindThirdParty()) {
				showFirstLikeDialog();
				Preferences.getInstance().saveFirstLike(false);
			}
		}
		// The updated feed is stored in FeedStore before the hooks run, so screens reading the
		// store see the change.
		FeedStore.getInstance().put(log);
		onFavorUpdated();
		onFeedChanged(log, logInList);
	}

	/**
	 * Told after a local change of a feed (a like), with the feed and its copy in the list.
	 */
	protected void onFeedChanged(FeedInfo before, FeedInfo after) {
	}

	protected void playAudio(final PostInfo postInfo,
			final AudioInfo audioInfo) {
		// Does nothing unless both the post's audio and the given audio are non-null.
		if (postInfo.getAudio() != null && audioInfo != null) {
			AudioInfo activeAudio = mediaController.getActiveAudio();
			String currentAudioId = null;
			if (activeAudio != null) {
				currentAudioId = activeAudio.getId();
			}
			// The offline lookup runs only when all of these hold: not on Wi-Fi, not the already
			// active audio, a streamed audio longer than 6 minutes (360000 ms), and not playing.
			// For example, a 7-minute stream tapped on mobile data goes to OfflineAudioTask, while
			// a 5-minute one plays at once.
			if (!NetworkUtil.isWiFi()
					&& !StringUtils.equals(currentAudioId, audioInfo.getId())
					&& audioInfo.isStreamAudio()
					&& audioInfo.getLengthInMillis() > 6 * 60 * 1000
					&& !audioInfo.isPlaying()) {
				// Playback continues later from the task's onPostExecute, either directly or
				// through the streaming dialog.
				new OfflineAudioTask(postInfo).originalExecute(new String[] { audioInfo.getId() });
				return;
			}
			startPlayback(postInfo, audioInfo);
		}
	}

	protected boolean needPlaylistCallback() {
		return false;
	}

	protected boolean needPublisher() {
		return false;
	}

	/**
	 * Hook that the feed listener calls before it opens a detail, with the source type, the
	 * position and the post.
	 */
	protected void createPreviewList(int previewType, int index,
			PostInfo postInfo) {
	}

	/**
	 * Null means the screen supplies no configurer.
	 */
	public ActionBarConfigurer getActionBarConfigurer() {
		return null;
	}

	protected void initHandler() {
		// onCreate calls this and then copies handler into postHandler and uiHandler.
		createHandler();
	}

	/**
	 * Builds the fragment's handler; screens that handle messages override it.
	 */
	protected void createHandler() {
		handler = new Handler();
	}

	public AlbumInfoLinkListener getAlbumInfoLinkListener() {
		return new AlbumInfoLinkListener() {
			@Override
			public void onShow(boolean isCreate, String albumId,
					String albumTitle, String albumDesc, Bundle bundle) {

				// A null bundle from the caller is replaced with a new one, so the keys below
				// always have a target.
				if (bundle == null) {
					bundle = new Bundle();
				}
				if (argumentIndex >= 0) {
					bundle.putInt(ARGUMENT_EXTRA_INDEX, argumentIndex);
				}
				bundle.putBoolean(
						"me.papa.fragment.AlbumInfoFragment.ARGUMENT_EXTRA_IS_CREATE", isCreate);
				bundle.putString(
						"me.papa.fragment.ARGUMENT_EXTRA_ALBUM_ID", albumId);
				bundle.putString(
						"me.papa.fragment.AlbumInfoFragment.ARGUMENT_EXTRA_ALBUM_TITLE",
						albumTitle);
				bundle.putString(
						"me.papa.fragment.AlbumInfoFragment.ARGUMENT_EXTRA_ALBUM_DESC", albumDesc);
				bundle.putString(
						"me.papa.fragment.ARGUMENTS_KEY_EXTRA_REFER",
						refer);
				// Every tap opens AlbumEditFragment in a new activity; isCreate is passed in the
				// bundle for that screen to read.
				FragmentUtils.navigateToInNewActivity(getActivity(),
						new AlbumEditFragment(), bundle);
			}
		};
	}

	public AlbumLinkClickListener getAlbumLinkClickListener() {
		return new AlbumLinkClickListener() {

			@Override
			public void onClick(AlbumInfo albumInfo, int index) {
				if (albumInfo != null) {
					// The album is put into AlbumStore, so the detail screen can find it by the id
					// passed in the bundle.
					AlbumStore.getInstance().put(albumInfo);
					Bundle data = new Bundle();
					data.putInt(ARGUMENT_EXTRA_INDEX, index);
					data.putString(
							ARGUMENT_EXTRA_PREVIOUS,
							getSimpleName());
					data.putString(
							"me.papa.fragment.ARGUMENT_EXTRA_ALBUM_ID",
							albumInfo.getId());
					FragmentUtils.navigateToInNewActivity(getActivity(),
							new AlbumDetailFragment(), data);
				}

			}
		};
	}

	public AudioPlayClickListener getAudioClickListener() {
		return new AudioPlayClickListener() {
			// This inner method does not play anything. It clears the timer-stop flag, pauses a
			// different current audio and resets the tag; the outer playAudio called next starts
			// playback.
			private void playAudio(final PostInfo postInfo,
					AudioInfo audioInfo) {
				playListController.setTimerStop(false);
				if (mediaController.isSameAsCurrentAudio(audioInfo)) {
					resetTagOnPlay(postInfo.getListIndex(), true, audioInfo);
				} else {
					mediaController.pause();
					resetTagOnPlay(postInfo.getListIndex(), false, audioInfo);
				}
			}

			public void onClick(final AudioInfo audioInfo,
					final PostInfo postInfo, boolean isComment) {
				playListController.clearRandomIndices();
				// A tap without a post is handled as comment audio.
				if (postInfo == null) {
					playComment(audioInfo);
				} else {
					playAudio(postInfo, audioInfo);
					BaseFragment.this.playAudio(postInfo, audioInfo);
				}
			}
		};
	}

	public ChannelLinkClickListener getChannelLinkClickListener() {
		return new ChannelLinkClickListener() {
			@Override
			public void onClick(TagInfo tagInfo, int cacheIndex) {
				// Ignores the tap while message 1000 is pending and queues it for 1000 ms
				// otherwise, so a double tap opens a single screen.
				if (!handler.hasMessages(1000)) {
					handler.sendEmptyMessageDelayed(1000,
							1000);
					// A tag with empty text opens nothing, although the tap still starts the
					// throttle.
					if (tagInfo != null && !TextUtils.isEmpty(tagInfo.getTag())) {
						Bundle data = new Bundle();
						data.putString("me.papa.fragment.ARGUMENTS_KEY_EXTRA_TAG",
								tagInfo.getTag());
						data.putInt("me.papa.fragment.ARGUMENTS_KEY_EXTRA_POSITION",
								cacheIndex);
						FragmentUtils.navigateToInNewActivity(getActivity(),
								new ChannelDetailFragment(), data);
					}
				}
			}
		};
	}

	public FavorLinkClickListener getFavorLinkClickListener() {
		return new FavorLinkClickListener() {

			@Override
			public void onClick(final FeedInfo logInfo,
					final FeedInfo logInList, boolean delete) {
				if (getActivity() != null) {
					// Without a signed-in user the login screen opens and nothing else happens.
					if (!AuthHelper.getInstance().isLogined()) {
						loginPending = true;
						LoginRegisterActivity.showUp(getActivity());
					} else {
						if (logInfo != null && logInfo.getPost() != null) {
							final PostInfo postInfo = logInfo.getPost();
							// For a liked post, delete true sends an unlike request. Delete false
							// opens the activity's album sidebar instead, and only when the
							// activity is a BaseFragmentActivity.
							if (postInfo.isFavored()) {
								if (delete) {
									PostFavorRequest request = new PostFavorRequest(
											getActivity(), getLoaderManager(),
											new AbstractApiCallbacks<Meta>() {

												@Override
												protected void onFail(
														ApiResponse<Meta> response) {
													ResponseMessage
															.showRetry(response);
													BaseFragment.this
															.toggleFavor(logInfo,
																	logInList);
												}

												@Override
												protected void onSuccess(
														Meta result) {
													BaseFragment.this
															.refreshView(null);
												}

												// The like state flips as soon as the request
												// starts; onFail shows a retry message and flips it
												// back, and onSuccess only redraws.
												@Override
												public void onRequestStart() {
													BaseFragment.this
															.toggleFavor(logInfo,
																	logInList);
												}
											}) {

										@Override
										protected String getRequestPath() {
											return "favor/delete";
										}
									};
									request.perform(postInfo.getId());
								} else {
									if (BaseFragment.this.getActivity() instanceof BaseFragmentActivity) {
										((BaseFragmentActivity) BaseFragment.this
												.getActivity()).showSidebar(
												postInfo.getId(), null);
									}
								}
							} else {
								// For a post not yet liked, a "favor" request uses the same
								// flip-on-start and revert-on-fail pattern; success needs no
								// further step.
								PostFavorRequest request = new PostFavorRequest(
										getActivity(), getLoaderManager(),
										new AbstractApiCallbacks<Meta>() {

											@Override
											protected void onFail(
													ApiResponse<Meta> response) {
												ResponseMessage
														.showRetry(response);
												BaseFragment.this.toggleFavor(
														logInfo, logInList);
											}

											@Override
											protected void onSuccess(Meta result) {
											}

											@Override
											public void onRequestStart() {
												BaseFragment.this.toggleFavor(
														logInfo, logInList);
											}
										}) {

									@Override
									protected String getRequestPath() {
										return "favor";
									}
								};
								request.perform(postInfo.getId());
							}
						}
					}
				}
			}
		};
	}

	public FeedLinkClickListener getFeedLinkClickListener() {
		return new FeedLinkClickListener() {

			@Override
			public void onClick(FeedInfo feedInfo, int index, int cacheIndex,
					boolean showComment) {
				// Same 1000 ms throttle on message 1000 as the other link listeners.
				if (!handler.hasMessages(1000)) {
					handler.sendEmptyMessageDelayed(1000,
							1000);
					if (feedInfo != null && getActivity() != null) {
						GatherUtil.saveStatisticLog(feedInfo.getStatistics());
						Bundle data = new Bundle();
						if (feedInfo.isLikeType()) {

							// For a like-type feed, cacheIndex selects the liked post from the
							// feed's likes list.
							PostInfo postInfo = feedInfo.getLikes().get(
									cacheIndex);
							boolean needCreateList = true;
							// A post without audio, or with zero length, opens without any
							// playlist keys, so startPlayback later finds no FROM type in its
							// arguments.
							if (postInfo.getAudio() == null
									|| postInfo.getAudio().getLength() == 0) {
								needCreateList = false;

							}
							FeedStore.getInstance().put(postInfo);
							if (needCreateList) {
								int type = FromType.FROM_LIKE.getValue();
								createPreviewList(type, index, postInfo);
								data.putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM",
										type);
								data.putInt(
										"me.papa.fragment.ARGUMENT_EXTRA_LIST_INDEX",
										index);
								data.putInt(
										"me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX",
										cacheIndex);
								// PID holds this screen's simple name; startPlayback reads it back
								// as the preview id.
								data.putString(
										"me.papa.fragment.ARGUMENT_EXTRA_PID",
										getSimpleName());
							}
							data.putString(
									"me.papa.fragment.ARGUMENT_EXTRA_POST_ID",
									postInfo.getId());
						} else {
							FeedStore.getInstance().put(feedInfo);
							PostInfo postInfo = feedInfo.getPost();
							// For an ordinary feed, the subclass decides through
							// isNeedCreatePlayList whether the detail gets playlist keys.
							boolean needCreateList = isNeedCreatePlayList();
							if (needCreateList) {
								int type = FromType.FROM_TIMELINE.getValue();
								createPreviewList(type, index, postInfo);
								data.putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM",
										type);
								data.putInt(
										"me.papa.fragment.ARGUMENT_EXTRA_PREVIEW_INDEX",
										postInfo.getListIndex());
								data.putString(
										"me.papa.fragment.ARGUMENT_EXTRA_PID",
										getSimpleName());
							}
							data.putString(
									"me.papa.fragment.ARGUMENT_EXTRA_POST_ID",
									postInfo.getId());
						}

						// The feed type is always set to Post, including for like-type feeds.
						data.putString(
								"me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE",
								FeedType.Post.getValue());
						// 进入评论详情
						if (showComment) {
							data.putBoolean(
									"me.papa.fragment.ARGUMENT_EXTRA_COMMENT",
									showComment);
						}
						if (!TextUtils.isEmpty(refer)) {
							data.putString(
									"me.papa.fragment.ARGUMENT_EXTRA_FROM_TITLE",
									refer);
						}
						// An exception during navigation is printed and not rethrown, so the tap
						// fails without crashing.
						try {
							openFeedDetail(feedInfo, data);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}

			}
		};
	}

	public FeedShareClickListener getFeedShareClickListener() {
		return new FeedShareClickListener() {
			@Override
			public void onClick(FeedInfo feedInfo) {
				// Throttled like the other link listeners. The share click is logged to analytics
				// only after the dialog is shown.
				if (!handler.hasMessages(1000)) {
					handler.sendEmptyMessageDelayed(1000,
							1000);
					if (feedInfo != null && getActivity() != null) {
						FeedStore.getInstance().put(feedInfo);
						ShareDialogBuilder builder = new ShareDialogBuilder(
								BaseFragment.this, feedInfo.getPost());
						builder.create().show();
						AnalyticsManager.getAnalyticsLogger().logOnClick(
								BaseFragment.this,
								"c_share");
					}
				}

			}
		};
	}

	public GiftLinkClickListener getGiftLinkClickListener() {
		return null;
	}

	public Handler getHandle() {
		return handler;
	}

	protected int getLayoutResource() {
		return 0;
	}

	public PublisherHelper getPublisherHelper() {
		return publisherHelper;
	}

	public String getRefer() {
		return refer;
	}

	public RelationRequestHelper getRelationRequestHelper() {
		return relationRequestHelper;
	}

	public BindSeekBarListener getSeekBarListener() {
		return null;
	}

	/**
	 * The name is cached on first use; an empty cache is filled from the runtime class again.
	 */
	public String getSimpleName() {
		if (TextUtils.isEmpty(simpleName)) {
			simpleName = getClass().getSimpleName();
		}
		return simpleName;
	}

	public UserLinkClickListener getUserLinkClickListener() {
		return new UserLinkClickListener() {
			@Override
			public void onClick(UserInfo userInfo) {
				if (!handler.hasMessages(1000)) {
					handler.sendEmptyMessageDelayed(1000,
							1000);
					if (userInfo != null) {
						GatherUtil.saveStatisticLog(userInfo.getStatistics());
						ProfileFragment.show(getActivity(), userInfo);
					}
				}

			}
		};
	}

	public boolean hasBindThirdParty() {
		// True when any of the three bound-account statuses equals "Binded".
		if (StringUtils.equals(Variables.getBindSinaStatus(), "Binded")
				|| StringUtils.equals(Variables.getBindQQStatus(), "Binded")
				|| StringUtils.equals(Variables.getBindRenrenStatus(), "Binded")) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 隐藏输入法
	 */
	public void hideKeyboard() {
		// Requires a view, because its window token identifies which window the keyboard is hidden
		// from.
		if (getView() != null) {
			InputMethodManager imm = (InputMethodManager) AppContext
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}

	protected void updatePageId() {
		// Screens that return false from isNeedSetPageId leave the global current page id
		// unchanged.
		if (isNeedSetPageId()) {
			Variables.setCurrentPageId(getSimpleName());
		}
	}

	public boolean isEnableAnalytics() {
		return false;
	}

	public boolean isFirstCreated() {
		return firstCreated;
	}

	public boolean isInViewPager() {
		return false;
	}

	public boolean isNeedCreatePlayList() {
		return false;
	}

	public boolean isNeedSetPageId() {
		return true;
	}

	protected void onPreRefresh() {
	}

	protected boolean needProcessListener() {
		return false;
	}

	@Override
	public void onAcquireWakeLock() {
		// Posted to handler, and the activity is checked when the runnable runs, because the
		// fragment may be detached by then.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().getWindow().addFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Picture and publish results are forwarded to the publisher helper when the screen has
		// one.
		if (getPublisherHelper() != null) {
			getPublisherHelper().onFragmentResult(requestCode, resultCode,
					data, this);
		}
	}

	public boolean onBackPressed() {
		// Logs the back tap and returns false.
		AnalyticsManager.getAnalyticsLogger().logOnClick(this,
				"c_back");
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	public void onClick(View v) {
	}

	@Override
	public void onCompletePlay() {
		// Player callbacks are posted to handler, so refreshView runs on the thread that created
		// the handler in onCreate.
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshView(null);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The publisher helper is created first, so the saved state is restored before anything
		// else uses it.
		if (needPublisher()) {
			publisherHelper = createPublisherHelper(savedInstanceState);
		}
		if (getArguments() != null) {
			argumentIndex = getArguments().getInt(ARGUMENT_EXTRA_INDEX, -1);
			previousFragmentName = getArguments().getString(ARGUMENT_EXTRA_PREVIOUS);
		}
		initHandler();
		// The aliases copy the reference held at this moment, so they must be set after
		// initHandler; a later reassignment of handler is not seen through them.
		postHandler = uiHandler = handler;
		// onPause clears this flag again.
		setFirstCreated(true);
	}

	@Override
	public void onDisturbPlay(AudioInfo audioInfo, int playSeconds) {
	}

	@Override
	public void onDownloadFinished(AudioInfo audioInfo) {
	}

	@Override
	public void onDownloadStart(final AudioInfo audioInfo) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshView(audioInfo);
			}
		});
	}

	@Override
	public void onGetMaxlength(int maxLength) {
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {

		// Only buffering start and end trigger a redraw. Returning false leaves the event
		// unhandled for other listeners.
		switch (what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshView(null);
				}
			});
			break;
		}
		return false;
	}

	@Override
	public void onInit(final AudioInfo audioInfo) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshView(audioInfo);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		// The loader is stopped and the listeners removed before the service unbinds. The binding
		// is released only if onResume created it.
		stopLoader();
		setFirstCreated(false);
		unregisterListeners();
		EmptyDialog.dismissDialog();
		if (audioServiceConnection != null) {
			// getActivity() is dereferenced here, so this path runs only when a binding exists and
			// the fragment is still attached.
			getActivity().unbindService(audioServiceConnection);
			audioServiceConnection = null;
		}
	}

	@Override
	public void onPausePlay(final AudioInfo audioInfo, int playSeconds) {

		// A null audio produces no redraw.
		if (audioInfo != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshView(audioInfo);
				}
			});

		}

	}

	@Override
	public void onPrepare(int percent) {
	}

	@Override
	public void onProgress(AudioInfo audioInfo, int position) {
	}

	public void onRefresh() {
	}

	@Override
	public void onReleaseWakeLock() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null) {
					getActivity().getWindow()
							.clearFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
	}

	@Override
	public void onResetPlayList() {
	}

	@Override
	public void onResume() {
		// Sets the global page id, resolves a publish the user cancelled, and registers listeners
		// before the view is refreshed.
		super.onResume();
		updatePageId();
		if (needPublisher()) {
			// Only screens with needPublisher true reach this call; onCreate has created their
			// helper.
			getPublisherHelper().handleCancelPublish(this);
		}
		// false means the process listener is added only when the fragment's user-visible hint is
		// set.
		registerAudioListener(false);
		// When a SensorController instance exists, only the screen-state listener is set.
		// Otherwise AudioPlayService is bound and started, and its binder is handed to
		// mediaController when the connection arrives.
		if (SensorController.getInstance() != null) {
			SensorController.getInstance().setScreenStateListener(this);
		} else {
			Intent intent = new Intent().setClass(AppContext.getContext(),
					AudioPlayService.class);
			audioServiceConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name,
						IBinder service) {
					mediaController.setMusicBinder(service);
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
				}
			};
			getActivity().bindService(intent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
			getActivity().startService(intent);
		}
		// One redraw with no audio, so the screen shows the current state after resuming.
		refreshView(null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getPublisherHelper() != null) {
			getPublisherHelper().onSaveInstanceState(outState);
		}
	}

	@Override
	public void onScreenBrightened() {
	}

	@Override
	public void onScreenDimmed() {
	}

	@Override
	public void onStart() {
		super.onStart();
		// Screens outside a view pager log page views here; pager pages log them from
		// setUserVisibleHint instead.
		if (isEnableAnalytics() && !isInViewPager()) {
			analyticsStarted = true;
			AnalyticsManager.getAnalyticsLogger().logPvEvent(getSimpleName());
		}
	}

	@Override
	public void onStartPlay(final AudioInfo audioInfo, int playSeconds) {

		if (audioInfo != null) {

			handler.post(new Runnable() {
				@Override
				public void run() {
					refreshView(audioInfo);
				}
			});

		}

	}

	@Override
	public void onStartPlayList(int dataIndex, PostInfo postInfo) {

	}

	@Override
	public void onStop() {
		super.onStop();
		// The end event is sent only after a start was logged.
		if (isEnableAnalytics() && !isInViewPager() && analyticsStarted) {
			AnalyticsManager.getAnalyticsLogger().endPvEvent(getSimpleName());
		}
	}

	@Override
	public void onStopPlay(final AudioInfo audioInfo, boolean completed) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				refreshView(audioInfo);
			}
		});

	}

	public void onUpdate() {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Every screen reports a page view once its view exists, whether or not isEnableAnalytics
		// is set.
		AnalyticsManager.getAnalyticsLogger().onPageView();
	}

	protected void onFavorUpdated() {
		// The default only redraws the like icon; toggleFavor calls this after every local change.
		updateFavorIcon();
	}

	/**
	 * Screens that show the like state of their post redraw it here.
	 */
	protected void updateFavorIcon() {
	}

	/**
	 * Adds a post to an album: the activity's album sidebar opens for it. Without a signed-in
	 * user the login screen comes up instead.
	 */
	public AlbumAddLinkListener getAlbumAddLinkListener() {
		return new AlbumAddLinkListener() {
			@Override
			public void onClick(String postId) {
				// A detached fragment ignores the tap.
				if (getActivity() == null) {
					return;
				}
				if (!AuthHelper.getInstance().isLogined()) {
					loginPending = true;
					LoginRegisterActivity.showUp(getActivity());
				} else if (getActivity() instanceof BaseFragmentActivity) {
					((BaseFragmentActivity) getActivity()).showSidebar(postId, null);
				}
			}
		};
	}

	public interface AlbumAddLinkListener {
		void onClick(String postId);
	}

	public void playComment(AudioInfo audioInfo) {
		// Comment audio without a URL is ignored. Otherwise the media controller is given the
		// comment info and then its play state is updated.
		if (audioInfo != null && !TextUtils.isEmpty(audioInfo.getUrl())) {
			mediaController.updateCommentPlayInfo(audioInfo);
			mediaController.updatePlayState(audioInfo);
		}
	}

	public void refreshView(AudioInfo audioInfo) {
	}

	public void registerAudioListener(boolean isAlbum) {
		if (needProcessListener()) {
			// Album screens register regardless of visibility; other screens register only while
			// their user-visible hint is set.
			if (isAlbum) {
				mediaController.registerProcessListener(this);
			} else if (getUserVisibleHint()) {
				mediaController.registerProcessListener(this);
			}
		}
		if (needPlaylistCallback()) {
			PlayListController.getInstance().registerPlaylistCallback(this);
		}
	}

	public void relationRequest(UserInfo userInfo) {
		if (relationRequestHelper != null) {
			// The view is redrawn whether the follow request succeeds or fails, so it shows the
			// relation's final state.
			relationRequestHelper.relationRequest(userInfo, getActivity(),
					getLoaderManager(), new RelationRequestHelper.RelationListener() {
						@Override
						public void onRequestFail() {
							refreshView(null);

						}

						@Override
						public void onSuccess() {
							refreshView(null);
						}
					});
		}
	}

	public void setFirstCreated(boolean firstCreated) {
		this.firstCreated = firstCreated;
	}

	public void setRefer(String refer) {
		this.refer = refer;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Only pager pages with analytics log here: becoming visible starts a page view, and
		// becoming hidden ends it when one was started.
		if (isEnableAnalytics() && isInViewPager()) {
			if (isVisibleToUser) {
				analyticsStarted = true;
				AnalyticsManager.getAnalyticsLogger()
						.logPvEvent(getSimpleName());
			} else {
				if (analyticsStarted) {
					AnalyticsManager.getAnalyticsLogger().endPvEvent(
							getSimpleName());
				}
			}
		}

		// The superclass is updated last, after the analytics step.
		super.setUserVisibleHint(isVisibleToUser);
	}

	public void showFirstLikeDialog() {
		// Cannot be dismissed by the back key; only the single positive button closes it.
		new PapaDialogBuilder(getActivity())
				.setTitle(R.string.sync_like_to_weibo)
				.setMessage(getString(R.string.first_like_message))
				.setCancelable(false)
				.setPositiveButton(R.string.i_know_do_not_remind_me_later, null)
				.create().show();
	}

	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) AppContext.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard with the hide-implicit-only flag rather than requesting a
		// specific view's input.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	/**
	 * Readies a screen's root: it takes the touches that no child handles, so they don't fall
	 * through to what lies below it in the container.
	 */
	protected void initBaseView(View view) {
		view.setClickable(true);
	}

	/**
	 * Whether the screen is the camera, which takes the photo for a new post.
	 */
	protected boolean isCameraMode() {
		return false;
	}

	public void showPublisherMenu() {
		// Requires publisherHelper to exist, through needPublisher or an earlier getImagePicker
		// call. The tags are cleared before the menu opens.
		publisherHelper.setTags(null);
		publisherHelper.showMenu(this);
	}

	@Override
	public void updatePlayCount(int position, PostInfo postInfo) {
	}

	/**
	 * Default action bar: no custom views, no title, a back button, and small title padding.
	 * Screens written against the older configurer (me.papa.fragment.ActionBarConfigurer) override
	 * its methods instead: the left view comes from createLeftView, the right view from
	 * createRightView, createCustomView or createActionBarView (the first that gives a view), and
	 * the back button shows while isShowBackButton, hasBackButton, isBackEnabled and
	 * isBackButtonVisible all hold. The other flags of that form (home, menu, overflow, search,
	 * close button, right button, title) have no place in this action bar and only keep their
	 * values.
	 */
	public class StandardActionBar implements me.papa.fragment.ActionBarConfigurer {

		/**
		 * Both constructors do nothing; the configurer reads only its own overridable methods.
		 */
		public StandardActionBar() {
		}

		/**
		 * The fragment passed here is the enclosing one, as the older screens name it.
		 */
		public StandardActionBar(BaseFragment fragment) {
		}

		@Override
		public View customViewLeft(LayoutInflater inflater,
				ViewGroup container) {
			return createLeftView(inflater, container);
		}

		@Override
		public View customViewRight(LayoutInflater inflater,
				ViewGroup container) {
			// The first non-null view wins. For example, a screen that overrides only
			// createActionBarView gets that view, after createRightView and createCustomView both
			// return null.
			View view = createRightView(inflater, container);
			if (view == null) {
				view = createCustomView(inflater, container);
			}
			if (view == null) {
				view = createActionBarView(inflater, container);
			}
			return view;
		}

		@Override
		public String getTitle() {
			return null;
		}

		@Override
		public int getTitlePadding() {
			// The small padding dimension converted to pixels.
			return ViewUtils.getDimenPx(R.dimen.actionbar_title_padding_small);
		}

		@Override
		public void onHidePlayingView() {
		}

		@Override
		public boolean showBackButton() {
			// A subclass that turns off any one of the four flags hides the back button.
			return isShowBackButton() && hasBackButton() && isBackEnabled()
					&& isBackButtonVisible();
		}

		@Override
		public View createLeftView(LayoutInflater inflater, ViewGroup container) {
			return null;
		}

		@Override
		public boolean isShowBackButton() {
			return true;
		}

		@Override
		public View createRightView(LayoutInflater inflater, ViewGroup container) {
			return null;
		}

		@Override
		public boolean isShowRightButton() {
			return false;
		}

		@Override
		public View createCenterView(LayoutInflater inflater, ViewGroup container) {
			return null;
		}

		@Override
		public String getRightBarText() {
			return null;
		}

		public View createCustomView(LayoutInflater inflater, ViewGroup container) {
			return null;
		}

		public View createActionBarView(LayoutInflater inflater, ViewGroup container) {
			return null;
		}

		public boolean hasBackButton() {
			return true;
		}

		public boolean isBackEnabled() {
			return true;
		}

		public boolean isBackButtonVisible() {
			return true;
		}

		public boolean isHomeEnabled() {
			return false;
		}

		public boolean isHomeAsUp() {
			return false;
		}

		public boolean isHomeUpEnabled() {
			return false;
		}

		public boolean hasMenu() {
			return false;
		}

		public boolean isMenuVisible() {
			return false;
		}

		public boolean isOverflowEnabled() {
			return false;
		}

		public boolean isSearchEnabled() {
			return false;
		}

		public boolean isActionButtonVisible() {
			return false;
		}

		public boolean showCloseButton() {
			return false;
		}

		public boolean isTitleVisible() {
			return true;
		}

	}

	/**
	 * Checks off the main thread whether a long streamed audio has a downloaded copy, then plays
	 * it or asks before streaming.
	 */
	private class OfflineAudioTask extends BaseAsyncTask {

		private PostInfo post;

		public OfflineAudioTask(PostInfo post) {
			this.post = post;
		}

		protected AudioOfflineInfo queryOfflineAudio(String... params) {
			// Looks up the offline record by the audio id passed as the only parameter.
			return MySqlLiteDataBase.getInstance().queryByAudioId(params[0]);

		}

		protected void onOfflineAudioQueried(AudioOfflineInfo result) {
			AudioInfo audioInfo = null;
			// The offline record's audio is used when a record exists, and the post's own audio
			// otherwise.
			if (result != null) {
				audioInfo = result.getAudioInfo();
			} else {
				audioInfo = post.getAudio();
			}
			// Only a finished download plays without asking. A missing or unfinished one opens the
			// streaming dialog, after pausing the photo animation when this screen is a feed
			// detail.
			if (result != null
					&& result.getState() == AudioOfflineInfo.DownloadState.DONE
							.getValue()) {
				startPlayback(post, audioInfo);
			} else {
				if (BaseFragment.this instanceof FeedDetailFragment) {
					FeedDetailFragment feedDetail = (FeedDetailFragment) BaseFragment.this;
					feedDetail.pausePhotoAnimation();
				}
				confirmStreamAudio(post, audioInfo);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// The String array handed to originalExecute arrives here as the parameter array.
			return queryOfflineAudio((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onOfflineAudioQueried((AudioOfflineInfo) result);
		}
	}

}
