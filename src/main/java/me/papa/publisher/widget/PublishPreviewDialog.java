/*
 * A full-screen preview dialog that grows a small thumbnail of a post image into a screen-wide
 * square photo, plays the post's audio while expanded, and shrinks back before dismissing. Either
 * the long publisher constructor or initWithFragment (used by the two fragment constructors)
 * computes the animation targets, looks up views, registers a headset-plug receiver and builds the
 * listener adapters. show() sizes the large photo and runs playShowAnimation, whose end callback
 * starts playback; tapping the photo runs togglePlayback, and tapping the backdrop or pressing
 * Back runs playHideAnimation, which ends in dismiss(). Audio goes through MediaController when
 * isMagicAudio, isNetworkMusic or isLocalMusicOriginal is set, otherwise through
 * MixedWavPlayerController for background-music filters or WavPlayController, and the callbacks
 * reach audioProcessListener, which posts view updates to handler.
 */
package me.papa.publisher.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.audio.AudioProgressStore;
import me.papa.controller.MediaController;
import me.papa.audio.controller.MixedWavPlayerController;
import me.papa.controller.PlayListController;
import me.papa.audio.controller.WavPlayController;
import me.papa.filter.PaPaAudioFilter;
import me.papa.fragment.BaseFragment;
import me.papa.listener.AudioProcessListener;
import me.papa.listener.MediaProcessListener;
import me.papa.model.AudioFilterInfo;
import me.papa.model.AudioInfo;
import me.papa.model.ImageSize;
import me.papa.model.MultiImageInfo;
import me.papa.taskdecorator.MusicFilterInitializer;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.image.PaImageView;

public class PublishPreviewDialog extends BaseDialog {
	/**
	 * View on the caller's screen that the thumbnail stands in for; it is hidden while the preview
	 * is expanded and made visible again on hide and on dismiss.
	 */
	private View anchorView;
	private Handler handler;
	/**
	 * Offsets in multiples of the photo's own size (RELATIVE_TO_SELF), moving the thumbnail's
	 * centre to the screen centre.
	 */
	private float translateX, translateY;
	/**
	 * Ratio of screen width to thumbnail width, so the scaled thumbnail spans the screen width.
	 */
	private float scale;
	private FragmentActivity activity;
	private ViewGroup dialogContainer;
	/**
	 * Set when the show animation starts and cleared in its end callback, so playback is started
	 * once per show animation.
	 */
	private boolean animatingIn;
	private ViewGroup smallPhotoLayout;
	private PaImageView smallPhoto;
	private ViewGroup smallReplayLayout;
	private ViewGroup photoLayout;
	private PaImageView photoView;
	private ImageView photoMask;
	private ViewGroup replayLayout;
	private TextView replayIcon;
	/**
	 * Audio length in milliseconds; zero or less means no audio, so the photo is not clickable and
	 * the playback controls are hidden.
	 */
	private long durationMs;
	/**
	 * Starts true and becomes false when the show animation ends; playHideAnimation acts only
	 * while it is false, so repeated taps or Back presses do not restart the hide.
	 */
	private boolean collapsed = true;
	private String musicPath;
	private String musicUrl;
	private AudioFilterInfo filterInfo;
	private String filterName;
	/**
	 * Passed to MixedWavPlayerController before each mixed start.
	 */
	private float backgroundVolume;
	private AudioProcessListener audioProcessListener;
	private MediaProcessListener mediaProcessListener;
	/**
	 * Last position reported through onProgress, in the same unit as maxLength; compared with
	 * maxLength to tell a finished track from a paused one.
	 */
	private long currentProgress;
	/**
	 * Track length reported by MediaController through onGetMaxlength; used as the seek bar
	 * maximum in the MediaController modes.
	 */
	private int maxLength;
	/**
	 * On a headset plug event while no call is in progress, state 1 (plugged) resumes a paused
	 * mixed or wav player and state 0 (unplugged) pauses it; MediaController playback is not
	 * touched here.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				int state = intent.getIntExtra("state", 0);
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				// True only when TelephonyManager reports CALL_STATE_IDLE, so plug events during a
				// call are ignored.
				boolean isHeadsetActiveWhenCalling = telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
				if (isHeadsetActiveWhenCalling) {
					if (state == 1) {
						// The same filter test as togglePlayback picks which singleton player the
						// event applies to.
						if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
							if (MixedWavPlayerController.getInstance().isPaused()) {
								MixedWavPlayerController.getInstance().start(musicUrl);
							}
						} else {
							if (WavPlayController.getInstance().isPaused()) {
								WavPlayController.getInstance().start(wavPath);
							}
						}
					} else if (state == 0) {
						if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
							MixedWavPlayerController.getInstance().pause();
						} else {
							WavPlayController.getInstance().pause();
						}
					}
				}

			}
		}
	};
	/**
	 * Written only inside the runnables posted by audioProcessListener; togglePlayback reads it to
	 * choose between pausing and starting.
	 */
	private boolean playing;
	private String wavPath, audioId, audioUrl;
	private MediaController mediaController;
	/**
	 * With isNetworkMusic and isLocalMusicOriginal, selects the MediaController path in every
	 * playback branch.
	 */
	private boolean isMagicAudio;
	private boolean isNetworkMusic;
	private boolean isLocalMusicOriginal=false;

	/**
	 * Delegates all setup to initWithFragment, which treats the audio as magic audio played
	 * through MediaController.
	 */
	public PublishPreviewDialog(BaseFragment fragment, View view, String audioId, String audioUrl, long durationMs, String imageUrl) {
		super(fragment.getActivity(), R.style.previewDialog);
		initWithFragment(fragment, view, audioId, audioUrl, durationMs, imageUrl);
	}

	/**
	 * AudioInfo length is multiplied by 1000L to get milliseconds, e.g. 12 becomes 12000; the
	 * image URL is built at the Image_640 size.
	 */
	public PublishPreviewDialog(BaseFragment fragment, View view, AudioInfo audioInfo, MultiImageInfo multImageInfo) {
		super(fragment.getActivity(), R.style.previewDialog);
		initWithFragment(fragment, view, audioInfo.getId(), audioInfo.getUrl(), audioInfo.getLength() * 1000L, multImageInfo.createImageUrlSize(ImageSize.Image_640));
	}

	/**
	 * The anchor view may be null, in which case no headset receiver or dismiss listener is
	 * registered; the caller supplies the Handler used for UI posts.
	 */
	public PublishPreviewDialog(final FragmentActivity activity, final BaseFragment fragment,
								View anchorView, Bitmap bitmap, Handler handler, String musicUrl, String musicPath, AudioFilterInfo info, String wavPath,long durationMs, String filterName, float backgroundVolume, boolean isMagicAudio, String audioUrl, String audioId) {
		super(activity, R.style.previewDialog);
		this.audioId = audioId;
		this.audioUrl = audioUrl;
		this.isMagicAudio = isMagicAudio;
		// Magic audio always uses this fixed id, and its stored progress is deleted so a new
		// preview does not pick up an earlier position.
		if (isMagicAudio) {
			this.audioId = "PUBLISHER_MAGIC_AUDIO_ID";
			AudioProgressStore.getInstance().delete(this.audioId);
			mediaController = MediaController.getInstance();
		}

		if (StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.addNetWorkMusic.getValue()) && !TextUtils.isEmpty(musicUrl) && musicUrl.toLowerCase().startsWith("http://")) {
			isNetworkMusic = true;
			AudioProgressStore.getInstance().delete(this.audioId);
			mediaController = MediaController.getInstance();
		}else if(StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.addLocalMusicOriginal.getValue())&& !TextUtils.isEmpty(musicUrl)){
			isLocalMusicOriginal=true;
			// A new id from the current time in milliseconds, so each dialog gets its own
			// AudioProgressStore key.
			this.audioId=System.currentTimeMillis()+"";
			AudioProgressStore.getInstance().delete(this.audioId);
			mediaController =MediaController.getInstance();

		}
		setContentView(R.layout.layout_publisher_preview_dialog);
		this.activity = activity;
		// The player controllers are singletons, so any pending appended file, current
		// MediaController playback and play list are cleared before the preview plays.
		MixedWavPlayerController.getInstance().clearAppendFile();
		MediaController.getInstance().stop();
		PlayListController.getInstance().clear();
		this.musicPath = musicPath;
		this.wavPath = wavPath;
		this.durationMs = durationMs;
		this.musicUrl = musicUrl;
		this.filterInfo = info;
		// A null or empty filter name becomes Original, so the later filter checks always receive
		// a name.
		this.filterName = TextUtils.isEmpty(filterName) ? PaPaAudioFilter.AudioFilterName.Original.getValue() : filterName;
		this.backgroundVolume = backgroundVolume;
		int photoMarginLeft = ViewUtils.getDimenPx(R.dimen.publisher_photo_layout_small_margin_left);
		int photoMarginTop = ViewUtils.getDimenPx(R.dimen.publisher_photo_layout_small_margin);
		int photoWidth = ViewUtils.getDimenPx(R.dimen.publisher_submit_photo_width);
		int photoHeight = photoWidth;
		// The value is subtracted as it stands from the pixel distances below.
		int logoHeight = PapaApplication.getScreenHeight() < 960 ? 20 : 24;
		// The int numerator is cast to float before division by photoWidth; e.g. width 720, left
		// margin 30, photo 200 gives (360-30-100)/200 = 1.15 photo widths.
		translateX = (float) (PapaApplication.getScreenWidth() / 2 - photoMarginLeft - photoWidth / 2) / photoWidth;
		translateY = (float) (PapaApplication.getScreenHeight() / 2 - photoMarginTop - photoHeight / 2 - logoHeight) / photoHeight;
		// E.g. 720 / 200 gives 3.6.
		scale = (float) PapaApplication.getScreenWidth() / photoWidth;
		this.handler = handler;
		this.anchorView = anchorView;
		if (this.anchorView != null) {
			IntentFilter headsetFilter = new IntentFilter();
			headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			getContext().registerReceiver(headsetReceiver, headsetFilter);
			// The receiver is unregistered only here, which matches registering it only when the
			// anchor view exists.
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					PublishPreviewDialog.this.anchorView.setVisibility(View.VISIBLE);
					getContext().unregisterReceiver(headsetReceiver);
					MediaController.getInstance().stop();
				}
			});
		}

		// The backdrop stays hidden until playShowAnimation fades it in; a tap on it starts the
		// collapse.
		dialogContainer = (ViewGroup) findViewById(R.id.dialog_container);
		dialogContainer.setVisibility(View.GONE);
		dialogContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playHideAnimation();
			}
		});

		smallPhotoLayout = (ViewGroup) findViewById(R.id.publisher_photo_layout_small);
		smallPhoto = (PaImageView) smallPhotoLayout.findViewById(R.id.photo);
		// The thumbnail and the large photo show the same bitmap so the swap at the end of the
		// animation is seamless.
		smallPhoto.setImageBitmap(bitmap);
		smallReplayLayout = (ViewGroup) smallPhotoLayout.findViewById(R.id.replay_layout);
		smallReplayLayout.setVisibility(View.GONE);

		photoLayout = (ViewGroup) findViewById(R.id.publisher_photo_layout);
		photoView = (PaImageView) photoLayout.findViewById(R.id.photo);
		photoView.setImageBitmap(bitmap);
		
		// Without audio the photo gets no click listener.
		if (hasDuration()) {
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					togglePlayback(activity);
				}
			});
		}
		photoMask = (ImageView) photoLayout.findViewById(R.id.photo_mask);
		replayLayout = (ViewGroup) photoLayout.findViewById(R.id.replay_layout);
		replayLayout.setVisibility(View.GONE);
		replayIcon = (TextView) photoLayout.findViewById(R.id.replay_icon);

		previewSeekBar = (SeekBar) photoLayout.findViewById(R.id.preview_seekbar);

		// Every callback posts its work to handler so view changes and the playing flag are
		// updated on the handler's thread; the fragment's wake lock is taken on start and released
		// on stop or pause.
		audioProcessListener = new AudioProcessListener() {
			
			@Override
			public void onStopPlay() {
				PublishPreviewDialog.this.handler.post(new Runnable() {
					public void run() {
						playing = false;
						photoMask.setVisibility(View.VISIBLE);
						replayLayout.setVisibility(View.VISIBLE);
						// A stop rewinds the seek bar to 0, while a pause below leaves it where it
						// was.
						previewSeekBar.setProgress(0);
						if (fragment != null) {
							fragment.onReleaseWakeLock();
						}
					}
				});
			}
			
			@Override
			public void onStartPlay() {
				PublishPreviewDialog.this.handler.post(new Runnable() {
					public void run() {
						playing = true;
						photoMask.setVisibility(View.GONE);
						replayLayout.setVisibility(View.GONE);
						if (fragment != null) {
							fragment.onAcquireWakeLock();
						}
					}
				});
			}
			
			@Override
			public void onProgress(final int progress) {
				PublishPreviewDialog.this.handler.post(new Runnable() {
					public void run() {
						currentProgress = progress;
						// The seek bar maximum comes from maxLength in the MediaController modes
						// and from the active wav controller's duration otherwise, and is reset on
						// every progress update.
						int max = 0;
						if (PublishPreviewDialog.this.isMagicAudio || isNetworkMusic || isLocalMusicOriginal) {
							max = PublishPreviewDialog.this.maxLength;
						} else {
							if (PaPaAudioFilter.isAddBackGroundMusic(PublishPreviewDialog.this.filterName)) {
								max = MixedWavPlayerController.getInstance().getDuration();
							} else {
								max = WavPlayController.getInstance().getDuration();
							}
						}
						previewSeekBar.setMax(max);
						previewSeekBar.setProgress(progress);
					}
				});
				
			}
			
			@Override
			public void onPausePlay() {
				PublishPreviewDialog.this.handler.post(new Runnable() {
					public void run() {
						playing = false;
						photoMask.setVisibility(View.VISIBLE);
						replayLayout.setVisibility(View.VISIBLE);
						if (fragment != null) {
							fragment.onReleaseWakeLock();
						}
					}
				});
				
			}
			
			@Override
			public void onCompletePlay() {
				
			}
		};
		// Built only for the MediaController modes; it forwards MediaController events to
		// audioProcessListener and records maxLength.
		if (isMagicAudio || isNetworkMusic ||isLocalMusicOriginal) {
			mediaProcessListener = new MediaProcessListener() {

				@Override
				public void onStopPlay(AudioInfo audioInfo, boolean newAudio) {
					// E.g. maxLength 30000 and currentProgress 29700 leave 300, under 500, so the
					// stop counts as finished and rewinds; with 10000 left it is shown as a pause.
					int remains = maxLength - (int)currentProgress;
					if (remains < 500) {
						audioProcessListener.onStopPlay();
					} else {
						audioProcessListener.onPausePlay();
					}
				}

				@Override
				public void onStartPlay(AudioInfo audioInfo, int length) {
					audioProcessListener.onStartPlay();
				}

				@Override
				public void onProgress(AudioInfo audioInfo, int progress) {
					audioProcessListener.onProgress(progress);
				}

				@Override
				public void onPrepare(int length) {
				}

				@Override
				public void onPausePlay(AudioInfo audioInfo, int progress) {
					audioProcessListener.onPausePlay();
				}

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) {
					return false;
				}

				@Override
				public void onInit(AudioInfo audioInfo) {
				}

				@Override
				public void onGetMaxlength(int maxLength) {
					PublishPreviewDialog.this.maxLength = maxLength;
				}

				@Override
				public void onDownloadStart(AudioInfo audioInfo) {
				}

				@Override
				public void onDownloadFinished(AudioInfo audioInfo) {
				}

				@Override
				public void onDisturbPlay(AudioInfo audioInfo, int progress) {
				}

				@Override
				public void onCompletePlay() {
					audioProcessListener.onCompletePlay();
				}

				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
				}
			};
		}
		// Runs last because it uses replayIcon, photoMask, replayLayout and previewSeekBar, which
		// are looked up above.
		updateDurationText();
	}	
	
	/**
	 * Differs from the publisher constructor: the image loads from a URL, the thumbnail is placed
	 * at the anchor's on-screen position, a new Handler is created, and the MediaController
	 * adapter is always built because isMagicAudio is set.
	 */
	private void initWithFragment(final BaseFragment fragment, View view, String audioId, String audioUrl, long durationMs, String imageUrl) {
		this.audioId = audioId;
		this.audioUrl = audioUrl;
		isMagicAudio = true;
		this.audioId = "PUBLISHER_MAGIC_AUDIO_ID";
		AudioProgressStore.getInstance().delete(this.audioId);
		mediaController = MediaController.getInstance();
		AudioProgressStore.getInstance().delete(this.audioId);
		mediaController = MediaController.getInstance();
		setContentView(R.layout.layout_publisher_preview_dialog);
		activity = fragment.getActivity();
		MixedWavPlayerController.getInstance().clearAppendFile();
		MediaController.getInstance().stop();
		PlayListController.getInstance().clear();
		this.durationMs = durationMs;
		backgroundVolume = 1.0f;
		int photoMarginLeft = ViewUtils.getDimenPx(R.dimen.publisher_photo_layout_small_margin_left);
		int photoWidth = ViewUtils.getDimenPx(R.dimen.publisher_submit_photo_width);
		int photoHeight = photoWidth;
		smallPhotoLayout = (ViewGroup) findViewById(R.id.publisher_photo_layout_small);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) smallPhotoLayout.getLayoutParams();
		int[] location = new int[2];
		this.anchorView = view;
		this.anchorView.getLocationOnScreen(location);
		// The thumbnail's top margin is the anchor's screen y minus the status bar height, so the
		// thumbnail covers the anchor; translateY below is computed from this margin.
		layoutParams.topMargin = location[1] - ViewUtils.getStatusHeight(activity);
		int logoHeight = PapaApplication.getScreenHeight() < 960 ? 20 : 24;
		translateX = (float) (PapaApplication.getScreenWidth() / 2 - photoMarginLeft - photoWidth / 2) / photoWidth;
		translateY = (float) (PapaApplication.getScreenHeight() / 2 - layoutParams.topMargin - photoHeight / 2 - logoHeight) / photoHeight;
		scale = (float) PapaApplication.getScreenWidth() / photoWidth;
		// Bound to the looper of the thread running the constructor.
		handler = new Handler();
		if (this.anchorView != null) {
			IntentFilter headsetFilter = new IntentFilter();
			headsetFilter.addAction(Intent.ACTION_HEADSET_PLUG);
			getContext().registerReceiver(headsetReceiver, headsetFilter);
			setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					PublishPreviewDialog.this.anchorView.setVisibility(View.VISIBLE);
					getContext().unregisterReceiver(headsetReceiver);
					MediaController.getInstance().stop();
				}
			});
		}

		dialogContainer = (ViewGroup) findViewById(R.id.dialog_container);
		dialogContainer.setVisibility(View.GONE);
		dialogContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				playHideAnimation();
			}
		});

		smallPhoto = (PaImageView) smallPhotoLayout.findViewById(R.id.photo);
		smallPhoto.setUrl(imageUrl);
		smallReplayLayout = (ViewGroup) smallPhotoLayout.findViewById(R.id.replay_layout);
		smallReplayLayout.setVisibility(View.GONE);

		photoLayout = (ViewGroup) findViewById(R.id.publisher_photo_layout);
		photoView = (PaImageView) photoLayout.findViewById(R.id.photo);
		photoView.setUrl(imageUrl);
		// As in the other constructor, the photo only toggles playback when there is audio.
		if (hasDuration()) {
			photoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					togglePlayback(activity);
				}
			});
		}
		photoMask = (ImageView) photoLayout.findViewById(R.id.photo_mask);
		replayLayout = (ViewGroup) photoLayout.findViewById(R.id.replay_layout);
		replayLayout.setVisibility(View.GONE);
		replayIcon = (TextView) photoLayout.findViewById(R.id.replay_icon);

		previewSeekBar = (SeekBar) photoLayout.findViewById(R.id.preview_seekbar);

		audioProcessListener = new AudioProcessListener() {
			
			@Override
			public void onStopPlay() {
				handler.post(new Runnable() {
					public void run() {
						playing = false;
						photoMask.setVisibility(View.VISIBLE);
						replayLayout.setVisibility(View.VISIBLE);
						previewSeekBar.setProgress(0);
						if (fragment != null) {
							fragment.onReleaseWakeLock();
						}
					}
				});
			}
			
			@Override
			public void onStartPlay() {
				handler.post(new Runnable() {
					public void run() {
						playing = true;
						photoMask.setVisibility(View.GONE);
						replayLayout.setVisibility(View.GONE);
						if (fragment != null) {
							fragment.onAcquireWakeLock();
						}
					}
				});
			}
			
			@Override
			public void onProgress(final int progress) {
				handler.post(new Runnable() {
					public void run() {
						currentProgress = progress;
						int max = 0;
						if (isMagicAudio || isNetworkMusic || isLocalMusicOriginal) {
							max = PublishPreviewDialog.this.maxLength;
						} else {
							if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
								max = MixedWavPlayerController.getInstance().getDuration();
							} else {
								max = WavPlayController.getInstance().getDuration();
							}
						}
						previewSeekBar.setMax(max);
						previewSeekBar.setProgress(progress);
					}
				});
			}
			
			@Override
			public void onPausePlay() {
				handler.post(new Runnable() {
					public void run() {
						playing = false;
						photoMask.setVisibility(View.VISIBLE);
						replayLayout.setVisibility(View.VISIBLE);
						if (fragment != null) {
							fragment.onReleaseWakeLock();
						}
					}
				});
			}
			
			@Override
			public void onCompletePlay() {
			}
		};
		// Same adapter as in the publisher constructor: stops within 500 of maxLength count as
		// finished, others as pauses.
		mediaProcessListener = new MediaProcessListener() {

			@Override
			public void onStopPlay(AudioInfo audioInfo, boolean newAudio) {
				int remains = maxLength - (int)currentProgress;
				if (remains < 500) {
					audioProcessListener.onStopPlay();
				} else {
					audioProcessListener.onPausePlay();
				}
			}

			@Override
			public void onStartPlay(AudioInfo audioInfo, int length) {
				audioProcessListener.onStartPlay();
			}

			@Override
			public void onProgress(AudioInfo audioInfo, int progress) {
				audioProcessListener.onProgress(progress);
			}

			@Override
			public void onPrepare(int length) {
			}

			@Override
			public void onPausePlay(AudioInfo audioInfo, int progress) {
				audioProcessListener.onPausePlay();
			}

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				return false;
			}

			@Override
			public void onInit(AudioInfo audioInfo) {
			}

			@Override
			public void onGetMaxlength(int maxLength) {
				PublishPreviewDialog.this.maxLength = maxLength;
			}

			@Override
			public void onDownloadStart(AudioInfo audioInfo) {
			}

			@Override
			public void onDownloadFinished(AudioInfo audioInfo) {
			}

			@Override
			public void onDisturbPlay(AudioInfo audioInfo, int progress) {
			}

			@Override
			public void onCompletePlay() {
				audioProcessListener.onCompletePlay();
			}

			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
			}
		};
		updateDurationText();
	}
		
	/**
	 * Pauses when playing and starts when not; in the MediaController modes the position is saved
	 * to AudioProgressStore under audioId before stopping.
	 */
	private void togglePlayback(FragmentActivity activity) {
		if (playing) {
			if (isMagicAudio || isNetworkMusic || isLocalMusicOriginal) {
				AudioProgressStore.getInstance().add(audioId, currentProgress);
				mediaController.stop();
			} else {
				if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
					MixedWavPlayerController.getInstance().pause();
				} else {
					WavPlayController.getInstance().pause();
				}
			}
		} else {
			
			if (isMagicAudio || isNetworkMusic || isLocalMusicOriginal) {
				// Within 500 of the end, the saved position is deleted, as for a finished track,
				// before updatePlayInfo hands the track to MediaController again.
				int remains = maxLength - (int)currentProgress;
				if (remains < 500) {
					AudioProgressStore.getInstance().delete(audioId);
				}
				updatePlayInfo();
			} else {
				if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
					MixedWavPlayerController.getInstance().setBackgroundMusicVolume(backgroundVolume);
					// The music source depends on the filter: FilterAdd uses the chosen music
					// file, AudioCustomized passes the filter name itself as the path,
					// FilterADSeries mixes the filter's local audio, and any other filter uses
					// MusicFilterInitializer's wav file.
					if (StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.FilterAdd.getValue())) {
						MixedWavPlayerController.getInstance().setMusicPath(musicPath);
						MixedWavPlayerController.getInstance().start(musicUrl);
					}else if(StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.AudioCustomized.getValue())){
						MixedWavPlayerController.getInstance().setMusicPath(PaPaAudioFilter.AudioFilterName.AudioCustomized.getValue());
						MixedWavPlayerController.getInstance().start(musicUrl);
					}else if(StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.FilterADSeries.getValue())) {
						// Appended files are cleared first so repeated starts do not stack; a
						// prefix is joined at the front, a suffix at the end, and an overlap is
						// mixed as background music.
						MixedWavPlayerController.getInstance().clearAppendFile();
						if (filterInfo.prefix()) {
							MixedWavPlayerController.getInstance().appendToFirst(filterInfo.getLocalAudioPath());
						} else if (filterInfo.suffix()) {
							MixedWavPlayerController.getInstance().appendToEnd(filterInfo.getLocalAudioPath());
						} else if (filterInfo.overlap()) {
							MixedWavPlayerController.getInstance().setMusicPath(filterInfo.getLocalAudioPath());
						}
						MixedWavPlayerController.getInstance().start(musicUrl);
					} else {
						// The listener is set before the initialization check so that, when the
						// music is not ready yet, onInitialized starts playback once it is.
						MusicFilterInitializer.getInstance().setListener(new MusicFilterInitializer.InitializerListener() {
							
							@Override
							public void onInitialized() {
								MixedWavPlayerController.getInstance().start(PublishPreviewDialog.this.musicUrl);
							}

						});
						if (MusicFilterInitializer.getInstance().isInitialized(activity, filterName)) {
							MixedWavPlayerController.getInstance().setMusicPath(MusicFilterInitializer.getInstance().getWavMusicFilePath());
							MixedWavPlayerController.getInstance().start(musicUrl);
						} else {
							// Only the path is set here; playback waits for onInitialized.
							MixedWavPlayerController.getInstance().setMusicPath(MusicFilterInitializer.getInstance().getWavMusicFilePath());
						}
					}
				} else {
					WavPlayController.getInstance().start(wavPath);
				}
			}
		}
	}

	private boolean hasDuration() {
		return durationMs > 0;
	}

	/**
	 * Assigned in both setup paths and used by the listeners and updateDurationText.
	 */
	private SeekBar previewSeekBar;

	/**
	 * The shown length is durationMs plus the filter audio when it is a prefix or suffix (an
	 * overlap adds nothing), plus 400; e.g. 12000 + 3000 + 400 = 15400 ms before conversion to
	 * seconds.
	 */
	private void updateDurationText() {
		if (hasDuration()) {
			long duration = durationMs;
			if (filterInfo != null && (filterInfo.prefix() || filterInfo.suffix())) {
				duration += filterInfo.getAudioFilterDuration();
			}
			duration += 400;
			replayIcon.setText(Utils.getAudioTimeStr(Utils.millisToSeconds(duration), true));
		} else {
			// Without audio every playback control is hidden.
			photoMask.setVisibility(View.GONE);
			replayLayout.setVisibility(View.GONE);
			previewSeekBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Fades the backdrop in while the thumbnail scales about its centre and slides to the screen
	 * centre over 400 ms; fillAfter holds the end frame until the end callback swaps in the
	 * full-size photoLayout and hides the thumbnail.
	 */
	private void playShowAnimation() {
		animatingIn = true;

		Animation bgAnim = new AlphaAnimation(0f, 1f);
		bgAnim.setFillAfter(true);
		bgAnim.setDuration(400);
		dialogContainer.setVisibility(View.VISIBLE);
		dialogContainer.startAnimation(bgAnim);

		AnimationSet imgAnim = new AnimationSet(true);
		ScaleAnimation scaleAnim = new ScaleAnimation(1f, scale, 1f, scale, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		TranslateAnimation translateAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, translateX, 
				TranslateAnimation.RELATIVE_TO_SELF, 0f, TranslateAnimation.RELATIVE_TO_SELF, translateY);
		imgAnim.addAnimation(scaleAnim);
		imgAnim.addAnimation(translateAnim);
		imgAnim.setFillAfter(true);
		imgAnim.setDuration(400);
		imgAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Backdrop clicks are disabled during the animation so a hide cannot start half
				// way through.
				dialogContainer.setClickable(false);
				if (anchorView != null) {
					anchorView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				collapsed = false;
				dialogContainer.clearAnimation();
				smallPhotoLayout.clearAnimation();
				photoLayout.setVisibility(View.VISIBLE);
				smallPhotoLayout.setVisibility(View.GONE);
				dialogContainer.setClickable(true);
				if (animatingIn) {
					animatingIn = false;

					// Playback starts only after the expansion, registering audioProcessListener
					// or mediaProcessListener with the chosen controller before starting, so the
					// first callbacks reach the dialog.
					if (durationMs > 0) {
						if (isMagicAudio || isNetworkMusic || isLocalMusicOriginal) {
							mediaController.registerProcessListener(mediaProcessListener);
							updatePlayInfo();
						} else {
							if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
								MixedWavPlayerController.getInstance().registerAudioProcessListener(audioProcessListener);
								MixedWavPlayerController.getInstance().setBackgroundMusicVolume(backgroundVolume);
								if (StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.FilterAdd.getValue())) {

									MixedWavPlayerController.getInstance().setMusicPath(musicPath);
									MixedWavPlayerController.getInstance().start(musicUrl);
								}else if(StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.AudioCustomized.getValue())){
									MixedWavPlayerController.getInstance().setMusicPath(PaPaAudioFilter.AudioFilterName.AudioCustomized.getValue());
									MixedWavPlayerController.getInstance().start(musicUrl);
								}else if(StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.FilterADSeries.getValue())) {
									MixedWavPlayerController.getInstance().clearAppendFile();
									if (filterInfo.prefix()) {
										MixedWavPlayerController.getInstance().appendToFirst(filterInfo.getLocalAudioPath());
									} else if (filterInfo.suffix()) {
										MixedWavPlayerController.getInstance().appendToEnd(filterInfo.getLocalAudioPath());
									} else if (filterInfo.overlap()) {
										MixedWavPlayerController.getInstance().setMusicPath(filterInfo.getLocalAudioPath());
									}
									MixedWavPlayerController.getInstance().start(musicUrl);
								} else {
									MusicFilterInitializer.getInstance().setListener(new MusicFilterInitializer.InitializerListener() {
										
										@Override
										public void onInitialized() {
											MixedWavPlayerController.getInstance().start(PublishPreviewDialog.this.musicUrl);
										}

									});
									if (MusicFilterInitializer.getInstance().isInitialized(activity, filterName)) {
										MixedWavPlayerController.getInstance().setMusicPath(MusicFilterInitializer.getInstance().getWavMusicFilePath());
										MixedWavPlayerController.getInstance().start(musicUrl);
									} else {
										MixedWavPlayerController.getInstance().setMusicPath(MusicFilterInitializer.getInstance().getWavMusicFilePath());
									}
								}
							} else {
								WavPlayController.getInstance().registerAudioProcessListener(audioProcessListener);
								WavPlayController.getInstance().start(wavPath);
							}
						}
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		smallPhotoLayout.setVisibility(View.VISIBLE);
		smallPhotoLayout.startAnimation(imgAnim);
	}

	/**
	 * Reverses the show animation and dismisses at its end; it does nothing unless the preview is
	 * expanded.
	 */
	private void playHideAnimation() {
		if (!collapsed) {
			collapsed = true;
			
			// With audio, the mixed or wav controller is destroyed depending on the filter;
			// MediaController is stopped by the dismiss listener.
			if (hasDuration()) {
				if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
					MixedWavPlayerController.getInstance().destroy();
				} else {
					WavPlayController.getInstance().destroy();
				}
			}
			Animation bgAnim = new AlphaAnimation(1f, 0f);
			bgAnim.setFillAfter(true);
			bgAnim.setDuration(400);
			dialogContainer.startAnimation(bgAnim);

			AnimationSet imgAnim = new AnimationSet(true);
			ScaleAnimation scaleAnim = new ScaleAnimation(scale, 1f, scale, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			TranslateAnimation translateAnim = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, translateX, TranslateAnimation.RELATIVE_TO_SELF, 0f, 
							TranslateAnimation.RELATIVE_TO_SELF, translateY, TranslateAnimation.RELATIVE_TO_SELF, 0f);
			imgAnim.addAnimation(scaleAnim);
			imgAnim.addAnimation(translateAnim);
			imgAnim.setFillAfter(true);
			imgAnim.setDuration(400);
			imgAnim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					dialogContainer.setClickable(false);
					// The full-size photo is hidden at once and the thumbnail, rescaled to full
					// size, shrinks back to the anchor.
					photoLayout.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					dialogContainer.clearAnimation();
					smallPhotoLayout.clearAnimation();
					dialogContainer.setVisibility(View.GONE);
					smallPhotoLayout.setVisibility(View.GONE);
					dialogContainer.setClickable(true);
					// Triggers the dismiss listener, which restores the anchor, unregisters the
					// receiver and stops MediaController.
					dismiss();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			smallPhotoLayout.setVisibility(View.VISIBLE);
			smallPhotoLayout.startAnimation(imgAnim);
			
			if (handler != null && anchorView != null) {
				// The anchor reappears at 350 ms, just before the 400 ms animation ends, so it is
				// already visible when the thumbnail disappears.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						anchorView.setVisibility(View.VISIBLE);
					}
				}, 350);
			}
		}
	}

	/**
	 * Requires mediaController, which is set only in the MediaController modes; the URL comes from
	 * audioUrl for magic audio and from musicUrl for the music modes, and local original music
	 * also uses musicUrl as the file path.
	 */
	protected void updatePlayInfo() {
		AudioInfo audioInfo = new AudioInfo();
		audioInfo.setId(audioId);
		if (isMagicAudio) {
			audioInfo.setUrl(audioUrl);
		} else if (isNetworkMusic) {
			audioInfo.setUrl(musicUrl);
     	}else if(isLocalMusicOriginal){
			audioInfo.setUrl(musicUrl);
			audioInfo.setFilePath(musicUrl);

		}
		mediaController.updateCommentPlayInfo(audioInfo);
		mediaController.updatePlayState(audioInfo);
	}

	/**
	 * Back on key down is consumed and runs the hide animation instead of dismissing at once;
	 * other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean effect = false;

		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			playHideAnimation();
			effect = true;
		} else {
			effect = super.onKeyDown(keyCode, event);
		}

		return effect;
	}
	
	/**
	 * Not called inside this class; it pauses only the mixed or wav player, chosen by the filter.
	 */
	public void onPause() {
		if (playing) {
			if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
				MixedWavPlayerController.getInstance().pause();
			} else {
				WavPlayController.getInstance().pause();
			}
		}
	}

	/**
	 * Not called inside this class; it registers the listener for the active mode with its
	 * controller again.
	 */
	public void onResume() {
		if (isMagicAudio || isNetworkMusic || isLocalMusicOriginal) {
			MediaController.getInstance().registerProcessListener(mediaProcessListener);
		} else {
			if (PaPaAudioFilter.isAddBackGroundMusic(filterName)) {
				MixedWavPlayerController.getInstance().registerAudioProcessListener(audioProcessListener);
			} else {
				WavPlayController.getInstance().registerAudioProcessListener(audioProcessListener);
			}
		}
	}
	
	/**
	 * super.show() runs first so the views exist; photoLayout is then made a square of screen
	 * width, the size the scaled thumbnail reaches, before the show animation starts.
	 */
	@Override
	public void show() {
		super.show();
		
		photoLayout.getLayoutParams().width = PapaApplication.getScreenWidth();
		photoLayout.getLayoutParams().height = PapaApplication.getScreenWidth();
		photoLayout.requestLayout();
		
		playShowAnimation();
	}
}
