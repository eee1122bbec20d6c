/*
 * Runs audio playback as an Android service. Bound clients send numbered commands through
 * AudioBinder.onTransact, which reads the arguments from the Parcel and forwards them to the held
 * AudioService. Started intents toggle, replay or clear the current post through MediaController.
 * Downloads go through AudioFetcher and report back to MediaController via downloadListener.
 * onCreate builds the AudioService, starts the stream proxy, registers the headset receiver and
 * the media button, and asks AudioProgressStoreService to read saved progress; onDestroy undoes
 * these steps and asks it to save.
 */
package me.papa.service;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import me.papa.AppContext;
import me.papa.audio.AudioProgressStore;
import me.papa.audio.SpectrumVisualizer;
import me.papa.audio.StreamProxy;
import me.papa.audio.utils.AudioFetcher;
import me.papa.controller.MediaController;
import me.papa.controller.OfflineController;
import me.papa.controller.PlayListController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.model.AudioInfo;
import me.papa.receiver.MediaButtonReceiver;
import me.papa.utils.StringUtils;

public class AudioPlayService extends Service {
	/**
	 * Codes are built from COMMAND_PLAY: PAUSE 2, REPLAY 3, PROGRESS_TO 4, DOWNLOAD 5, STOP 6,
	 * FORWARD 7, REWIND 8, STOP_STREAM 9 and STOP_NOTCALLBACK 10. Each value stays distinct even
	 * though they are not declared in order.
	 */
	public static final int COMMAND_PLAY = 1;
	public static final int COMMAND_PAUSE = 2;
	public static final int COMMAND_REPLAY = COMMAND_PLAY + 2;
	public static final int COMMAND_PROGRESS_TO = COMMAND_PLAY + 3;
	public static final int COMMAND_DOWNLOAD = COMMAND_PLAY + 4;
	public static final int COMMAND_STOP = COMMAND_PLAY + 5;
	public static final int COMMAND_STOP_STREAM = COMMAND_PLAY + 8;
	public static final int COMMAND_FORWARD = COMMAND_PLAY + 6;
	public static final int COMMAND_REWIND = COMMAND_PLAY + 7;
	public static final int COMMAND_STOP_NOTCALLBACK = COMMAND_PLAY + 9;
	public static final String ARGUMENT_KEY_PAUSE_OTHER = "me.papa.AudioPlayService.ARGUMENT_KEY_PAUSE_OTHER";
	public static final String ACTION_PLAY_PAUSE = "me.papa.AudioPlayService.ACTION_PLAY_PAUSE";
	public static final String ACTION_CLEAR = "me.papa.AudioPlayService.ACTION_CLEAR";
	public static final String ACTION_REPLAY = "me.papa.AudioPlayService.ACTION_REPLAY";

	private AudioService audioService;
	/**
	 * Registered in onCreate for headset-plug and connectivity broadcasts, but it acts only on
	 * headset plug, and only while the phone reports no call in progress; any Throwable is logged
	 * and swallowed.
	 */
	private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
					int state = intent.getIntExtra("state", 0);
					TelephonyManager tManager = (TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE);
					if (tManager != null) {
						if (tManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
							// A state extra of 1 (headset plugged in) resumes disturbed playback.
							// A state of 0 (headset pulled out) first records progress for audio
							// whose id contains MAGIC_AUDIO_ID, then calls disturb; a missing
							// extra also reads as 0.
							if (state == 1) {
								MediaController.getInstance()
										.resumeDisturbPlay();
							} else if (state == 0) {
								AudioInfo info = MediaController.getInstance()
										.getActiveAudio();
								if (info != null
										&& info.getId().contains(
												"MAGIC_AUDIO_ID")) {
									AudioProgressStore.getInstance().add(
											info.getId(),
											MediaController.getInstance()
													.getPlayingProgress());
								}
								MediaController.getInstance().disturb();
							}
						}
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	};

	private AudioFetcher.OnDownloadListener downloadListener = new AudioFetcher.OnDownloadListener() {
		@Override
		public void onDownloadComplete(String url, String result) {
			MediaController mc = MediaController.getInstance();
			// An empty result means the download failed; that, or having no active audio, stops
			// playback with callbacks. A result whose URL differs from the active audio's is
			// dropped, so a late download for a track no longer active does not replace the
			// current file path.
			if (TextUtils.isEmpty(result) || mc.getActiveAudio() == null) {
				mc.doStopPlay(mc.getActiveAudio(), true);
				mc.onStopPlay(mc.getActiveAudio(), true);
			} else {
				if (StringUtils.equals(mc.getActiveAudio().getUrl(), url)) {
					mc.getActiveAudio().setFilePath(result);
					mc.doDownloadFinished(mc.getActiveAudio());
					mc.onDownloadFinished(mc.getActiveAudio());
				}
			}
		}
	};

	private void reRegisterMediaButton() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			ComponentName mRemoteControlResponder = new ComponentName(
					getPackageName(), MediaButtonReceiver.class.getName());
			audioManager.registerMediaButtonEventReceiver(mRemoteControlResponder);
		}
	}

	private void sendPendingIntent(PendingIntent pi, Context context, Intent intent) {
		try {
			pi.send(context, 0, intent);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void downloadAudio(String url) {
		MediaController mc = MediaController.getInstance();
		// The start callbacks fire before the asynchronous fetch begins, so listeners see the
		// download start before downloadListener can report completion.
		mc.doDownloadStart(mc.getActiveAudio());
		mc.onDownloadStart(mc.getActiveAudio());
		AudioFetcher.downloadAudioAsync(url, downloadListener);
	}

	public AudioService getAudioService() {
		return audioService;
	}

	/**
	 * The player is the AudioService this service holds.
	 */
	public AudioService getAudioPlayer() {
		return getAudioService();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new AudioBinder();
	}

	public class AudioBinder extends Binder {
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) {
			switch (code) {
			case COMMAND_PLAY:
				// PLAY parcel layout is an int flag (0 for a local file path, anything else for a
				// stream URL), the path or URL string, then the total duration and current
				// progress as longs. A negative total skips positioning: for example, flag 0,
				// "/x.mp3", -1, 0 calls processPlayRequest("/x.mp3") alone.
				boolean needResume = data.readInt() == 0;
				if (needResume) {
					String filePath = data.readString();
					long totalDuration = data.readLong();
					long currentProgress = data.readLong();

					if (totalDuration >= 0) {
						getAudioService().processPlayRequest(filePath,
								totalDuration, currentProgress);
					} else {
						getAudioService().processPlayRequest(filePath);
					}
				} else {
					String url = data.readString();
					long totalDuration = data.readLong();
					long currentProgress = data.readLong();

					if (totalDuration >= 0) {
						getAudioService().processPlayUrlRequest(url,
								totalDuration, currentProgress);
					} else {
						getAudioService().processPlayUrlRequest(url);
					}
				}
				break;
			case COMMAND_REPLAY:
				// Reset first so the replay starts on a fresh player. The parcel must carry a
				// non-null AudioInfo, and isStreamAudio chooses between its file path and its URL.
				getAudioService().reset();
				AudioInfo info = data.readParcelable(AudioInfo.class
						.getClassLoader());

				if (!info.isStreamAudio()) {
					getAudioService().processPlayRequest(info.getFilePath());
				} else {
					getAudioService().processPlayUrlRequest(info.getUrl());
				}
				break;
			case COMMAND_PAUSE:
				getAudioService().processPauseRequest();
				break;
			case COMMAND_STOP:
			// STOP and STOP_STREAM both stop with callbacks, while STOP_NOTCALLBACK only pauses
			// the player. PROGRESS_TO, FORWARD and REWIND reach default and do nothing here.
			case COMMAND_STOP_STREAM:
				getAudioService().processStopRequest(true);
				break;
			case COMMAND_STOP_NOTCALLBACK:
				getAudioService().pausePlayer();
				break;
			case COMMAND_DOWNLOAD:
				String url = data.readString();
				downloadAudio(url);
				break;
			default:
				break;
			}
			// Returns false for every code, handled or not.
			return false;
		}

		public AudioPlayService getService() {
			return AudioPlayService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The AudioService has to exist before the setSpectrum call below, which reaches it
		// through getAudioService.
		setAudioService(new AudioService());
		StreamProxy.getInstance().start();
		PlayListController.getInstance();
		IntentFilter hi = new IntentFilter();
		hi.addAction(Intent.ACTION_HEADSET_PLUG);
		hi.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(headsetReceiver, hi);
		if (SpectrumVisualizer.isEnable()) {
			getAudioService()
					.setSpectrum(SpectrumVisualizer.getInstance());
		}
		OfflineController.getInstance();
		// Loads saved progress on the store service's worker thread; onDestroy sends the matching
		// TYPE_SAVE.
		AudioProgressStoreService.start(AudioProgressStoreService.TYPE_READ);
	    registerMediaButton();
	}
	
	@Override
	public void onDestroy() {
		StreamProxy.getInstance().stop();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(headsetReceiver);
		MySqlLiteDataBase.getInstance().close();
		if (SpectrumVisualizer.isEnable()) {
			SpectrumVisualizer.getInstance().destory();
			getAudioService().setSpectrum(null);
		}
		OfflineController.getInstance().destroy();
		AudioProgressStoreService.start(AudioProgressStoreService.TYPE_SAVE);
		reRegisterMediaButton();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			MediaController mc = MediaController.getInstance();
			if (StringUtils.equals(action, ACTION_PLAY_PAUSE)) {
				// Ignored when nothing is current or the current audio is still preparing.
				// Otherwise the current post becomes the active audio, with the previous post and
				// audio kept as the last ones, and that audio's state then chooses between pause
				// and play.
				if (mc.getCurrentPlayPost() != null
						&& mc.getCurrentPlayPost().getAudio().getState() != AudioInfo.PREPARE) {
					mc.setLastPost(mc.getCurrentPlayPost());
					mc.setLastActiveAudio(mc.getActiveAudio());
					mc.setActiveAudio(mc.getCurrentPlayPost().getAudio());
					boolean isPlaying = mc.getActiveAudio().getState() == AudioInfo.PLAYING;
					if (isPlaying) {
						mc.pause();
					} else {
						mc.play(mc.getActiveAudio());
						mc.getActiveAudio().setState(2);
					}
				}
			} else if (StringUtils.equals(action, ACTION_REPLAY)) {
				if (mc.getCurrentPlayPost() != null
						&& mc.getCurrentPlayPost().getAudio().getState() != AudioInfo.PREPARE) {
					mc.setLastPost(mc.getCurrentPlayPost());
					mc.setLastActiveAudio(mc.getActiveAudio());
					mc.setActiveAudio(mc.getCurrentPlayPost().getAudio());
					MediaController.getInstance().replay(mc.getActiveAudio());
				}
			} else if (StringUtils.equals(action, ACTION_CLEAR)) {
				mc.forceStopAudio(true);
			}
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// only to deliver a null intent, which is why the null check above exists.
		return START_NOT_STICKY;
	}

	public void registerMediaButton() {
		// Same registration as reRegisterMediaButton, which onDestroy uses, except that here
		// exceptions from AudioManager are caught and logged.
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			ComponentName mRemoteControlResponder = new ComponentName(
					getPackageName(), MediaButtonReceiver.class.getName());
			try {
				audioManager
						.registerMediaButtonEventReceiver(mRemoteControlResponder);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setAudioService(AudioService audioService) {
		this.audioService = audioService;
	}

	@TargetApi(16)
	public void stopOtherMusic() {
		// Builds a media-stop key-down event and sends it as an ACTION_MEDIA_BUTTON broadcast
		// through a PendingIntent. The intent passed to send fills in the extras, including
		// ARGUMENT_KEY_PAUSE_OTHER set to true, and send failures are only logged.
		KeyEvent pressEvent = new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_MEDIA_STOP);

		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Intent otherPlayer = new Intent(Intent.ACTION_MEDIA_BUTTON);
		PendingIntent pi = PendingIntent.getBroadcast(AppContext.getContext(),
				0, otherPlayer, 0);
		intent.putExtra(Intent.EXTRA_KEY_EVENT, pressEvent);
		intent.putExtra(ARGUMENT_KEY_PAUSE_OTHER, true);
		sendPendingIntent(pi, AppContext.getContext(), intent);
	}
}
