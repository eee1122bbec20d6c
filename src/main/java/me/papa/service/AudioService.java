/*
 * Plays one audio source at a time through a single static MediaPlayer, either a local file opened
 * by descriptor or a URL routed through StreamProxy unless it is a local path or loopback address.
 * The public process* methods set the seek position, take audio focus, register media buttons and
 * the sensor, and then either resume the paused player for the same source or build a fresh one
 * and call prepareAsync. onPrepared hands off to startOrResumePlayback, which positions the player
 * and sends itself an ACTION_START intent, so start, pause and progress reads run in
 * onHandleIntent on the IntentService worker thread. The shared state field (Stopped, Preparing,
 * PreparePaused, Playing, Paused) is reported to MediaController through onPlayStateChange, and
 * completion, error and focus callbacks use PlayListController to decide what plays next. A
 * Handler built with the service drives stepped fast seeking and delayed switches to the
 * loudspeaker.
 */
package me.papa.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import me.papa.AppContext;
import me.papa.R;
import me.papa.Variables;
import me.papa.audio.AudioProgressStore;
import me.papa.audio.SpectrumVisualizer;
import me.papa.audio.StreamProxy;
import me.papa.audio.player.BeepPlayer;
import me.papa.audio.remotecontrol.MediaButtonHelper;
import me.papa.audio.remotecontrol.RemoteControlClientCompat;
import me.papa.audio.remotecontrol.RemoteControlHelper;
import me.papa.audio.utils.AudioFocusHelper;
import me.papa.audio.utils.AudioFocusable;
import me.papa.cache.PaImageCache;
import me.papa.controller.MediaController;
import me.papa.controller.PlayListController;
import me.papa.controller.WavPlayController;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.listener.AudioProgressListener;
import me.papa.model.AudioInfo;
import me.papa.model.PostInfo;
import me.papa.receiver.MediaButtonReceiver;
import me.papa.utils.AudioHelper.AudioFocus;
import me.papa.utils.AudioHelper.State;
import me.papa.utils.Log;
import me.papa.utils.PlayLog;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;

/**
 * A service that plays audio in the background
 */
public class AudioService extends IntentService
		implements
		MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener,
		MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnInfoListener,
		AudioFocusable,
		AudioProgressListener,
		SensorController.SwitchStreamListener {

    // Audio focus
	private AudioFocusHelper audioFocusHelper;
    /**
     * Taken from the application context in the constructor; prepareNewPlayer sets its mode to the
     * sensor mode, and performRemoteControl registers media buttons and the remote control client
     * with it.
     */
    private AudioManager audioManager;

	/**
	 * Shared by every path below: the open paths move it from Stopped to Preparing,
	 * startOrResumePlayback moves Preparing to Playing or PreparePaused to Paused,
	 * processPauseRequest moves Playing to Paused, and the stop, finish and destroy paths set
	 * Stopped.
	 */
	private State state = State.Stopped;

	/**
	 * Starts as NoFocusNoDuck, so startOrResumePlayback pauses instead of playing unless
	 * requestAudioFocus succeeded or the device is below Froyo, where focus is assumed to be held.
	 */
	private AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;

    public interface WakeLockListener{
    	public void onAcquireWakeLock();
    	public void onReleaseWakeLock();
    }
    /**
     * The int value is what goes into the INTENT_EXTRA_ACTION extra and what onHandleIntent
     * compares against; an intent without the extra reads -1 and matches no action.
     */
    private enum ServiceAction { ACTION_PROGRESS(0), ACTION_START(1), ACTION_PAUSE(2); 
    	private int value; 
    	private ServiceAction(int value) {
    		this.value = value; 
    	}
    	public int getValue() {
    		return value;  
    	} 
    };
    /**
     * The media player
     */
    private static MediaPlayer mediaPlayer;

    /**
     * Current play position
     */
    private int lastPosition = 0;
    
    /**
     * Current play url 
     */
    private String playingUri;
    
    /**
     * The source url cache
     */
    private String sourceUrl;

    /**
     * Flag to Set data source from file or URL
     */
    private boolean isUrlSource;

    /**
     * Set while the player is the one onError reopened for a failed source, so that a failure of
     * the reopened player is not retried again
     */
    private boolean reopenedOnError;

    /**
     * The tag for handler to define the action
     */
    private final int msgFastForward = 2;
    /**
     * Message codes for progressHandler; for msgSwitchStream, arg1 carries the showAlert flag as 1
     * or 0.
     */
    private final int msgFastBackward = 3;
    private final int msgSwitchStream = 4;
    
    /**
     * A short press moves by this single 15000 ms step, while a held press moves 2000 ms every 500
     * ms instead.
     */
    private final int fastSeekStepMs = 15 * 1000;

	/**
	 * fastSeeking stays true while a seek button is held. fastSeekAccelerate stays true until the
	 * first repeating step, so a release before the first tick (300 ms) gives one 15 s jump, and
	 * after repeating steps the last queued message adds nothing and only seeks to the current
	 * spot.
	 */
	private boolean fastSeeking = false;
	private boolean fastSeekAccelerate = true;

	/**
	 *  Media controller operations
	 */
    private MediaController mediaController = MediaController.getInstance();
    private SpectrumVisualizer spectrumVisualizer;
    /**
     * Static, so it covers every instance; while false (for example during a seek-bar drag)
     * doProgress and onProgress are skipped, but the playing progress is still stored.
     */
    private static boolean watching = true;

    /**
     * Called when the beep effect has finished
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {

		// Runs when the beep effect ends: when a source is still recorded and single-cycle mode is
		// on, the same URI is played again and, if a post is current, its play count goes up;
		// otherwise playback is finished and reset.
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (!TextUtils.isEmpty(playingUri)
					&& mediaController.isSingleCycle()) {
				processPlayUrlRequest(playingUri);

                if(mediaController.getCurrentPlayPost() != null){
                    PlayListController.getInstance().increasePlayCountOnly(mediaController.getCurrentPlayPost());
                }
			} else {
				completeAndReset();
			}
		}
	};

    /**
     * Every case needs a live player when the message is handled, so a step queued before the
     * player was released does nothing.
     */
    private Handler progressHandler = new Handler() {

    	@Override
		public void handleMessage(Message msg) {
			if (mediaPlayer != null) {
				int currentPosition = 0;
				int totalDurationMillis = 0;

				int progress = 0;
				switch (msg.what) {
				case msgSwitchStream:
					// arg1 of 1 asks switchToLoudspeaker to show the toast.
					boolean pause = msg.arg1 == 1 ? true : false;
					switchToLoudspeaker(pause);
					break;
				case msgFastForward:
					// Any queued step is removed first, so at most one repeating forward message
					// is ever pending.
					removeMessages(msgFastForward);
					try {
						currentPosition = mediaPlayer.getCurrentPosition();
					} catch (Throwable tt) {
						tt.printStackTrace();
					}
					if (fastSeeking) {
						currentPosition += 2000;
						sendEmptyMessageDelayed(msgFastForward, 500);
						fastSeekAccelerate = false;
					} else {
						if (fastSeekAccelerate) {
							currentPosition += fastSeekStepMs;
						}
					}
					try {
						totalDurationMillis = mediaPlayer.getDuration();
					} catch (Throwable tt) {
						tt.printStackTrace();
					}

					// Clamps to just before the end and stops repeating; for example, a duration
					// of 60000 with the position at 59000 plus 2000 gives 61000, so the seek goes
					// to 59800.
					if (currentPosition > totalDurationMillis) {
						stopFastForward();
						removeMessages(msgFastForward);
						currentPosition = totalDurationMillis - 200;
					}
					try {
						mediaPlayer.seekTo(currentPosition);
					} catch (Throwable tt) {
						tt.printStackTrace();
					}
					// The new position is written to the active audio and saved in
					// AudioProgressStore before listeners are told about it.
					AudioInfo audio = mediaController.getActiveAudio();

					audio.setPosition(currentPosition);
					AudioProgressStore.getInstance().add(audio);
					
					// Call back
					progress = currentPosition;
					if (watching) {
						mediaController.doProgress(audio, progress);
						mediaController.onProgress(audio, progress);
					}
					mediaController.setPlayingProgress(progress);
					// Keeping lastPosition at the seek target lets the forward-only check in
					// ACTION_PROGRESS measure from the new spot.
					lastPosition = progress;
					break;
				case msgFastBackward:
					removeMessages(msgFastBackward);
					try {
						currentPosition = mediaPlayer.getCurrentPosition();
					} catch (Throwable tt) {
						tt.printStackTrace();
					}
					if (fastSeeking) {
						currentPosition -= 2000;
						sendEmptyMessageDelayed(msgFastBackward, 500);
						fastSeekAccelerate = false;
					} else {
						if (fastSeekAccelerate) {
							currentPosition -= fastSeekStepMs;
						}
					}
					// Clamps at the start; for example, 1000 minus 2000 gives -1000, so the seek
					// goes to 0 and repeating stops.
					if (currentPosition <= 0) {
						stopFastForward();
						removeMessages(msgFastBackward);
						currentPosition = 0;
					}
					mediaPlayer.seekTo(currentPosition);
					AudioInfo audior = mediaController.getActiveAudio();

					audior.setPosition(currentPosition);
					AudioProgressStore.getInstance().add(audior);
					
					// Call back
					progress = currentPosition;
					if (watching) {
						mediaController.doProgress(audior, progress);
						mediaController.onProgress(audior, progress);
					}
					mediaController.setPlayingProgress(progress);
					// After a backward step lastPosition is lower, so the next forward-only
					// progress report passes the check again.
					lastPosition = progress;
					break;
				default:
					break;
				}
			}
		}
    	
    };

	/**
	 * A singleton; its mode decides the audio stream in prepareNewPlayer, and its handset check
	 * gates switchToLoudspeaker.
	 */
	private SensorController sensorController = SensorController.getInstance();
	/**
	 * Time of the last accepted focus gain; gain and loss events within 1000 ms of it are ignored.
	 */
	private long lastFocusTime;

	/**
	 * Set by switchToLoudspeaker so the rebuilt player seeks once to the pause progress;
	 * startOrResumePlayback clears it after use.
	 */
	private boolean resumeFromPause;

	/**
	 * Start position in milliseconds set by the process* requests; startOrResumePlayback may
	 * replace it with the pause progress when the same audio plays again.
	 */
	private long seekPosition;

	private long lengthMillis;

	/**
	 * Set by reset(); makes the next start seek to 0 ahead of every other position rule, and is
	 * cleared at the end of startOrResumePlayback whenever a player exists.
	 */
	private boolean seekToStart;

	/**
	 * Sensor mode captured when the player was built; switchToLoudspeaker rebuilds the player only
	 * when the current mode differs from it.
	 */
	private int audioStreamMode;

	/**
	 * Set true by onPrepared for each new player; while true, ACTION_PROGRESS reports only
	 * positions beyond lastPosition.
	 */
	private boolean forwardOnly = false;

	/**
	 * Player duration from onPrepared, or the active audio's length when the player reports 0;
	 * used as the length when a source is opened again.
	 */
	private int durationMillis;

	private PaImageCache.BitmapCallback imageCallback;

	/**
	 * URL of the most recent artwork request; bitmaps and tasks for any other URL are ignored by
	 * the callback.
	 */
	private String imageUrl;

	/**
	 * Kept so that a later artwork request can detach the previous callback from this task.
	 */
	private PaImageCache.LoadBitmapTask imageLoadTask;

	/**
	 * Created once, on the first performRemoteControl call that passes its checks, and reused
	 * afterwards.
	 */
	private RemoteControlClientCompat remoteControlClient;

    /**
     * Created in the constructor with this service as listener; it is started, paused, stopped and
     * cleared together with playback.
     */
    private AudioProgressWatcher progressWatcher;

    /**
     * Only clears the flag; a step still queued then runs once as the final step described at
     * fastSeekAccelerate.
     */
    public void stopFastBackward() {
    	fastSeeking = false;
    }
    
    public void stopFastForward() {
    	fastSeeking = false;
    }
    
    /**
     * Pauses and then releases the player, so mediaPlayer becomes null; resume() then does
     * nothing, because it needs a player.
     */
    protected void pausePlayer() {
		state = State.Paused;
		if (mediaPlayer != null) {
			try {
				mediaPlayer.pause();
			} catch (Throwable tt) {
				tt.printStackTrace();
			}
			releasePlayer(false);
		}
	}

    /**
     * Clear audio fast forward or backward state
     */
    public void clearAudioPlayMode() {
		// Queued steps are removed before the flags are cleared, so no final step runs after this.
		progressHandler.removeMessages(msgFastBackward);
		progressHandler.removeMessages(msgFastForward);
		stopFastBackward();
		stopFastForward();
    }

	/**
	 * Starts the local file from the beginning by zeroing seekPosition before the request.
	 */
	private void playFile(long lengTime, String url) {
		seekPosition = 0;
		lengthMillis = lengTime;

		startPlayRequest(false, lengTime, url);
	}

	/**
	 * Returns without editing when there is no post or author; the title falls back to the
	 * author's name when empty. editMetadata(true) starts from empty metadata, so fields of the
	 * previous post do not carry over.
	 */
	@TargetApi(10)
	private void updateMetadataArt(Bitmap bitmap) {
		PostInfo info = mediaController.getCurrentPlayPost();
		if (info == null || info.getAuthor() == null) {
			return;
		}
		String name = info.getAuthor().getName();
		String title = TextUtils.isEmpty(info.getTitle()) ? name : info
				.getTitle();
		// Update the remote controls
		RemoteControlClientCompat.MetadataEditorCompat editor = remoteControlClient
				.editMetadata(true);
		editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, name);
		editor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, name);
		editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		if (bitmap != null) {
			// 100: artwork key
			editor.putBitmap(100, bitmap);
		}
		editor.apply();
	}

	/**
	 * Builds a new player, feeds it the file's descriptor and prepares asynchronously; any failure
	 * stops play through stopCurrPlay, and the stream is closed in every case.
	 */
	private void openLocalFile(String filePath, long seek, boolean notifyPlayCompletion) {
		state = State.Stopped;
		// Reset to true so a new play reports progress even if a seek-bar drag had left it false.
		watching = true;
		FileInputStream fs = null;
		try {
			prepareNewPlayer();
			fs = new FileInputStream(filePath);

			playingUri = filePath;
			if (mediaPlayer != null) {
				// Locks on the same player object that startOrResumePlayback locks on.
				synchronized (mediaPlayer) {
					mediaPlayer.setDataSource(fs.getFD());
					mediaPlayer.prepareAsync();
				}
				// Preparing is set only when a player exists; onPrepared moves on from there.
				state = State.Preparing;
				onPlayStateChange();
			}
		} catch (final Throwable e) {
			e.printStackTrace();
			stopCurrPlay();
		} finally {
			if (fs != null) {
				try {
					fs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Takes the current player, nulls the field at once so callers see no player, and stops and
	 * releases the old one on a background thread; a new player can therefore be built while the
	 * old one is still releasing. With notifyCacheService the stream proxy is paused first.
	 */
	private void releasePlayer(final boolean notifyCacheService) {
		final MediaPlayer player = mediaPlayer;
		new Thread(new Runnable(){

			@Override
			public void run() {
				if (notifyCacheService) {
					StreamProxy.getInstance().pause();
				}
				if (player != null) {
					try {
						player.stop();
					} catch (Throwable tt) {
						tt.printStackTrace();
					}
					try {
						player.release();
					} catch (Throwable tt) {
						tt.printStackTrace();
					}
				}
			}
			
		}).start();
		mediaPlayer = null;
	}

	/**
	 * Local-file entry point: a null URL is ignored, and isUrlSource is set false so that error
	 * and loudspeaker recovery reopen through this method. reseted is true when the URL differs
	 * from the cached source, ignoring case.
	 */
	private void startPlayRequest(boolean reset, long seek, String url) {

		if (url == null) {
			return;
		}
		isUrlSource = false;
		boolean reseted = false;
		if (!StringUtils.equalsIgnoreCase(url, sourceUrl)) {
			reseted = true;
			sourceUrl = url;
		}
		// The focus helper is created lazily on the first request; below Froyo there is no helper
		// and focus is taken as held.
		if (audioFocusHelper == null) {
			/**
			 *  The AudioFocusHelper needs Froyo or later.
			 */
			if (Utils.hasFroyo()) {
				audioFocusHelper = new AudioFocusHelper(this);
			} else {
				audioFocus = AudioFocus.Focused;
			}
		}
		// Focus is requested before the player opens, because startOrResumePlayback pauses instead
		// of playing while the focus is NoFocusNoDuck.
		requestAudioFocus();
		performRemoteControl();
		registerSensor();

		// A paused player for the same source is resumed in place; anything else opens the file
		// again.
		if (state == State.Paused && reseted == false) {
			startOrResumePlayback();
			onPlayStateChange();
		} else {
			openLocalFile(url, seek, reset);
		}
	}

	/**
	 * Only on Jelly Bean and later with a current post; the title falls back to the author's name,
	 * and the notification is updated with or without the bitmap.
	 */
	private void updateNotificationArt(Bitmap bitmap) {
		PostInfo info = mediaController.getCurrentPlayPost();
		if (!Utils.hasJellyBean() || info == null) {
			// notification art needs Jelly Bean
			return;
		}
		String title = TextUtils.isEmpty(info.getTitle()) ? (info.getAuthor() != null ? info.getAuthor().getName() : null) : info.getTitle();
		if (bitmap != null) {
			mediaController.updateNotification(title, null, bitmap, true, true);
		} else {
			mediaController.updateNotification(title, null, null, true, true);
		}
	}

    /**
     * Acts only when no switch is queued, the sensor is not in handset mode and its mode differs
     * from the one the player was built with. The current progress is saved as pause progress and
     * resumeFromPause is set, so the rebuilt player continues from there.
     */
    private void switchToLoudspeaker(boolean showAlert) {
		if (!progressHandler.hasMessages(msgSwitchStream)) {
			if (!sensorController.isHandsetMode()
					&& sensorController.getMode() != audioStreamMode) {
				resumeFromPause = true;
				mediaController.setPauseProgress(mediaController.getPlayingProgress());
				if (isUrlSource) {
					if (mediaController.getCurrentPlayPost() != null 
							&& mediaController.getCurrentPlayPost().getAudio() != null) {
						// While a URL source is still preparing, the switch is retried after 300
						// ms through msgSwitchStream; when that message is handled it is no longer
						// queued, so the first check passes again.
						if (getState() == State.Preparing) {
							Message msg = Message.obtain();
							msg.what = msgSwitchStream;
							msg.arg1 = showAlert ? 1 : 0;
							progressHandler.sendMessageDelayed(msg, 300);
							return;
						} else {
							if (mediaPlayer != null) {
								releasePlayer(false);
							}
							mediaController.doInit(mediaController.getCurrentPlayPost().getAudio());
							mediaController.onInit(mediaController.getCurrentPlayPost().getAudio());
							processPlayUrlRequest(mediaController.getCurrentPlayPost().getAudio().getUrl());
						}
					}
				} else {
					// A local file is reopened with the cached source and duration.
					startPlayRequest(true, durationMillis, sourceUrl);
				}
				if (showAlert) {
					Toaster.toastShort(R.string.switch_to_loudspeaker);
				}
			}
		}
	}

    /**
     * The sensor listener is dropped only for a timer pause or at the last play-list item;
     * otherwise it stays registered for the next item.
     */
    private void unregisterSensorIfDone(boolean isTimerPause) {
		if (sensorController != null) {
			if (isTimerPause || PlayListController.getInstance().isLast()) {
				sensorController.unregisterSensorListener();
			}
		}
	}

	/**
	 * Releasing first also disables the visualizer. The flag for a reopened player is cleared
	 * here, so onError sets it only after its reopen call has built the new player.
	 */
	private void prepareNewPlayer() {
		releaseCurrentPlayer();
		reopenedOnError = false;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.reset();
		
		audioStreamMode = sensorController.getMode();
		// In-call mode routes playback through the voice-call stream, and every other mode uses
		// the music stream; the audio manager is then set to the same mode.
		if (audioStreamMode == AudioManager.MODE_IN_CALL) {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
		} else {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		audioManager.setMode(audioStreamMode);

		/**
		 * Make sure the media player will acquire a wake-lock while playing.
		 * If we don't do that, the CPU might go to sleep while the song is
		 * playing, causing playback to stop.
		 *
		 * Remember to get the android.Manifest.permission#WAKE_LOCK permission .
		 */
		mediaPlayer.setOnSeekCompleteListener(this);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnInfoListener(this);
		mediaPlayer.setOnErrorListener(this);
		// A partial wake lock keeps the CPU running while playing; buffering updates go straight
		// to mediaController.
		mediaPlayer.setWakeMode(AppContext.getContext(),
				PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setOnBufferingUpdateListener(mediaController);
	}

    /**
     * Starts playback of a song
     */
    private void startOrResumePlayback() {
		// Without a player, playback stops. Without focus and with no ducking, an ACTION_PAUSE
		// intent is sent and the state is marked Paused; otherwise the volume is set to 0.1 when
		// ducking or 1.0, and the player is positioned and started.
		if (mediaPlayer != null) {
			synchronized (mediaPlayer) {
				if (audioFocus == AudioFocus.NoFocusNoDuck) {
					// If we don't have audio focus and can't duck, we have to
					// pause,
					Intent intent = new Intent(
							AppContext.getContext(),
							AudioService.class);
					intent.putExtra(
							"me.papa.AudioService.INTENT_EXTRA_ACTION",
							ServiceAction.ACTION_PAUSE.getValue());
					AppContext.getContext().startService(
							intent);
					state = State.Paused;
				} else {
					// we have audio focus:
					if (audioFocus == AudioFocus.NoFocusCanDuck) {
						// If we're permitted to duck, we're going to lower the
						// volume
						mediaPlayer.setVolume(0.1F, 0.1F);
					} else {
						float volume = 1.0F;
						mediaPlayer.setVolume(volume, volume);
					}

					if (state == State.Playing) {
						// Already playing: apply the requested seek position
						if (seekPosition > 0) {
							// Seeks only when more than 1.5 s would remain; for example, with a
							// duration of 60000, a seek of 10000 goes ahead (60000 > 11500), but
							// 59000 does not (60000 < 60500).
							long totalPlayMillis = mediaPlayer.getDuration();
							if (totalPlayMillis > seekPosition + 1500) {
								mediaPlayer.seekTo((int) seekPosition);
							}
						}
					} else {
						// A position not past seekPosition means a new start: the same audio picks
						// up its pause progress, while a different one resets lastPosition and
						// reports the last audio as disturbed. Otherwise only a progress-state
						// change is reported.
						if (mediaPlayer.getCurrentPosition() <= seekPosition) {
							/**
							 * Same audio as last time: continue from the pause progress
							 */
							if (mediaController.isCurrentSameAsLast()) {
								seekPosition = mediaController.getPauseProgress();
							} else {
						        lastPosition = 0;
					        	/**
								 * Disturb play handling
								 */
				    			mediaController.doDisturbPlay(mediaController.getLastActiveAudio(), mediaController.getPlayingProgress());
								mediaController.onDisturbPlay(mediaController.getLastActiveAudio(), mediaController.getPlayingProgress());
							}
						} else {
							mediaController.onProgressStateChange(mediaController.getLastActiveAudio(), mediaController.getPlayingProgress());
						}

						// Order of precedence: seekToStart, then a one-shot resumeFromPause, then
						// the pause progress for a comment audio at position 0, and otherwise
						// seekPosition.
						if (seekToStart) {
							/**
							 * Start from the beginning after reset()
							 */
							mediaPlayer.seekTo(0);
						} else if (resumeFromPause) {
							/**
							 * Resume from pause
							 */
							resumeFromPause = false;
							mediaPlayer.seekTo(mediaController.getPauseProgress());
						} else {
							if (mediaPlayer.getCurrentPosition() == 0 
									&& mediaController.isLastAudioComment()) {
								/**
								 * Continue from the pause progress
								 */
								mediaPlayer.seekTo(mediaController.getPauseProgress());
							} else {
								/**
								 * Continue from the requested seek position
								 */
								mediaPlayer.seekTo((int) seekPosition);
							}
						}

						// PreparePaused is set by processPauseRequest during preparation; the
						// player is then left positioned but not started.
						if (state == State.PreparePaused) {
							/**
							 * Pause until prepared actually complete
							 */
							state = State.Paused;
						} else {
							state = State.Playing;
							watching = true;
							/**
							 * Start watching play progress
							 */
							progressWatcher.startPlay();
							/**
							 * Start the player from the service's worker thread
							 */
                            Intent progressIntent = new Intent(
                                    AppContext.getContext(),
                                    AudioService.class);
                            // The start is sent as an intent so that mediaPlayer.start runs in
                            // onHandleIntent on the worker thread, where a timer stop can pause it
                            // at once.
                            progressIntent.putExtra(
                                    "me.papa.AudioService.INTENT_EXTRA_ACTION",
                                    ServiceAction.ACTION_START
                                            .getValue());
                            AppContext.getContext().startService(progressIntent);
							performRemoteControl();
						}
					}
				}
				// Cleared whenever a player exists, including on the no-focus branch, so a reset
				// affects only one start attempt.
				seekToStart = false;
			}
		} else {
			stopCurrPlay();
		}
	}

	/**
	 * Asks only when not already Focused and a helper exists; a refused request leaves the
	 * previous focus value.
	 */
	private void requestAudioFocus() {
		if (audioFocus != AudioFocus.Focused && audioFocusHelper != null) {
			if (audioFocusHelper.requestFocus()) {
				audioFocus = AudioFocus.Focused;
			}
		}
	}

	/**
	 * Gives focus up only while Focused, and returns to NoFocusNoDuck only when the helper reports
	 * success.
	 */
	private void abandonAudioFocus() {
		if (audioFocus == AudioFocus.Focused && audioFocusHelper != null) {
			if (audioFocusHelper.abandonFocus()) {
				audioFocus = AudioFocus.NoFocusNoDuck;
			}
		}
	}

	/**
	 * Release play state
	 */
	private void finishPlayback() {
		// Reports completion, stops the watcher, zeroes lastPosition, drops the sensor when done,
		// and reports Stopped, in that order.
		mediaController.doCompletePlay();
		mediaController.onCompletePlay();

		if (progressWatcher != null) {
			progressWatcher.stopPlay();
		}
		lastPosition = 0;

		unregisterSensorIfDone(false);
		
		state = State.Stopped;
		onPlayStateChange();
		
		// Focus is given up only when the current index is the last one; for example, with size 5
		// and index 4.
		if (PlayListController.getInstance().getPlayList().size() - 1 == PlayListController.getInstance().getIndex()) {
			/**
			 * Last item of the play list: give up audio focus
			 */
			abandonAudioFocus();
		}
	}

	/**
	 * Completion and reset
	 */
	private void completeAndReset() {
		// Forgetting playingUri makes hasPlayableSource false and stops the single-cycle replay in
		// completionListener and onCompletion.
		if (mediaPlayer != null) {
			releasePlayer(false);
		}
		finishPlayback();

		clearAudioPlayMode();

		playingUri = null;
	}

	private void releaseCurrentPlayer() {
		// The visualizer is disabled before its player is released.
		if (spectrumVisualizer != null) {
			spectrumVisualizer.disabled();
		}
		if (mediaPlayer != null) {
			releasePlayer(false);
		}
	}

	/**
	 * A player error counts as not playing.
	 */
	private boolean isPlayingNow() {
		boolean isPlaying = false;
		try {
			if (mediaPlayer != null) {
				isPlaying = mediaPlayer.isPlaying();
			}
		} catch (Throwable tt) {
			tt.printStackTrace();
		}
		return isPlaying;
	}

	/**
	 * Play beep effect
	 */
	private void playBeepEffect() {
		// The listener is attached before the beep starts, so the end of the beep runs the replay
		// or reset logic.
		BeepPlayer.getInstance().setOnCompletionListener(completionListener);
		BeepPlayer.getInstance().playEffect();
	}

	/**
	 * Gates fast seeking: it needs both a live player and a recorded URI.
	 */
	private boolean hasPlayableSource() {
		return mediaPlayer != null && !TextUtils.isEmpty(playingUri);
	}

	private void registerSensor() {
		if (sensorController != null) {
			// The switch listener is set before the sensor is registered, so the first reading
			// already has a receiver.
			sensorController.setSwitchStreamListener(this);
			sensorController.registerAccelerometerSensorListener();
		}
	}

    public static void startWatching(){
    	watching = true;
    }
    public static void stopWatching(){
    	watching = false;
    }

    /**
     * Progress reports stop while the user drags the seek bar and start again after.
     */
    public void pauseProgress() {
    	stopWatching();
    }

    public void resumeProgress() {
    	startWatching();
    }

	/**********************************************************************/

	    @Override
		public void destroy() {
			// Stops the watcher, always drops the sensor (true is passed as a timer pause),
			// reports completion, marks Stopped, releases the player and gives up focus.
			if (progressWatcher != null) {
				progressWatcher.stopPlay();
			}
			unregisterSensorIfDone(true);

			/**
			 * Finish active play item
			 */
			mediaController.doCompletePlay();
			mediaController.onCompletePlay();

			state = State.Stopped;
			onPlayStateChange();
			releaseCurrentPlayer();

			abandonAudioFocus();
		}
	
	    @Override
		public void onCompletion(MediaPlayer player) {
	    	// Completion resets pause and playing progress to 0, deletes the saved progress of the
	    	// finished audio so it does not resume midway, and clears fast seeking. Playback then
	    	// continues only when the play list is neither paused nor stopped by the timer.
	    	final PlayListController controller = PlayListController.getInstance();
	    	
	    	if (spectrumVisualizer != null) {
	    		spectrumVisualizer.disabled();
	    	}
	    	
	        mediaController.setPauseProgress(0);
	        mediaController.setPlayingProgress(0);
	        
	        /**
	         * Delete completed audio progress
	         */
	        AudioInfo ai = mediaController.getActiveAudio();
			if (ai != null) {
				AudioProgressStore.getInstance().delete(ai.getId());
			}

			clearAudioPlayMode();

			/**
			 * Go on only when not paused or stopped by the timer
			 */
			if (!controller.isPause() && !controller.isTimerStop()) {
				// Single-cycle with a recorded URI: post audio plays the beep and then replays
				// through completionListener; other audio is reset, and a disturbed list that is
				// not paused plays again.
				if (!TextUtils.isEmpty(playingUri)
						&& mediaController.isSingleCycle()) {
					if (ai != null) {
						if (ai.isPostAudio()) {
							/**
							 * Play beep effect, then replay
							 */
							playBeepEffect();
						} else {
							completeAndReset();
							if (!controller.isPause()
									&& controller.isDisturbed()) {
								/**
								 * Recover play.
								 */
								mediaController.playPlayList(false);
							}
						}
					}
				} else {
					// After the reset on the detail page, a disturbed play is resumed first; if
					// none is resumed, post audio shorter than 120000 ms ends there, so a 90 s
					// post does not advance the list.
					completeAndReset();
					if (StringUtils.equals(
							Variables.getCurrentPageId(),
							FeedDetailFragment.class.getSimpleName())) {
						if (!mediaController.resumeDisturbPlay()) {
							if (ai != null
									&& ai.isPostAudio()
									&& ai.getLengthInMillis() < 120000L) {
								/**
								 * Short post audio on the detail page: don't continue with the play list.
								 */
							} else {
								// Non-post audio: a disturbed, unpaused list replays its current
								// item; otherwise the next item plays when continuing is allowed.
								if (ai != null && !ai.isPostAudio()) {
									if (!controller.isPause()
											&& controller
													.isDisturbed()) {
										/**
										 * Restore disturb play
										 */
										controller.playCurrent();
									} else if (controller
											.isCanContinuePlayNext()) {
										/**
										 * Play next in play list
										 */
										controller.playNext();
									}
								} else {
									// Post audio: at the last item the list is marked complete,
									// playing is cleared and the remote metadata is wiped; the
									// next item plays when continuing is allowed or the list was
									// disturbed.
									if (controller.isLast()) {
										controller.setPlayCompletion(true);
										mediaController.setPlaying(false);
										clearRemoteControlClientCompat();
									}
									if (controller.isCanContinuePlayNext() || controller.isDisturbed()) {
										controller.playNext();
									}
								}
							}
						}
					} else {
						// Off the detail page the same rules apply, without the disturb-resume
						// attempt and without the short-audio stop.
						if (ai != null && !ai.isPostAudio()) {
							if (!controller.isPause()
									&& controller
											.isDisturbed()) {
								/**
								 * Restore disturb play
								 */
								controller.playCurrent();
							} else if (controller
									.isCanContinuePlayNext()) {
								/**
								 * Play next in play list
								 */
								controller.playNext();
							}
						} else {
							if (controller.isLast()) {
								controller.setPlayCompletion(true);
								mediaController.setPlaying(false);
								clearRemoteControlClientCompat();
							}
							if (controller.isCanContinuePlayNext() || controller.isDisturbed()) {
								controller.playNext();
							}
						}
			        }
				}
			} else {
				// Paused or timer-stopped lists pause through the media controller instead of
				// advancing.
				mediaController.pause();
			}
		}

	    @Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// The player's what and extra codes and the current URI are logged.
			StringBuffer sb = new StringBuffer();
			sb.append(
					"Media player error: what = ")
					.append(what)
					.append(", extra = ")
					.append(extra)
					.append(", mCurrentPlayUri = ")
					.append(playingUri);
			Log.e(
					"AudioService", sb.toString());

			/**
			 * Release the failed source
			 */
			String failedUri = playingUri;
			completeAndReset();

			releaseCurrentPlayer();

			StreamProxy.getInstance().delete(failedUri);
			StreamProxy.getInstance().reinstallHttpClient();

			if (spectrumVisualizer != null) {
				spectrumVisualizer.disabled();
			}

			// The progress at the time of failure is saved as pause progress before any reopen.
			mediaController.setPauseProgress(mediaController.getPlayingProgress());
			// The failed source is reopened once. When the reopened player fails too, playback
			// stays stopped.
			if (reopenedOnError) {
				return true;
			}
			if (isUrlSource) {
				PostInfo info = mediaController.getCurrentPlayPost();
				if (info != null && info.isAudioAvailable()) {
					if (mediaPlayer != null) {
						releasePlayer(false);
					}
					mediaController.doInit(info.getAudio());
					mediaController.onInit(info.getAudio());
					processPlayUrlRequest(info.getAudio().getUrl());
				}
			} else {
				startPlayRequest(true, durationMillis, sourceUrl);
			}
			// Set after the reopen, because prepareNewPlayer clears the flag while building the
			// new player; it stays set for that player until another one is prepared.
			reopenedOnError = true;

			/**
			 * True if we handled the error and the onCompletion won't get
			 * called false if otherwise
			 */
			return true;
		}

	    @Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			// Info events are passed through unchanged, and the controller's answer is returned.
			return mediaController.onInfo(mp, what, extra);
		}

	    @Override
		public void onPrepared(MediaPlayer mp) {
	    	// A callback arriving after the field was nulled stops play. Each new player becomes
	    	// forward-only and lastPosition starts at 0.
	    	PlayLog.getInstance().appendAction(PlayLog.AudioPlayType.StartPlay);
	    	
	    	if (mediaPlayer == null) {
	    		stopCurrPlay();
	    		return;
	    	}
	    	
			// audio will be play from start to end
	    	forwardOnly = true;
	        lastPosition = 0;
	        try {
	        	durationMillis = mediaPlayer.getDuration();
	        	if (mediaController.getActiveAudio() != null) {
    				// Some sources report a duration of 0; for example, the active audio's length
    				// in milliseconds is then used instead.
    				if (durationMillis == 0) {
	    	        	durationMillis = (int) mediaController.getActiveAudio().getLengthInMillis();
	        		}
	        	}
				mediaController.onPrepare(durationMillis);
			} catch (Throwable tt) {
				tt.printStackTrace();
				// A failure while reading the duration or notifying the controller stops play
				// before any start.
				stopCurrPlay();
				return;
			}
			mediaController.doGetMaxLength(durationMillis);
			mediaController.onGetMaxlength(durationMillis);
			if (mediaController.getActiveAudio() != null) {
				// The active audio's state changes only when the user did not pause during
				// preparation.
				if (state != State.PreparePaused) {
					mediaController.getActiveAudio().setState(2);
				}
			}

			startOrResumePlayback();

			/**
			 * Notify data change, in order to refresh play status item.
			 */
			onPlayStateChange();
			
			// The visualizer attaches to this player's audio session after playback has been
			// started.
			if (spectrumVisualizer != null) {
				spectrumVisualizer.start(mediaPlayer.getAudioSessionId());
			}
		}

	    @Override
		public void onSeekComplete(MediaPlayer mp) {
	        // Seeks made while Playing report the start of play, so the seeks in
	        // startOrResumePlayback trigger the start callbacks.
	        if (state == State.Playing) {
   				mediaController.doStartPlay(mediaController.getActiveAudio(), mediaController.getActiveAudioDuration());
            	mediaController.onStartPlay(mediaController.getActiveAudio(), mediaController.getActiveAudioDuration());
	        }
		}

		@Override
		public void onStop() {
	        // Zeroes lastPosition and reports the active audio as stopped.
	        lastPosition = 0;
	        mediaController.doStopPlay(mediaController.getActiveAudio(), true);
	        mediaController.onStopPlay(mediaController.getActiveAudio(), true);
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onGainedAudioFocus() {
			// Gains within 1000 ms of the last accepted one are ignored; for example, a gain at
			// 5000 ms followed by one at 5600 ms.
			long currentTimeInMillis = System.currentTimeMillis();
			if (currentTimeInMillis - lastFocusTime < 1000) {
				/**
				 * Get focus with too high frequency, we minimum the total frequency during play life
				 */
				return;
			}
			lastFocusTime = currentTimeInMillis;

			// Only a loss without ducking had disturbed play, so only then is the disturbed play
			// resumed.
			if (audioFocus == AudioFocus.NoFocusNoDuck) {
				mediaController.resumeDisturbPlay();
			}
			audioFocus = AudioFocus.Focused;

			if (state == State.Playing) {
				// Full volume is restored only while Playing; a ducked player that is paused keeps
				// 0.1 until startOrResumePlayback sets the volume again.
				mediaPlayer.setVolume(1.0F, 1.0F);
			}
		}

		@Override
		protected void onHandleIntent(Intent intent) {
			// This method is not run on the main thread
			int audioAction = intent.getIntExtra(
					"me.papa.AudioService.INTENT_EXTRA_ACTION", -1);
			boolean releasePlayer = intent
					.getBooleanExtra(
							"me.papa.AudioService.INTENT_EXTRA_PARAM_RELEASE", false);
			boolean notifyCacheService = intent
					.getBooleanExtra(
							"me.papa.AudioService.INTENT_EXTRA_PARAM_STREAM", false);
			AudioInfo audio = mediaController.getActiveAudio();
			if (audioAction == ServiceAction.ACTION_PROGRESS
					.getValue()) {
				try {
					if (mediaPlayer != null
							&& audio != null
							&& audio.getState() != AudioInfo.STOPPED) {
						// In forward-only mode a position not past lastPosition is not reported;
						// for example, with lastPosition 12000, a reading of 11800 is skipped.
						int currentPosition = mediaPlayer
								.getCurrentPosition();
						/** in forward-only mode, ignore backward play **/
						if (!forwardOnly || currentPosition > lastPosition) {
							if (watching
									&& audio.getState() == AudioInfo.PLAYING) {
								mediaController.onProgress(audio, currentPosition);
							}
							mediaController.setPlayingProgress(currentPosition);
						}
						// Updated even when the reading was skipped, so the next reading is
						// compared with 11800 in that example.
						lastPosition = currentPosition;
					}
				} catch (Throwable tt) {
					tt.printStackTrace();
				}
			} else if (audioAction == ServiceAction.ACTION_START
					.getValue()) {
				if (mediaPlayer != null) {
					mediaPlayer.start();
				}
                // A timer stop pauses at once after the start, pauses the watcher and reports the
                // audio as paused at lastPosition.
                if (PlayListController.getInstance().isTimerStop()) {
					if (mediaPlayer != null) {
						mediaPlayer.pause();
					}
					progressWatcher.pausePlay();

					if (audio != null) {
						audio.setState(3);
						mediaController.onPausePlay(audio, lastPosition);
					}
                }
			} else if (audioAction == ServiceAction.ACTION_PAUSE
					.getValue()) {
				if (mediaPlayer != null) {
					// The player is paused only while actually playing.
					if (isPlayingNow()) {
						mediaPlayer.pause();
					}
				}
				// The player is released only when the intent asks for it and playback is still
				// stopped. A plain pause keeps it for resuming.
				if (releasePlayer && state == State.Stopped) {
					releasePlayer(notifyCacheService);
				}
			}
		}

		@Override
		public void onLostAudioFocus(boolean canDuck) {
			long currentTimeInMillis = System.currentTimeMillis();
			// Losses within 1000 ms of the last accepted gain, or with no current post, are
			// ignored.
			if (currentTimeInMillis - lastFocusTime < 1000
					|| mediaController.getCurrentPlayPost() == null) {
				/**
				 * Get focus with too high frequency, we minimum the total
				 * frequency during play life
				 */
				return;
			}
			audioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

			// Only a Playing player reacts: a duckable loss lowers the volume to 0.1, and any
			// other loss disturbs play through the controller.
			if (state == State.Playing) {
				if (audioFocus == AudioFocus.NoFocusCanDuck) {
					mediaPlayer.setVolume(0.1F, 0.1F);
				} else {
					mediaController.disturb();
				}
			}
		}

		@Override
		public void onProgress() {
			// Progress reads are sent as ACTION_PROGRESS intents, so they run on the worker thread
			// in order with start and pause; nothing is sent without a player.
			if (mediaPlayer != null) {
				Intent intent = new Intent(AppContext.getContext(),
						AudioService.class);
				intent.putExtra(
						"me.papa.AudioService.INTENT_EXTRA_ACTION",
						ServiceAction.ACTION_PROGRESS.getValue());
				AppContext.getContext().startService(intent);
			}
		}

		@Override
		public void onSwitchStreamPlay(boolean loudspeaker) {
		}
	
	public AudioService() {
		super("AudioService");
        
        // Both are set up in the constructor, so the audio manager and the watcher exist before
        // any request.
        audioManager = (AudioManager) AppContext.getContext().getSystemService(Context.AUDIO_SERVICE);
        progressWatcher = new AudioProgressWatcher(this);
	}

	/**
	 * Fast forward interface
	 */
	public void startFastForward() {
		// Without a player or URI, any seek state is cleared; otherwise both directions are
		// cancelled and the first forward step is queued after 300 ms.
		if (!hasPlayableSource()) {
			clearAudioPlayMode();
		} else {
			fastSeeking = true;
			fastSeekAccelerate = true;
			progressHandler.removeMessages(msgFastBackward);
			progressHandler.removeMessages(msgFastForward);
			progressHandler.sendEmptyMessageDelayed(msgFastForward, 300);
		}
	}
	
	/**
	 * The interface to fast backward
	 */
	public void startFastBackward() {
		// Same as fast forward, in the backward direction.
		if (!hasPlayableSource()) {
			clearAudioPlayMode();
		} else {
			fastSeeking = true;
			fastSeekAccelerate = true;
			progressHandler.removeMessages(msgFastForward);
			progressHandler.removeMessages(msgFastBackward);
			progressHandler.sendEmptyMessageDelayed(msgFastBackward, 300);
		}
	}

	/**
	 * The interface to play local file 
	 */
	public void processPlayRequest(String searchedUrl) {
    	// An empty path or a missing file is ignored without any callback.
    	if (!TextUtils.isEmpty(searchedUrl)) {
    		File f = new File(searchedUrl);
    		if (f.exists()) {
    			playFile(f.length(), searchedUrl);
    		}
    	}
    }  
    
    /**
     * The interface to play local file with seek position
     */
	public void processPlayRequest(String searchedUrl, long seekTime, long lengTime) {
		// The watcher is cleared and any queued loudspeaker switch is dropped, so an old switch
		// cannot rebuild the new source.
		progressWatcher.clear();
    	progressHandler.removeMessages(msgSwitchStream);
    	if (!TextUtils.isEmpty(searchedUrl)) {
    		File f = new File(searchedUrl);
    		if (f.exists()) {
    			// Seek and length are set before the request so that startOrResumePlayback
    			// positions the new player at seekTime.
    			seekPosition = seekTime;
    			lengthMillis = lengTime;

    			startPlayRequest(false, f.length(), searchedUrl);
    		}
    	}
	}
    
	/**
	 * The interface to play internet file 
	 */
	public void processPlayUrlRequest(String videourl) {
		// While the timer has stopped the list, no URL plays; the replay starts at 0 with the last
		// known duration.
		if (!PlayListController.getInstance().isTimerStop()) {
			processPlayUrlRequest(videourl, 0, durationMillis);
		}
	}

	/**
	 * The interface to play internet file
	 */
	public void processPlayUrlRequest(String videourl, long seek, long length) {
		// URL entry point: isUrlSource is set true so that error and loudspeaker recovery reopen
		// through this method.
		progressWatcher.clear();
		progressHandler.removeMessages(msgSwitchStream);
		
		seekPosition = seek;
		lengthMillis = length;

		if (!TextUtils.isEmpty(videourl)) {
			isUrlSource = true;
			boolean reseted = false;
			if (!StringUtils.equalsIgnoreCase(videourl, sourceUrl)) {
				reseted = true;
				sourceUrl = videourl;
			}
			if (audioFocusHelper == null) {
				/**
				 *  The AudioFocusHelper needs Froyo or later.
				 */
				if (Utils.hasFroyo()) {
					audioFocusHelper = new AudioFocusHelper(this);
				} else {
					audioFocus = AudioFocus.Focused;
				}
			}
			requestAudioFocus();
			performRemoteControl();
			registerSensor();

			// The existing player is reused only for the same source, compared ignoring case,
			// while it is Paused. Any other source gets a new player.
			if (state == State.Paused && reseted == false) {
				// The resume here seeks and starts on the calling thread, without going through
				// startOrResumePlayback or the ACTION_START intent.
				mediaPlayer.seekTo((int) seekPosition);
				progressWatcher.startPlay();
                mediaPlayer.start();
				seekToStart = false;
				state = State.Playing;

				onPlayStateChange();
			} else {
				state = State.Stopped;
				watching = true;
				try {
					prepareNewPlayer();
					// Local paths and loopback URLs are given to the player as they are; other
					// URLs are rewritten by the stream proxy after it is resumed.
					if (videourl.startsWith("/") || 
							videourl.startsWith("http://127.0.0.1")) {
						// no need to proxy
					} else {
						// network resource
						StreamProxy.getInstance().resume();
						videourl = StreamProxy.getInstance().createPlayUri(videourl);
					}

					// playingUri holds the URI the player was given, which is the proxied one for
					// network sources.
					playingUri = videourl;

                    mediaPlayer.setDataSource(playingUri);
                    mediaPlayer.prepareAsync();

					state = State.Preparing;
					onPlayStateChange();
				} catch (Throwable tt) {
					tt.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stop playing media player interface
	 */
	public void processStopRequest(boolean force) {
		// The watcher stops only when forced. State is set to Stopped before the intent is sent,
		// because onHandleIntent releases the player and pauses the proxy only while Stopped; a
		// new play started before the intent is handled keeps its player.
		if (progressWatcher != null
				&& force) {
			progressWatcher.stopPlay();
		}
		state = State.Stopped;
		Intent intent = new Intent(AppContext.getContext(),
				AudioService.class);
		intent.putExtra(
				"me.papa.AudioService.INTENT_EXTRA_ACTION",
				ServiceAction.ACTION_PAUSE.getValue());
		intent.putExtra(
				"me.papa.AudioService.INTENT_EXTRA_PARAM_RELEASE",
				true);
		intent.putExtra(
				"me.papa.AudioService.INTENT_EXTRA_PARAM_STREAM",
				true);
		AppContext.getContext().startService(intent);
		onPlayStateChange();

		// Focus and the sensor are given up right away, without waiting for the worker thread.
		abandonAudioFocus();

		if (sensorController != null) {
			sensorController.unregisterSensorListener();
		}
	}

    /**
     * Pauses playback if currently playing, or the start of a player still preparing
     */
	@SuppressLint("InlinedApi")
	public void processPauseRequest() {
		// The sensor is always dropped here, and the remote control shows paused on Ice Cream
		// Sandwich and later.
		unregisterSensorIfDone(true);

		if (remoteControlClient != null
				&& Utils.hasIceCreamSandwich()) {
			// 2: paused
			remoteControlClient.setPlaybackState(2);
		}

		try {
			// While Playing, the watcher and listeners are paused at the playing progress, and the
			// pause runs on the worker thread without the release flag, so the player is kept for
			// resuming.
			if (state == State.Playing) {
				progressWatcher.pausePlay();

				AudioInfo audio = mediaController.getActiveAudio();
				mediaController.doPausePlay(audio, mediaController.getPlayingProgress());
				mediaController.onPausePlay(audio, mediaController.getPlayingProgress());

				Intent intent = new Intent(
						AppContext.getContext(),
						AudioService.class);
				intent.putExtra(
						"me.papa.AudioService.INTENT_EXTRA_ACTION",
						ServiceAction.ACTION_PAUSE.getValue());
				AppContext.getContext().startService(intent);

				state = State.Paused;
				onPlayStateChange();
			} else if (state == State.Preparing) {
				// paused before the player is ready: onPrepared leaves it paused instead of starting,
				// and the audio is paused, so that the next play resumes it
				state = State.PreparePaused;
				mediaController.doPausePlay(mediaController.getActiveAudio(), mediaController.getPlayingProgress());
				onPlayStateChange();
			}
		} catch (Throwable tt) {
			tt.printStackTrace();
		}
	}

	public void pause() {
		// Alias used by callers that pause through the generic control methods.
		processPauseRequest();
	}

	/**
	 * Goes on from a pause with the player already prepared; in any other state nothing happens.
	 */
	public void resume() {
		// Keeps the player's current position unless a pending seek rule in startOrResumePlayback
		// applies.
		if (state == State.Paused && mediaPlayer != null) {
			startOrResumePlayback();
			onPlayStateChange();
		}
	}

	public void play() {
		resume();
	}

	public void stop() {
		// A forced stop, so the progress watcher is stopped as well.
		processStopRequest(true);
	}

	public void notifyPlayStateChanged() {
		onPlayStateChange();
	}

	/**
	 * Plays a short raw resource on its own player, released when it completes.
	 */
	public void playSound(int resId) {
		// Uses its own player, separate from the main player, its state and audio focus; create
		// returning null means no sound plays, and each sound player releases itself when done.
		MediaPlayer soundPlayer = MediaPlayer.create(AppContext.getContext(), resId);
		if (soundPlayer != null) {
			soundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			soundPlayer.start();
		}
	}

	/**
	 * Stop current play, notify all data and ui adapters
	 */
	public void stopCurrPlay() {
		// A non-forced stop leaves the watcher running; stop callbacks are sent with false, and
		// the state is reported again.
		processStopRequest(false);
		mediaController.doStopPlay(mediaController.getActiveAudio(), false);
        mediaController.onStopPlay(mediaController.getActiveAudio(), false);
		onPlayStateChange();
	}

	/**
	 * Makes the next playback start from the beginning.
	 */
	public void reset() {
		// Takes effect on the next startOrResumePlayback, which seeks to 0 and then clears the
		// flag.
		seekToStart = true;
	}

	/**
	 * Notify the controller of the current play state
	 */
	public void onPlayStateChange() {
		// Non-post active audio is always reported as Stopped and not playing; otherwise Playing
		// and Preparing count as playing, so Preparing is reported with setPlaying(true).
		if (mediaController.getActiveAudio() != null 
				&& !mediaController.getActiveAudio().isPostAudio()) {
			mediaController.setPlaying(false);
			mediaController.onPlayStateChange(State.Stopped);
		} else {
			if (state == State.Playing || state == State.Preparing) {
				mediaController.setPlaying(true);
				mediaController.onPlayStateChange(state);
			} else {
				mediaController.setPlaying(false);
				mediaController.onPlayStateChange(state);
			}
		}
	}

	/**
	 * Jump to play requested position
	 */
	public void seekTo(int seek) {
		// Ignored without a player, and seek errors are only printed.
		if (mediaPlayer != null) {
			try {
				mediaPlayer.seekTo(seek);
			} catch (Throwable tt) {
				tt.printStackTrace();
			}
		}
	}

	/**
	 * Skipped for non-post audio; needs Ice Cream Sandwich and a post with an id. The media button
	 * receiver is registered on each call, and the client is created once with a broadcast
	 * PendingIntent to that receiver. Metadata goes out first without art, and then the large
	 * image is loaded asynchronously.
	 */
	@TargetApi(14)
	public void performRemoteControl() {
		AudioInfo info = mediaController.getActiveAudio();
		PostInfo postInfo = mediaController.getCurrentPlayPost();
		if (info != null && !info.isPostAudio()) {
			return;
		}
		if (Utils.hasIceCreamSandwich() 
				&& postInfo != null 
				&& !TextUtils.isEmpty(postInfo.getId())) {
			ComponentName myEventReceiver = new ComponentName(
					AppContext.getContext(),
					MediaButtonReceiver.class);
			MediaButtonHelper.registerMediaButtonEventReceiverCompat(
					audioManager, myEventReceiver);
			if (remoteControlClient == null) {
				Intent mediaButtonIntent = new Intent(
						Intent.ACTION_MEDIA_BUTTON);
				mediaButtonIntent.setComponent(myEventReceiver);
				remoteControlClient = new RemoteControlClientCompat(
						PendingIntent.getBroadcast(
								AppContext.getContext(), 0, mediaButtonIntent, 0));
				RemoteControlHelper.registerRemoteControlClient(audioManager,
						remoteControlClient);
			}
			// 3: playing
			remoteControlClient.setPlaybackState(3);
			// previous | play | pause | stop | next
			remoteControlClient
					.setTransportControlFlags(181);

			updateMetadataArt(null);
			/**
			 * Start loading image async
			 */
			imageUrl = mediaController.getCurrentPlayPost().getImageLarge();
			if (!TextUtils.isEmpty(imageUrl)) {
				// The previous task's callback is detached, so an image still loading for an
				// earlier post cannot replace the new one.
				if (imageLoadTask != null) {
					imageLoadTask.removeCallback(imageCallback);
					imageLoadTask = null;
				}
				imageCallback = new PaImageCache.BitmapCallback() {
					
					@Override
					public void onProgress(String url, int progress) {
					}
					
					@Override
					public void onFinished() {
					}
					
					@Override
					public void onBitmapLoaded(String url, Bitmap bitmap,
							boolean immediate) {
						if (StringUtils.equals(imageUrl, url)) {
							Bitmap theBitmap = bitmap;
							if (theBitmap != null) {
								// Two scaled copies are made: 0.8 for the remote control and 0.3
								// for the notification; for example, a 500x400 image gives 400x320
								// and 150x120.
								Bitmap remoteViewImage = Bitmap
										.createScaledBitmap(theBitmap,
												(int) (theBitmap.getWidth() * 0.8),
												(int) (theBitmap.getHeight() * 0.8),
												true);
								updateMetadataArt(remoteViewImage);
								Bitmap notificationImage = null;
								notificationImage = Bitmap
										.createScaledBitmap(theBitmap,
												(int) (theBitmap.getWidth() * 0.3),
												(int) (theBitmap.getHeight() * 0.3),
												true);
								updateNotificationArt(notificationImage);
							}
						}
					}
					
					@Override
					public void onTaskStarted(PaImageCache.LoadBitmapTask task) {
						// The task is kept only if it is loading the current artwork URL.
						if (StringUtils.equals(imageUrl, task.getUrl())) {
							imageLoadTask = task;
						}
					}
				};
				PaImageCache.getInstance(
						).loadBitmap(imageUrl, imageCallback, false, false);
			}
		}
	}

	/**
	 * Clear the remote control metadata
	 */
	public void clearRemoteControlClientCompat() {
		// Starts from the existing metadata and clears it; nothing happens before the client
		// exists.
		if (remoteControlClient != null) {
			RemoteControlClientCompat.MetadataEditorCompat editor = remoteControlClient.editMetadata(false);
			editor.clear();
            editor.apply();
		}
	}

	@Override
	public void onStart() {
	}

	/**
	 * Get progress watcher
	 * @return progress watcher
	 */
	public AudioProgressWatcher getProgressWatcher() {
		return progressWatcher;
	}

	/**
	 * Sync state
	 * @param state synced to set play state
	 */
	public void setState(State state) {
		// Sets the state without notifying anyone; call notifyPlayStateChanged to report it.
		this.state = state;
	}

	/**
	 * Sync spectrum visualizer
	 * @param spectrumVisualizer set visualizer
	 */
	public void setSpectrum(SpectrumVisualizer spectrumVisualizer) {
		// The old visualizer is disabled; the new one starts at once only while Playing with a
		// player, and otherwise it waits for onPrepared.
		if (this.spectrumVisualizer != null) {
			this.spectrumVisualizer.disabled();
		}
		
		this.spectrumVisualizer = spectrumVisualizer;
		if (this.spectrumVisualizer != null 
				&& getState() == State.Playing && mediaPlayer != null) {
			this.spectrumVisualizer.start(mediaPlayer.getAudioSessionId());
		}
	}

	/**
	 * Get current play state
	 * @return current play state
	 */
	public State getState() {
		return state;
	}

	/**
	 * Whether visit in forward only
	 * @return forward only or not
	 */
	public boolean isForwardOnly() {
		// onPrepared sets this back to true for each new player.
		return forwardOnly;
	}

	/**
	 * Set jump back available
	 * @param forwardOnly forward only or not
	 */
	public void setForwardOnly(boolean forwardOnly) {
		// A false value lasts only until the next player is prepared.
		this.forwardOnly = forwardOnly;
	}

	/**
	 * Plays a local WAV file between two offsets into its data, through the WAV player.
	 */
	public void playRange(String path, long rangeStart, long rangeEnd) {
		// Handled entirely by WavPlayController; the main player, its state and audio focus are
		// left untouched.
		WavPlayController.getInstance().start(path, rangeStart, rangeEnd);
	}

	/**
	 * Moves the bounds of the range that playRange is playing.
	 */
	public void setRange(long rangeStart, long rangeEnd) {
		// Passed straight to WavPlayController without any check here.
		WavPlayController.getInstance().setWavPlayerRange(rangeStart, rangeEnd);
	}
}
