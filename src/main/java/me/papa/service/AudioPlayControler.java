/*
 * Coordinates audio playback between the UI and a bound AudioPlayService. Commands go to the
 * service as one-way Binder transactions whose arguments are packed into a Parcel. Alongside that
 * it tracks the active and previous AudioInfo and the current post's PlayAudioInfo, stores
 * per-audio positions in AudioProgressStore and keeps the play notification in step. Instances
 * come from fromContext, and nothing reaches the service until setMusicBinder has supplied a
 * binder. switchActiveAudio must run before playAudio, because playAudio and buildNotification
 * read the active audio and currPlayInfo that it sets.
 */
package me.papa.service;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.File;

import me.papa.AppContext;
import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.audio.AudioProgressStore;
import me.papa.audio.AudioUtils;
import me.papa.cache.PaImageCache;
import me.papa.listener.OnAudioProcessListener;
import me.papa.model.AudioInfo;
import me.papa.model.PlayAudioInfo;
import me.papa.model.PostInfo;
import me.papa.notification.NotificationHelper;
import me.papa.player.audioplayer.AudioFetcher;
import me.papa.utils.AudioHelper;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;

/**
 * Most OnAudioProcessListener overrides only pass the call on to onAudioProcessListener; onInfo
 * and onAudioCompletedAt also change state or notify playStateChangeListener.
 */
public class AudioPlayControler implements OnAudioProcessListener {
    // 播放状态变化
    private PlayStateChange playStateChangeListener;
    /**
     * Set through setMusicBinder. getAudioPlayService casts it to AudioPlayService.AudioBinder, so
     * it must come from a local binding to that service. While it is null, every call that reaches
     * the service does nothing.
     */
    private IBinder musicBinder;
    // 播放定时
    private AudioPlayControler$PlayTime playTime = AudioPlayControler$PlayTime.PLAYER_TIMER_SHUTDOWN;
    /**
     * togglePlayMode switches this between MODE_DEFAULT and MODE_SIGLE_CYCLE, and
     * switchActiveAudio puts it back to MODE_DEFAULT whenever a different audio becomes current.
     */
    private PlayMode playMode = PlayMode.MODE_DEFAULT;
    /**
     * Called only from triggerPlayTimer, and only when it is not null.
     */
    private PlayTimerCallBack playTimerCallBack;
    private OnAudioProcessListener onAudioProcessListener;
    private NotificationHelper notificationHelper;
    /**
     * Null until a post is switched to or after clearCurrent; while it is null buildNotification
     * returns null and every *PostById call is ignored.
     */
    private PlayAudioInfo currPlayInfo; // 当前上下文的播放信息
    /**
     * switchActiveAudio copies currPlayInfo into this just before replacing it; within this class
     * it is only read back through its getter.
     */
    private PlayAudioInfo lastPostInfo; // 上次播放的动态
    // 暂停播放时的进度
    private int pausePostProgress;
    // 当前播放进度
    private int playingProgress;
    // 是否在播放
    private boolean playing;
    /**
     * Written only through its setter, which updateActivePostMaxLength calls only while the active
     * audio is a post.
     */
    private int activePostMaxLength; // 动态声音最长时长
    // 当前播放的Audio
    private AudioInfo activeAudioInfo;
    // 上次播放的AudioInfo
    private AudioInfo lastActiveAudioInfo;

    /**
     * The helper is created once here and never replaced, so notificationHelper is never null
     * afterwards.
     */
    public AudioPlayControler(Context context) {
        super();
        notificationHelper = new NotificationHelper(context);
    }

    /**
     * Builds the play notification from currPlayInfo, with the post's formatted time and the audio
     * length joined by " / " as the detail line. playAudio passes the returned Notification to
     * startForeground; every other caller ignores it.
     */
    private Notification buildNotification(String trackName, String tickerText,
            Bitmap bitmap, boolean pauseShown, boolean forceDeleteBitmap) {
        // Without current play info there is nothing to show, so callers get null.
        if (this.currPlayInfo == null) {
            return null;
        }

        return notificationHelper.updatePlayNotification(
                StringUtils.nullToEmpty(trackName).toString(),
                StringUtils.nullToEmpty(tickerText).toString(),
                Utils.formatTime(this.currPlayInfo.getTime(), AppContext.getContext())
                        + " / "
                        + Utils.getAudioTimeStr(this.currPlayInfo.getAudioInfo().getLength(),
                                true), bitmap, pauseShown,
                forceDeleteBitmap, this.currPlayInfo.getPostId());
    }

    /**
     * Looks the controller up under a custom service name, first on the given context and then on
     * the application context; if neither returns one it throws, so it never returns null.
     */
    public static AudioPlayControler fromContext(Context context) {
        AudioPlayControler controller = (AudioPlayControler) context
                .getSystemService("me.papa.AudioPlayControler");
        if (controller == null)
            controller = (AudioPlayControler) context
                    .getApplicationContext().getSystemService(
                            "me.papa.AudioPlayControler");
        if (controller == null)
            throw new IllegalStateException("AudioPlayControler not available");
        return controller;
    }

    /**
     * Sends COMMAND_PLAY with a source and a start position and returns true only if musicBinder
     * was set. The Parcel carries an int flag, the local path or the URL, startPosition and then
     * -1. For example, a stream audio with no file path and no downloaded file gives hasFile 0 and
     * useStream 1, so its URL is sent.
     */
    private boolean playAudio(AudioInfo audioInfo, long startPosition) {
        boolean played = false;
        if (this.musicBinder != null) {
            // A stopped audio is moved to PREPARE and passed to loadAudio before the command goes
            // out; that PREPARE state also makes the check further down set the ticker text.
            if (audioInfo.getPlayState() == AudioInfo.STOPPED) {
                if (audioInfo != null) {
                    audioInfo
                            .setPlayState(AudioInfo.PREPARE);
                }
                loadAudio(audioInfo);
            }
            // Parcel.obtain takes a parcel from a shared pool, so it is recycled once the
            // transaction has been sent.
            Parcel parcel = Parcel.obtain();
            // hasFile stays 1 while a local file is known: either already set, or found in the cache and
            // stored back into the audio.
            int hasFile = 1;
            // If no path is set, the downloaded-file location for the URL is checked, and a file
            // found there is stored on the audio for later calls.
            if (TextUtils.isEmpty(audioInfo.getFilePath())) {
                File downloadedFile = AudioUtils.getDownloadedFile(audioInfo.getUrl());
                if (downloadedFile.exists()) {
                    audioInfo.setFilePath(downloadedFile.getPath());
                } else {
                    hasFile = 0;
                }
            }
            // Streaming is used only when the audio allows streaming and no local file is known,
            // so a downloaded stream audio plays from disk.
            int useStream = 0;
            if (audioInfo.isStreamAudio()) {
                if (hasFile == 0) {
                    useStream = 1;
                }
            }
            parcel.writeInt(useStream);
            if (useStream == 0) {
                parcel.writeString(audioInfo.getFilePath());
            } else {
                parcel.writeString(audioInfo.getUrl());
            }

            // playWithSavedProgress passes -1 when no usable saved position exists.
            parcel.writeLong(startPosition);
            parcel.writeLong(-1L);
            try {
                // With FLAG_ONEWAY the call returns without waiting for the service and no reply
                // parcel is used.
                this.musicBinder.transact(AudioPlayService.COMMAND_PLAY, parcel, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            parcel.recycle();
            // The playing flag is set as soon as the command has been sent, without waiting for
            // the service to report that playback started.
            setPlaying(true);
            if (audioInfo.isPost()) {
                // The ticker text is set only when no audio was active before or when this audio
                // has just gone to PREPARE, that is on a fresh start; otherwise it stays null.
                String secondLine = null;
                if ((this.lastActiveAudioInfo == null)
                        || (audioInfo.getPlayState() == AudioInfo.PREPARE))
                    secondLine = this.currPlayInfo.getName();
                // A post's playback is put in the foreground with a notification that shows the
                // pause control.
                if (getAudioPlayService() != null)
                    getAudioPlayService().startForeground(NotificationHelper.PLAY_NOTIFICATON_ID_NORMAL,
                            buildNotification(this.currPlayInfo.getName(), secondLine, null, true, false));
                final PlayAudioInfo playInfo = this.currPlayInfo;
                // Before Honeycomb the method returns here, so the notification is not rebuilt
                // with an image.
                if ((!Utils.hasHoneycomb()) || (playInfo == null))
                    return true;
                // Looks the post's feed image up in the image cache by its key.
                Bitmap feedImageBmp = PaImageCache.getInstance(AppContext.getContext())
                        .getBitmap(new String[]{playInfo.getFeedImage()});
                // A cached image is scaled to a square of notification_image_size on each side,
                // for example 64 by 64 px if the dimension is 64 px; without one the notification
                // is rebuilt with no image.
                if (feedImageBmp != null)
                    buildNotification(playInfo.getName(), null, Utils
                            .scaleBitmap(feedImageBmp, ViewUtils.getDimensionPixelSize(
                                    AppContext.getContext(),
                                    R.dimen.notification_image_size),
                                    ViewUtils.getDimensionPixelSize(AppContext.getContext(),
                                            R.dimen.notification_image_size)),
                            true, true);
                else
                    buildNotification(playInfo.getName(), null, null,
                            true, true);
            } else if ((Utils.hasHoneycomb())
                    && (getNotificationHelper().isPlayNotificationShown())) {
                // For audio that is not a post, a notification that is already showing is
                // refreshed with pauseShown false.
                buildNotification(this.currPlayInfo.getName(), null, null,
                        false, false);
            }
            played = true;
        }
        return played;
    }

    /**
     * Records a position only for post audio; for other audio, or null, it does nothing.
     */
    public static void savePlayProgress(AudioInfo audioInfo,
            int position) {
        if ((audioInfo != null) && (audioInfo.isPost())) {
            audioInfo.setCurrPositon(position);
            AudioProgressStore.getInstance().add(audioInfo);
        }
    }

    public static void resetToPreparing(AudioInfo audioInfo) {
        if (audioInfo != null) {
            audioInfo.setPlayState(AudioInfo.PREPARE);
        }
    }

    /**
     * Like the other pass-through overrides, this does nothing when no onAudioProcessListener has
     * been set.
     */
    @Override
    public final void onProcessStart() {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onProcessStart();
        }
    }

    /**
     * 更新动态音最大时长
     * 
     * @param maxLength
     */
    public final void updateActivePostMaxLength(int maxLength) {
        // The maximum length is kept only while the active audio is a post; for other audio, or
        // none, the call is dropped.
        if (getActiveAudioInfo() != null
                && getActiveAudioInfo().isPost()) {
            setActivePostMaxLength(maxLength);
        }
    }

    @Override
    public final void loadAudio(AudioInfo audioInfo) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.loadAudio(audioInfo);
        }
    }

    @Override
    public final void loadAudioAt(AudioInfo audioInfo, int index) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.loadAudioAt(audioInfo, index);
        }
    }

    /**
     * 切换当前播放音频
     * 
     * @param audioInfo
     * @param postInfo
     */
    public final void switchActiveAudio(AudioInfo audioInfo,
            PostInfo postInfo) {
        // Makes audioInfo the active audio. If audioInfo is a post it also replaces currPlayInfo,
        // which makes postInfo required in that case. A null audioInfo changes nothing.
        if (audioInfo != null) {
            // A new AudioInfo object with the same id as the current one takes over the current
            // object's play state, so the list shows the real state.
            if (isCurrentAudio(audioInfo)) {
                audioInfo.setPlayState(getCurrPlayInfo()
                        .getAudioInfo().getPlayState());
            } else {
                // 更换音频时停止正在播放的音频
                if (isPlaying()) {
                    // Switching to a different audio stops whatever is playing first. Failures are
                    // only printed, and the switch goes on anyway.
                    try {
                        this.musicBinder.transact(
                                11, null, null, IBinder.FLAG_ONEWAY);
                    } catch (RemoteException ex1) {
                        ex1.printStackTrace();
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                // 重置播放模式
                playMode = PlayMode.MODE_DEFAULT;
            }
            // Only posts replace currPlayInfo; after a switch to non-post audio, currPlayInfo
            // still describes the last post.
            if (audioInfo.isPost()) {
                setLastPostInfo(currPlayInfo);
                setCurrPostInfo(postInfo);
            }
            // 更换后要保存上一个
            setLastActiveAudioInfo(activeAudioInfo);
            setActiveAudioInfo(audioInfo);
            // 上一个声音仍在准备播放状态时将其置为停止
            if (getLastActiveAudioInfo() != null
                    && !StringUtils.equals(getLastActiveAudioInfo()
                            .getId(), audioInfo.getId())
                    && getLastActiveAudioInfo().getPlayState() == AudioInfo.PREPARE) {
                getLastActiveAudioInfo().setPlayState(
                        AudioInfo.STOPPED);
            }
        }
    }

    /**
     * Passes currPlayInfo to the listener, and that value can be null.
     */
    public final void dispatchPlayState(AudioHelper.State playState) {
        if (playStateChangeListener != null) {
            playStateChangeListener.onPlayStateChanged(getCurrPlayInfo(), playState);
        }
    }

    /**
     * Does nothing when there is no active audio or it is already STOPPED. For a post it first
     * stores the current playingProgress, and startStoreService also starts
     * AudioProgressStoreService to save that progress. After that, listeners are told Stopped, the
     * foreground notification is dropped and COMMAND_STOP is sent.
     */
    public final void stopPlayback(boolean startStoreService) {
        AudioInfo audioInfo = getActiveAudioInfo();
        if (audioInfo == null)
            return;
        if ((audioInfo.getPlayState() != AudioInfo.STOPPED)) {
            if (audioInfo.isPost()) {
                audioInfo.setCurrPositon(getPlayingProgress());
                audioInfo.setPlayState(AudioInfo.STOPPED);
                AudioProgressStore.getInstance().add(audioInfo);
                if (startStoreService)
                    AudioProgressStoreService.start(AudioProgressStoreService.TYPE_SAVE);
            }
            dispatchPlayState(AudioHelper.State.Stopped);
            stopForegroundNotification();
            stopService();
            getNotificationHelper().setPlayNotificationShown(false);
        }
    }

    /**
     * playing is always cleared. When fromSystem is true, the audio's state and stored position
     * are left unchanged.
     */
    public final void pausePlayback(boolean fromSystem, AudioInfo audioInfo,
            int progress) {
        playing = false;
        if (audioInfo != null && !fromSystem) {
            audioInfo
                    .setPlayState(AudioInfo.PAUSED);
            if (audioInfo.isPost()) {
                setPausePostProgress(progress);
                audioInfo.setCurrPositon(progress);
                AudioProgressStore.getInstance().add(audioInfo);
            }
        }
    }

    /**
     * Returns false for a null id and when the active audio is missing or has an empty id.
     */
    public final boolean isActiveAudioId(String audioId) {
        boolean matches = false;
        if ((audioId != null)
                && (getActiveAudioInfo() != null)
                && (!TextUtils.isEmpty(getActiveAudioInfo().getId())))
            matches = StringUtils.equals(getActiveAudioInfo().getId(),
                    audioId);
        return matches;
    }

    /**
     * Compares audio ids rather than post ids, so a post counts as current whenever its audio id
     * matches the current play info's audio id.
     */
    public final boolean isCurrentPost(PostInfo postInfo) {
        boolean matches = false;
        if ((postInfo != null)
                && (postInfo.getAudio() != null)
                && (this.currPlayInfo != null)
                && (this.currPlayInfo.getAudioInfo() != null)
                && (!TextUtils.isEmpty(this.currPlayInfo.getAudioInfo().getId())))
            matches = StringUtils.equals(this.currPlayInfo.getAudioInfo().getId(),
                    postInfo.getAudio().getId());
        return matches;
    }

    /**
     * stopAudio(null) never refreshes the notification itself, so on Honeycomb and later a
     * notification that is showing is refreshed here with the play control.
     */
    public final void refreshPlayback() {
        if (this.musicBinder == null)
            return;
        stopAudio(null);
        if (Utils.hasHoneycomb()) {
            if (!getNotificationHelper().isPlayNotificationShown())
                return;
            if (this.currPlayInfo != null)
                buildNotification(this.currPlayInfo.getName(), null, null,
                        false, false);
        }
    }

    @Override
    public final void onProcessProgress(int bufferPercentage) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onProcessProgress(bufferPercentage);
        }
    }

    /**
     * Like the other *PostById calls, it acts only when play info exists, the service is bound and
     * the post id matches the current one ignoring case.
     */
    public final void pausePostById(String postId) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(postId)))
            getAudioPlayService().getAudioPlayer().pause();
    }

    @Override
    public final void onAudioChanged(AudioInfo audioInfo) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioChanged(audioInfo);
        }
    }

    @Override
    public final void onAudioChangedAt(AudioInfo audioInfo, int position) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioChangedAt(audioInfo,
                    position);
        }
    }

    /**
     * Sends COMMAND_STOP, clears playing and removes the notification; with no binder it does
     * nothing, not even clearing the flag.
     */
    public final void stopService() {
        if (musicBinder != null) {
            try {
                musicBinder.transact(AudioPlayService.COMMAND_STOP, null, null, IBinder.FLAG_ONEWAY);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            setPlaying(false);
            notificationHelper.dismissPlayNotification();
        }
    }

    /**
     * Changes only local state: playing becomes true and the progress is stored. No seek command
     * is sent to the service.
     */
    public final void seekTo(int position) {
        playing = true;
        setPlayingProgress(position);
    }

    public final void resumePostById(String postId) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(postId)))
            getAudioPlayService().getAudioPlayer().resume();
    }

    @Override
    public final void onAudioPrepared(AudioInfo audioInfo) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioPrepared(audioInfo);
        }
    }

    @Override
    public final void onAudioPreparedAt(AudioInfo audioInfo, int position) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioPreparedAt(audioInfo,
                    position);
        }
    }

    /**
     * Leaves the foreground state and removes the notification; the notification is dismissed even
     * when no service is bound.
     */
    public final void stopForegroundNotification() {
        if (getAudioPlayService() != null) {
            getAudioPlayService().stopForeground(true);
        }
        notificationHelper.dismissPlayNotification();
    }

    public final void stopPostById(String postId) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(postId)))
            getAudioPlayService().getAudioPlayer().stop();
    }

    /**
     * Fast forward and rewind of the current post, held while its button is pressed; like the
     * other *PostById calls, a post other than the current one is ignored.
     */
    public final void startForward(String postId) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(postId)))
            getAudioPlayService().getAudioPlayer().startFastForward();
    }

    public final void stopForward(String postId) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(postId)))
            getAudioPlayService().getAudioPlayer().stopFastForward();
    }

    public final void startRewind(String postId) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(postId)))
            getAudioPlayService().getAudioPlayer().startFastBackward();
    }

    public final void stopRewind(String postId) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(postId)))
            getAudioPlayService().getAudioPlayer().stopFastBackward();
    }

    @Override
    public final void onAudioCompleted(AudioInfo audioInfo) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioCompleted(audioInfo);
        }
    }

    /**
     * After passing the call on, a post's completion position is also reported through
     * onPlayTimeChanged.
     */
    @Override
    public final void onAudioCompletedAt(AudioInfo audioInfo, int position) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioCompletedAt(audioInfo,
                    position);
        }
        if (this.playStateChangeListener == null)
            return;
        if ((audioInfo != null) && (audioInfo.isPost()))
            this.playStateChangeListener.onPlayTimeChanged(position);
    }

    /**
     * Clears only the current play info, the active audio and the playing flag; lastPostInfo,
     * lastActiveAudioInfo and the progress fields are kept.
     */
    public final void clearCurrent() {
        currPlayInfo = null;
        setActiveAudioInfo(null);
        playing = false;
    }

    public final void playPostById(String postId) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(postId)))
            getAudioPlayService().getAudioPlayer().play();
    }

    /**
     * 更新声音播放进度
     * 
     * @param audioInfo
     * @param position
     */
    public final void updateProgress(AudioInfo audioInfo, int position) {
        // A post's position is stored in AudioProgressStore first. If the active audio is not a
        // post, the post is marked PAUSED and the position is kept as pausePostProgress; otherwise
        // it is marked STOPPED and its panel is hidden. Audio that is not a post is only marked
        // STOPPED.
        if ((audioInfo != null) && (audioInfo.isPost())) {
            audioInfo.setCurrPositon(position);
            AudioProgressStore.getInstance().add(audioInfo);
            if (!getActiveAudioInfo().isPost()) {
                audioInfo.setPlayState(AudioInfo.PAUSED);
                setPausePostProgress(position);
            } else {
                audioInfo.setPlayState(AudioInfo.STOPPED);
                audioInfo.setPanelVisible(false);
            }
        } else if (audioInfo != null)
            audioInfo.setPlayState(AudioInfo.STOPPED);
    }

    /**
     * A stored position below 1 becomes -1. For example, 0 is sent as -1, while 4500 is sent as
     * 4500.
     */
    public final boolean playWithSavedProgress(AudioInfo audioInfo) {
        long savedProgress = AudioProgressStore.getInstance().getProgress(
                audioInfo.getId());
        return playAudio(audioInfo, savedProgress >= 1L ? savedProgress : -1L);
    }

    /**
     * 重置playTime
     */
    public final void resetPlayTime() {
        playTime = AudioPlayControler$PlayTime.PLAYER_TIMER_SHUTDOWN;
    }

    /**
     * Sends the whole AudioInfo as a Parcelable with COMMAND_REPLAY. With a binder it always sets
     * playing and refreshes the notification with the pause control; failures are only printed.
     */
    public final void playAudioInfo(AudioInfo audioInfo) {
        if (musicBinder != null) {
            try {
                Parcel parcel = Parcel.obtain();
                parcel.writeParcelable(audioInfo, 1);
                this.musicBinder.transact(AudioPlayService.COMMAND_REPLAY, parcel, null, IBinder.FLAG_ONEWAY);
                parcel.recycle();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            setPlaying(true);
            if (this.currPlayInfo != null) {
                buildNotification(this.currPlayInfo.getName(), null, null,
                        true, false);
            }
        }
    }

    /**
     * For example, MODE_DEFAULT becomes MODE_SIGLE_CYCLE, and MODE_SIGLE_CYCLE becomes
     * MODE_DEFAULT; the new mode is returned.
     */
    public final PlayMode togglePlayMode() {
        PlayMode playMode = getPlayMode() == PlayMode.MODE_DEFAULT ? PlayMode.MODE_SIGLE_CYCLE
                : PlayMode.MODE_DEFAULT;
        setPlayMode(playMode);
        return playMode;
    }

    /**
     * Has three outcomes. An active post still in PREPARE that streams is completed, its progress
     * is stored and it is stopped without a callback. An active post still in PREPARE that does
     * not stream is stopped through stopService. Any other case sends COMMAND_PAUSE. With no
     * binder nothing happens.
     */
    public final void stopAudio(AudioInfo audioInfo) {
        if (this.musicBinder != null) {
            if ((getActiveAudioInfo() != null)
                    && (getActiveAudioInfo().isPost())
                    && (getActiveAudioInfo().getPlayState() == AudioInfo.PREPARE)) {
                // A stream that is still preparing is reported as completed before the stop
                // command, so listeners drop their loading state.
                if (getActiveAudioInfo().isStreamAudio()) {
                    onAudioCompleted(getActiveAudioInfo());
                    if (this.musicBinder != null) {
                        try {
                            if ((getActiveAudioInfo() != null)
                                    && (getActiveAudioInfo().isPost())) {
                                getActiveAudioInfo().setCurrPositon(
                                        getPlayingProgress());
                                AudioProgressStore.getInstance().add(
                                        getActiveAudioInfo());
                            }
                            this.musicBinder.transact(
                                    AudioPlayService.COMMAND_STOP_NOTCALLBACK, null, null, IBinder.FLAG_ONEWAY);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        setPlaying(false);
                        this.notificationHelper.dismissPlayNotification();
                    }
                    getActiveAudioInfo().setPlayState(
                            AudioInfo.STOPPED);
                } else {
                    stopService();
                    getActiveAudioInfo().setPlayState(AudioInfo.STOPPED);
                }
            } else {
                // Before Honeycomb the foreground notification is removed on pause. On later
                // versions it stays, and it is refreshed with the play control only when audioInfo
                // is a post and the notification is showing.
                try {
                    this.musicBinder.transact(AudioPlayService.COMMAND_PAUSE,
                            null, null, IBinder.FLAG_ONEWAY);
                    if (!Utils.hasHoneycomb() && getAudioPlayService() != null) {
                        getAudioPlayService().stopForeground(true);
                    }
                } catch (RemoteException ex1) {
                    ex1.printStackTrace();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                setPlaying(false);
                if ((currPlayInfo != null) && (audioInfo != null)
                        && (audioInfo.isPost())
                        && (notificationHelper.isPlayNotificationShown()))
                    buildNotification(currPlayInfo.getName(), null, null,
                            false, false);
            }
        }
    }

    public AudioInfo getActiveAudioInfo() {
        return activeAudioInfo;
    }

    public int getActivePostMaxLength() {
        return activePostMaxLength;
    }

    /**
     * Works only while musicBinder is a local AudioPlayService.AudioBinder; returns null when no
     * binder is set.
     */
    public AudioPlayService getAudioPlayService() {
        return musicBinder == null ? null
                : ((AudioPlayService.AudioBinder) this.musicBinder)
                        .getService();
    }

    public PlayAudioInfo getCurrPlayInfo() {
        return currPlayInfo;
    }

    public AudioInfo getLastActiveAudioInfo() {
        return lastActiveAudioInfo;
    }

    public PlayAudioInfo getLastPostInfo() {
        return lastPostInfo;
    }

    public IBinder getMusicBinder() {
        return musicBinder;
    }

    public NotificationHelper getNotificationHelper() {
        return notificationHelper;
    }

    public OnAudioProcessListener getOnAudioProcessListener() {
        return onAudioProcessListener;
    }

    public int getPausePostProgress() {
        return pausePostProgress;
    }

    public PlayMode getPlayMode() {
        return playMode;
    }

    public AudioPlayControler$PlayTime getPlayTime() {
        return playTime;
    }

    public int getPlayingProgress() {
        return playingProgress;
    }

    /**
     * Clears playing and marks the active audio STOPPED without sending anything to the service.
     */
    public final void markStopped() {
        setPlaying(false);
        if (getActiveAudioInfo() != null) {
            getActiveAudioInfo().setPlayState(AudioInfo.STOPPED);
        }
    }

    /**
     * Returns false for a null audio and when the current play info has no audio or its audio has
     * an empty id.
     */
    public final boolean isCurrentAudio(AudioInfo audioInfo) {
        if ((audioInfo != null) && (currPlayInfo != null)
                && (currPlayInfo.getAudioInfo() != null)
                && (!TextUtils.isEmpty(currPlayInfo.getAudioInfo().getId()))) {
            return StringUtils.equals(currPlayInfo.getAudioInfo().getId(),
                    audioInfo.getId());
        }
        return false;
    }

    /**
     * Does nothing until a callback is set with setPlayTimerCallBack.
     */
    public final void triggerPlayTimer() {
        if (playTimerCallBack != null)
            this.playTimerCallBack.onPlayTimerTriggered();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * An audio still in PREPARE is started from its saved position. Then the active audio, not
     * necessarily audioInfo, is marked PLAYING.
     */
    public final void resumeAudio(AudioInfo audioInfo) {
        if ((audioInfo != null)
                && (audioInfo.getPlayState() == AudioInfo.PREPARE))
            playWithSavedProgress(audioInfo);
        if (getActiveAudioInfo() != null)
            this.getActiveAudioInfo().setPlayState(
                    AudioInfo.PLAYING);
    }

    /**
     * When a post starts, the paused position is reset and position 1 is stored for it. The audio
     * becomes PLAYING, and a previous audio still stuck in PREPARE is set to STOPPED.
     */
    public final void markPlaying(AudioInfo audioInfo) {
        if ((audioInfo != null) && (audioInfo.isPost())) {
            setPausePostProgress(0);
            audioInfo.setCurrPositon(1L);
            AudioProgressStore.getInstance().add(audioInfo);
        }
        if (audioInfo != null) {
            audioInfo.setPlayState(AudioInfo.PLAYING);
        }
        if ((this.lastActiveAudioInfo != null)
                && (this.lastActiveAudioInfo.getPlayState() == AudioInfo.PREPARE)) {
            this.lastActiveAudioInfo.setPlayState(AudioInfo.STOPPED);
        }
    }

    /**
     * Marks the audio STOPPED and hides its panel; for a post it also clears the paused position
     * and removes the foreground notification.
     */
    public final void finishAudio(AudioInfo audioInfo) {
        playing = false;
        if (audioInfo != null) {
            audioInfo.setPlayState(AudioInfo.STOPPED);
            audioInfo.setPanelVisible(false);
        }
        if (audioInfo != null && audioInfo.isPost()) {
            setPausePostProgress(0);
            stopForegroundNotification();
        }
    }

    /**
     * Handles a tap on an audio, choosing the action from its state and from whether a local file
     * exists. A null audio or an empty URL is ignored. The fetcher's cached path is tried first
     * and then the downloaded file.
     */
    public final void handlePlayRequest(AudioInfo audioInfo) {
        if ((audioInfo == null)
                || (TextUtils.isEmpty(audioInfo.getUrl())))
            return;
        String filePath = AudioFetcher.getCachedPath(audioInfo
                .getUrl());
        if (TextUtils.isEmpty(filePath)) {
            File downloadedFile = AudioUtils
                    .getDownloadedFile(audioInfo.getUrl());
            if (downloadedFile.exists())
                filePath = downloadedFile.getPath();
        }
        if (TextUtils.isEmpty(filePath)) {
            // With no local file, a stream audio toggles: PLAYING pauses through stopAudio, while
            // PAUSED and STOPPED start from the saved position when the network is available; a
            // PREPARE audio is left alone.
            if (audioInfo.isStreamAudio())
                switch (audioInfo.getPlayState()) {
                case AudioInfo.PLAYING:
                    stopAudio(audioInfo);
                    break;
                case AudioInfo.PAUSED:
                    ApiHttpClient.init(AppContext.getContext());
                    if (!ApiHttpClient.isNetworkAvailable())
                        Toaster.show(AppContext.getContext(),
                                R.string.msg_not_network);
                    else
                        playWithSavedProgress(audioInfo);
                    break;
                case AudioInfo.STOPPED:
                    ApiHttpClient.init(AppContext.getContext());
                    if (!ApiHttpClient.isNetworkAvailable())
                        Toaster.show(AppContext.getContext(),
                                R.string.msg_not_network);
                    else {
                        playWithSavedProgress(audioInfo);
                        audioInfo.setPlayState(AudioInfo.PREPARE);
                    }
                    break;
                default:
                    break;
                }
            else {
                // With no local file and no streaming, the first tap marks the audio PREPARE and
                // asks the service to download the URL. A tap while it is in PREPARE cancels the
                // download, marks it STOPPED and reports completion.
                ApiHttpClient.init(AppContext.getContext());
                if (!ApiHttpClient.isNetworkAvailable())
                    Toaster.show(AppContext.getContext(),
                            R.string.msg_not_network);
                else {
                    if (audioInfo.getPlayState() != AudioInfo.PREPARE) {
                        audioInfo.setPlayState(AudioInfo.PREPARE);
                        // Without a binder the audio stays in PREPARE and no download command is
                        // sent.
                        if (this.musicBinder == null) {
                            return;
                        }
                        Parcel parcel = Parcel.obtain();
                        parcel.writeString(audioInfo.getUrl());
                        try {
                            this.musicBinder.transact(
                                    AudioPlayService.COMMAND_DOWNLOAD, parcel, null, IBinder.FLAG_ONEWAY);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        parcel.recycle();
                        return;
                    } else {
                        AudioFetcher.cancelDownload();
                        audioInfo.setPlayState(AudioInfo.STOPPED);
                        onAudioCompleted(audioInfo);
                    }
                }
            }
        } else {
            // With a local file the path is stored on the audio, then PLAYING pauses while PAUSED
            // and STOPPED play from the saved position.
            audioInfo.setFilePath(filePath);
            switch (audioInfo.getPlayState()) {
            case AudioInfo.PLAYING:
                stopAudio(audioInfo);
                break;
            case AudioInfo.PAUSED:
                playWithSavedProgress(audioInfo);
                break;
            case AudioInfo.STOPPED:
                playWithSavedProgress(audioInfo);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp,
            int percent) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onBufferingUpdate(mp,
                    percent);
        }
    }

    /**
     * Buffering start marks the current audio PREPARE and dispatches Preparing; buffering end
     * marks it PLAYING and dispatches Playing. The state is dispatched even when there is no
     * current play info, every event is passed on to the listener, and false is always returned.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean result = false;
        AudioInfo audioInfo = null;
        switch (what) {
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            if (currPlayInfo != null) {
                audioInfo = currPlayInfo.getAudioInfo();
                audioInfo.setPlayState(AudioInfo.PREPARE);
            }
            dispatchPlayState(AudioHelper.State.Preparing);
            break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            if (currPlayInfo != null) {
                audioInfo = currPlayInfo.getAudioInfo();
                audioInfo.setPlayState(AudioInfo.PLAYING);
            }
            dispatchPlayState(AudioHelper.State.Playing);
            break;
        }
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onInfo(mp, what, extra);
        }
        return result;
    }

    public void setActiveAudioInfo(AudioInfo activeAudioInfo) {
        this.activeAudioInfo = activeAudioInfo;
    }

    public void setActivePostMaxLength(int activePostMaxLength) {
        this.activePostMaxLength = activePostMaxLength;
    }

    public void setCurrPostInfo(PlayAudioInfo currPlayInfo) {
        this.currPlayInfo = currPlayInfo;
    }

    /**
     * Builds play info from a post. The name is the author name, with "-" and the caption added
     * when a caption exists; for example author "Li" with caption "Rain" gives "Li-Rain", and an
     * empty caption gives "Li".
     */
    public void setCurrPostInfo(PostInfo postInfo) {
        PlayAudioInfo playInfo = new PlayAudioInfo();
        playInfo.setAudioInfo(postInfo.getAudio());
        playInfo.setFeedImage(postInfo.getImageLarge());
        playInfo.setFeedTinyImage(postInfo.getImageTiny());
        playInfo.setName(postInfo.getAuthor().getName()
                + (TextUtils.isEmpty(postInfo.getCaption()) ? ""
                        : "-" + postInfo.getCaption()));
        playInfo.setTime(postInfo.getCreateTime());
        playInfo.setPostId(postInfo.getId());
        this.setCurrPostInfo(playInfo);
    }

    public void setLastActiveAudioInfo(AudioInfo lastActiveAudioInfo) {
        this.lastActiveAudioInfo = lastActiveAudioInfo;
    }

    public void setLastPostInfo(PlayAudioInfo lastPostInfo) {
        this.lastPostInfo = lastPostInfo;
    }

    public void setMusicBinder(IBinder musicBinder) {
        this.musicBinder = musicBinder;
    }

    public void setOnAudioProcessListener(
            OnAudioProcessListener onAudioProcessListener) {
        this.onAudioProcessListener = onAudioProcessListener;
    }

    public void setPausePostProgress(int pausePostProgress) {
        this.pausePostProgress = pausePostProgress;
    }

    public void setPlayMode(PlayMode playMode) {
        this.playMode = playMode;
    }

    /**
     * After storing the listener, if the service is bound, its player's notifyPlayStateChanged is
     * called.
     */
    public void setPlayStateChangeListener(
            PlayStateChange playStateChangeListener) {
        this.playStateChangeListener = playStateChangeListener;
        AudioPlayService playService = getAudioPlayService();
        if (playService != null) {
            playService.getAudioPlayer().notifyPlayStateChanged();
        }
    }

    public void setPlayTime(AudioPlayControler$PlayTime playTime) {
        this.playTime = playTime;
    }

    public void setPlayTimerCallBack(PlayTimerCallBack playTimerCallBack) {
        this.playTimerCallBack = playTimerCallBack;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public void setPlayingProgress(int progress) {
        this.playingProgress = progress;
    }

    @Override
    public final void waitForAudio() {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.waitForAudio();
        }
    }

    /**
     * togglePlayMode switches between these two values.
     */
    public enum PlayMode {
        MODE_SIGLE_CYCLE, // 单曲循环
        MODE_DEFAULT;
    }

    /**
     * onPlayTimeChanged is called from onAudioCompletedAt for posts; onPlayStateChanged is called
     * from dispatchPlayState with the current play info, which may be null.
     */
    public interface PlayStateChange {

        public void onPlayTimeChanged(int playTime);

        public void onPlayStateChanged(PlayAudioInfo currPlayInfo,
                AudioHelper.State state);
    }

    /**
     * 播放定时回调
     */
    public interface PlayTimerCallBack {

        public void onPlayTimerTriggered();
    }
}
