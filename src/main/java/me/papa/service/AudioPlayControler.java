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
 * Thin controller between the UI and the bound play service. It keeps the current and previous
 * audio and post, mirrors the playing flag and progress, and forwards player callbacks to the
 * registered listener. Play states used here: 1 preparing, 2 playing, 3 paused, 4 stopped.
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
    private PlayMode playMode = PlayMode.MODE_DEFAULT;
    private PlayTimerCallBack playTimerCallBack;
    private OnAudioProcessListener onAudioProcessListener;
    private NotificationHelper notificationHelper;
    /**
     * Only switchActiveAudio with a post, the setCurrPostInfo overloads and clearCurrent change
     * this, so it can point at an older post while a non-post audio is active.
     */
    private PlayAudioInfo currPlayInfo; // 当前上下文的播放信息
    private PlayAudioInfo lastPostInfo; // 上次播放的动态
    // 暂停播放时的进度
    private int pausePostProgress;
    // 当前播放进度
    private int playingProgress;
    // 是否在播放
    private boolean playing;
    private int activePostMaxLength; // 动态声音最长时长
    // 当前播放的Audio
    private AudioInfo activeAudioInfo;
    // 上次播放的AudioInfo
    private AudioInfo lastActiveAudioInfo;

    public AudioPlayControler(Context context) {
        super();
        notificationHelper = new NotificationHelper(context);
    }

    /**
     * Returns null when nothing is current. The third line reads "elapsed / total", built from the
     * post's time and the audio length.
     */
    private Notification buildNotification(String str1, String str2,
            Bitmap paramBitmap, boolean paramBoolean1, boolean paramBoolean2) {
        if (this.currPlayInfo == null) {
            return null;
        }

        return notificationHelper.updatePlayNotification(
                StringUtils.nullToEmpty((CharSequence) str1).toString(),
                StringUtils.nullToEmpty((CharSequence) str2).toString(),
                Utils.formatTime(this.currPlayInfo.getTime(), AppContext.getContext())
                        + " / "
                        + Utils.getAudioTimeStr(this.currPlayInfo.getAudioInfo().getLength(),
                                true), paramBitmap, paramBoolean1,
                paramBoolean2, this.currPlayInfo.getPostId());
    }

    /**
     * Looks the controller up under a custom system-service name, first on the given context and
     * then on the application context. A Context must answer getSystemService for this name, or
     * this throws.
     */
    public static AudioPlayControler fromContext(Context context) {
        AudioPlayControler localAudioPlayControler = (AudioPlayControler) context
                .getSystemService("me.papa.AudioPlayControler");
        if (localAudioPlayControler == null)
            localAudioPlayControler = (AudioPlayControler) context
                    .getApplicationContext().getSystemService(
                            "me.papa.AudioPlayControler");
        if (localAudioPlayControler == null)
            throw new IllegalStateException("AudioPlayControler not available");
        return localAudioPlayControler;
    }

    /**
     * Returns false only when no binder is bound. Every other path returns true, including when
     * the notification image step is skipped.
     */
    private boolean playAudio(AudioInfo paramAudioInfo, long paramLong) {
        boolean bool = false;
        if (this.musicBinder != null) {
            // A stopped audio is put back to preparing and reloaded before the play request is
            // sent.
            if (paramAudioInfo.getPlayState() == 4) {
                if (paramAudioInfo != null) {
                    paramAudioInfo
                            .setPlayState(1);
                }
                loadAudio(paramAudioInfo);
            }
            Parcel localParcel = Parcel.obtain();
            // i stays 1 while a local file is known: either already set, or found in the cache and
            // stored back into the audio.
            int i = 1;
            if (TextUtils.isEmpty(paramAudioInfo.getFilePath())) {
                File localObject1 = AudioUtils.getDownloadedFile(paramAudioInfo.getUrl());
                if (localObject1.exists()) {
                    paramAudioInfo.setFilePath(localObject1.getPath());
                } else {
                    i = 0;
                }
            }
            int j = 0;
            // The URL is streamed only for long audio with no local file. In every other case the
            // file path is sent.
            if (paramAudioInfo.isStreamAudio()) {
                if (i == 0) {
                    j = 1;
                }
            }
            // Parcel layout for code 1: int stream flag, string path or URL, long start position,
            // then a long fixed at -1. The service must read them in this order.
            localParcel.writeInt(j);
            if (j == 0) {
                localParcel.writeString(paramAudioInfo.getFilePath());
            } else {
                localParcel.writeString(paramAudioInfo.getUrl());
            }

            localParcel.writeLong(paramLong);
            localParcel.writeLong(-1L);
            try {
                // Flag 1 is IBinder.FLAG_ONEWAY, so the call returns without waiting and no reply
                // parcel is needed.
                this.musicBinder.transact(1, localParcel, null, 1);
            } catch (RemoteException localRemoteException) {
                localRemoteException.printStackTrace();
            }
            localParcel.recycle();
            setPlaying(true);
            if (paramAudioInfo.isPost()) {
                String str = null;
                // The second notification line is filled only for the first audio or while the
                // audio is still preparing.
                if ((this.lastActiveAudioInfo == null)
                        || (paramAudioInfo.getPlayState() == 1))
                    str = this.currPlayInfo.getName();
                if (getAudioPlayService() != null)
                    getAudioPlayService().startForeground(728,
                            buildNotification(this.currPlayInfo.getName(), str, null, true, false));
                final PlayAudioInfo localPlayAudioInfo = this.currPlayInfo;
                // Without notification controls, the plain notification posted above is the final
                // one.
                if ((!Utils.hasHoneycomb()) || (localPlayAudioInfo == null))
                    return true;
                Bitmap feedImageBmp = PaImageCache.getInstance(AppContext.getContext())
                        .getBitmap(new String[]{localPlayAudioInfo.getFeedImage()});
                // The cached feed image is rebuilt into the notification at the same square size
                // in both dimensions. A cache miss rebuilds it without an image.
                if (feedImageBmp != null)
                    buildNotification(localPlayAudioInfo.getName(), null, Utils
                            .scaleBitmap(feedImageBmp, ViewUtils.getDimensionPixelSize(
                                    AppContext.getContext(),
                                    R.dimen.notification_image_size),
                                    ViewUtils.getDimensionPixelSize(AppContext.getContext(),
                                            R.dimen.notification_image_size)),
                            true, true);
                else
                    buildNotification(localPlayAudioInfo.getName(), null, null,
                            true, true);
            } else if ((Utils.hasHoneycomb())
                    && (getNotificationHelper().isPlayNotificationShown())) {
                buildNotification(this.currPlayInfo.getName(), null, null,
                        false, false);
            }
            bool = true;
        }
        return bool;
    }

    public static void savePlayProgress(AudioInfo paramAudioInfo,
            int paramInt) {
        // Only posts keep a stored position. Other audio and null are ignored.
        if ((paramAudioInfo != null) && (paramAudioInfo.isPost())) {
            paramAudioInfo.setCurrPositon(paramInt);
            AudioProgressStore.getInstance().add(paramAudioInfo);
        }
    }

    public static void resetToPreparing(AudioInfo paramAudioInfo) {
        if (paramAudioInfo != null) {
            paramAudioInfo.setPlayState(1);
        }
    }

    @Override
    public final void onProcessStart() {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onProcessStart();
        }
    }

    /**
     * 更新动态音最大时长
     * 
     * @param paramInt
     */
    public final void updateActivePostMaxLength(int paramInt) {
        if (getActiveAudioInfo() != null
                && getActiveAudioInfo().isPost()) {
            setActivePostMaxLength(paramInt);
        }
    }

    @Override
    public final void loadAudio(AudioInfo paramAudioInfo) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.loadAudio(paramAudioInfo);
        }
    }

    @Override
    public final void loadAudioAt(AudioInfo paramAudioInfo, int paramInt) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.loadAudioAt(paramAudioInfo, paramInt);
        }
    }

    /**
     * 切换当前播放音频
     * 
     * @param paramAudioInfo
     * @param paramPostInfo
     */
    public final void switchActiveAudio(AudioInfo paramAudioInfo,
            PostInfo paramPostInfo) {
        if (paramAudioInfo != null) {
            // Re-selecting the current audio copies the live play state onto the passed instance
            // instead of restarting it.
            if (isCurrentAudio(paramAudioInfo)) {
                paramAudioInfo.setPlayState(getCurrPlayInfo()
                        .getAudioInfo().getPlayState());
            } else {
                // 更换音频时停止正在播放的音频
                if (isPlaying()) {
                    try {
                        this.musicBinder.transact(
                                11, null, null, 1);
                    } catch (RemoteException ex1) {
                        ex1.printStackTrace();
                    } catch (Exception ex2) {
                        ex2.printStackTrace();
                    }
                }
                // 重置播放模式
                playMode = PlayMode.MODE_DEFAULT;
            }
            if (paramAudioInfo.isPost()) {
                setLastPostInfo(currPlayInfo);
                setCurrPostInfo(paramPostInfo);
            }
            // 更换后要保存上一个
            setLastActiveAudioInfo(activeAudioInfo);
            setActiveAudioInfo(paramAudioInfo);
            // 上一个声音仍在准备播放状态时将其置为停止
            if (getLastActiveAudioInfo() != null
                    && !StringUtils.equals(getLastActiveAudioInfo()
                            .getId(), paramAudioInfo.getId())
                    && getLastActiveAudioInfo().getPlayState() == 1) {
                getLastActiveAudioInfo().setPlayState(
                        4);
            }
        }
    }

    public final void dispatchPlayState(AudioHelper.State playState) {
        if (playStateChangeListener != null) {
            playStateChangeListener.onPlayStateChanged(getCurrPlayInfo(), playState);
        }
    }

    /**
     * Does nothing when there is no active audio or it is already stopped (4). The parameter only
     * controls whether the progress store service is sent command 101 after saving.
     */
    public final void stopPlayback(boolean paramBoolean) {
        AudioInfo localAudioInfo = getActiveAudioInfo();
        if (localAudioInfo == null)
            return;
        if ((localAudioInfo.getPlayState() != 4)) {
            if (localAudioInfo.isPost()) {
                localAudioInfo.setCurrPositon(getPlayingProgress());
                localAudioInfo.setPlayState(4);
                AudioProgressStore.getInstance().add(localAudioInfo);
                if (paramBoolean)
                    AudioProgressStoreService.start(101);
            }
            dispatchPlayState(AudioHelper.State.Stopped);
            stopForegroundNotification();
            stopService();
            getNotificationHelper().setPlayNotificationShown(false);
        }
    }

    /**
     * A system pause (fromSystem) only clears the playing flag. The audio's state and stored
     * position are untouched, so it can resume as it was.
     */
    public final void pausePlayback(boolean fromSystem, AudioInfo paramAudioInfo,
            int paramInt) {
        playing = false;
        if (paramAudioInfo != null && !fromSystem) {
            paramAudioInfo
                    .setPlayState(3);
            if (paramAudioInfo.isPost()) {
                setPausePostProgress(paramInt);
                paramAudioInfo.setCurrPositon(paramInt);
                AudioProgressStore.getInstance().add(paramAudioInfo);
            }
        }
    }

    public final boolean isActiveAudioId(String paramString) {
        boolean bool = false;
        // A null argument or an empty active id never matches.
        if ((paramString != null)
                && (getActiveAudioInfo() != null)
                && (!TextUtils.isEmpty(getActiveAudioInfo().getId())))
            bool = StringUtils.equals(getActiveAudioInfo().getId(),
                    paramString);
        return bool;
    }

    public final boolean isCurrentPost(PostInfo paramPostInfo) {
        boolean bool = false;
        if ((paramPostInfo != null)
                && (paramPostInfo.getAudio() != null)
                && (this.currPlayInfo != null)
                && (this.currPlayInfo.getAudioInfo() != null)
                && (!TextUtils.isEmpty(this.currPlayInfo.getAudioInfo().getId())))
            bool = StringUtils.equals(this.currPlayInfo.getAudioInfo().getId(),
                    paramPostInfo.getAudio().getId());
        return bool;
    }

    public final void refreshPlayback() {
        if (this.musicBinder == null)
            return;
        // stopAudio(null) skips its own notification rebuild, so a shown notification is rebuilt
        // here in its paused form.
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
    public final void onProcessProgress(int paramInt) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onProcessProgress(paramInt);
        }
    }

    public final void pausePostById(String paramString) {
        // Post ids match case-insensitively. Nothing happens unless the service is bound and a
        // current post exists.
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(paramString)))
            getAudioPlayService().getAudioPlayer().pause();
    }

    @Override
    public final void onAudioChanged(AudioInfo paramAudioInfo) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioChanged(paramAudioInfo);
        }
    }

    @Override
    public final void onAudioChangedAt(AudioInfo paramAudioInfo, int paramInt) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioChangedAt(paramAudioInfo,
                    paramInt);
        }
    }

    /**
     * Cancels the notification but does not leave foreground. stopForegroundNotification does
     * that.
     */
    public final void stopService() {
        if (musicBinder != null) {
            try {
                musicBinder.transact(6, null, null, 1);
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
     * Only updates the local flag and progress. No seek request is sent to the service.
     */
    public final void seekTo(int paramInt) {
        playing = true;
        setPlayingProgress(paramInt);
    }

    public final void resumePostById(String paramString) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(paramString)))
            getAudioPlayService().getAudioPlayer().resume();
    }

    @Override
    public final void onAudioPrepared(AudioInfo paramAudioInfo) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioPrepared(paramAudioInfo);
        }
    }

    @Override
    public final void onAudioPreparedAt(AudioInfo paramAudioInfo, int paramInt) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioPreparedAt(paramAudioInfo,
                    paramInt);
        }
    }

    public final void stopForegroundNotification() {
        if (getAudioPlayService() != null) {
            getAudioPlayService().stopForeground(true);
        }
        notificationHelper.dismissPlayNotification();
    }

    public final void stopPostById(String paramString) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(paramString)))
            getAudioPlayService().getAudioPlayer().stop();
    }

    /**
     * Fast forward and rewind of the current post, held while its button is pressed; like the
     * other *PostById calls, a post other than the current one is ignored.
     */
    public final void startForward(String paramString) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(paramString)))
            getAudioPlayService().getAudioPlayer().startFastForward();
    }

    public final void stopForward(String paramString) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(paramString)))
            getAudioPlayService().getAudioPlayer().stopFastForward();
    }

    public final void startRewind(String paramString) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(paramString)))
            getAudioPlayService().getAudioPlayer().startFastBackward();
    }

    public final void stopRewind(String paramString) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(paramString)))
            getAudioPlayService().getAudioPlayer().stopFastBackward();
    }

    @Override
    public final void onAudioCompleted(AudioInfo paramAudioInfo) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioCompleted(paramAudioInfo);
        }
    }

    @Override
    public final void onAudioCompletedAt(AudioInfo paramAudioInfo, int paramInt) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onAudioCompletedAt(paramAudioInfo,
                    paramInt);
        }
        // The listener is told first. The state listener gets the time only for posts.
        if (this.playStateChangeListener == null)
            return;
        if ((paramAudioInfo != null) && (paramAudioInfo.isPost()))
            this.playStateChangeListener.onPlayTimeChanged(paramInt);
    }

    /**
     * Clears the current post and active audio. lastPostInfo and lastActiveAudioInfo are kept.
     */
    public final void clearCurrent() {
        currPlayInfo = null;
        setActiveAudioInfo(null);
        playing = false;
    }

    public final void playPostById(String paramString) {
        if ((this.currPlayInfo != null) && (getAudioPlayService() != null)
                && (this.currPlayInfo.getPostId().equalsIgnoreCase(paramString)))
            getAudioPlayService().getAudioPlayer().play();
    }

    /**
     * 更新声音播放进度
     * 
     * @param paramAudioInfo
     * @param paramInt
     */
    public final void updateProgress(AudioInfo paramAudioInfo, int paramInt) {
        // For a post, the position is always saved. If a non-post is now active, the post is
        // paused (3) at this position so it can resume. Otherwise it is stopped and its panel
        // hidden. Any non-post is simply stopped.
        if ((paramAudioInfo != null) && (paramAudioInfo.isPost())) {
            paramAudioInfo.setCurrPositon(paramInt);
            AudioProgressStore.getInstance().add(paramAudioInfo);
            if (!getActiveAudioInfo().isPost()) {
                paramAudioInfo.setPlayState(3);
                setPausePostProgress(paramInt);
            } else {
                paramAudioInfo.setPlayState(4);
                paramAudioInfo.setPanelVisible(false);
            }
        } else if (paramAudioInfo != null)
            paramAudioInfo.setPlayState(4);
    }

    /**
     * A stored position below 1 means start from the beginning. For example, stored 0 sends -1,
     * and stored 5000 sends 5000.
     */
    public final boolean playWithSavedProgress(AudioInfo paramAudioInfo) {
        long l = AudioProgressStore.getInstance().getProgress(
                paramAudioInfo.getId());
        return playAudio(paramAudioInfo, l >= 1L ? l : -1L);
    }

    /**
     * 重置playTime
     */
    public final void resetPlayTime() {
        playTime = AudioPlayControler$PlayTime.PLAYER_TIMER_SHUTDOWN;
    }

    public final void playAudioInfo(AudioInfo audioInfo) {
        if (musicBinder != null) {
            try {
                Parcel localParcel = Parcel.obtain();
                // The whole AudioInfo is parcelled with PARCELABLE_WRITE_RETURN_VALUE and sent as
                // code 3.
                localParcel.writeParcelable(audioInfo, 1);
                this.musicBinder.transact(3, localParcel, null, 1);
                localParcel.recycle();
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
     * There are only two modes, so each call flips between them and returns the new one.
     */
    public final PlayMode togglePlayMode() {
        PlayMode playMode = getPlayMode() == PlayMode.MODE_DEFAULT ? PlayMode.MODE_SIGLE_CYCLE
                : PlayMode.MODE_DEFAULT;
        setPlayMode(playMode);
        return playMode;
    }

    /**
     * Three paths. An active post still preparing is either treated as finished (long audio:
     * position saved, code 10) or has the service stopped (short audio). Anything else gets code
     * 2.
     */
    public final void stopAudio(AudioInfo paramAudioInfo) {
        if (this.musicBinder != null) {
            if ((getActiveAudioInfo() != null)
                    && (getActiveAudioInfo().isPost())
                    && (getActiveAudioInfo().getPlayState() == 1)) {
                if (getActiveAudioInfo().isStreamAudio()) {
                    // Listeners see completion before the position is saved and the stop request
                    // is sent.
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
                                    10, null, null, 1);
                        } catch (RemoteException localRemoteException) {
                            localRemoteException.printStackTrace();
                        } catch (Exception localException) {
                            localException.printStackTrace();
                        }
                        setPlaying(false);
                        this.notificationHelper.dismissPlayNotification();
                    }
                    getActiveAudioInfo().setPlayState(
                            4);
                } else {
                    stopService();
                    getActiveAudioInfo().setPlayState(4);
                }
            } else {
                try {
                    this.musicBinder.transact(2,
                            null, null, 1);
                    // When notification controls are supported, foreground is kept so the paused
                    // notification stays as a control.
                    if (!Utils.hasHoneycomb() && getAudioPlayService() != null) {
                        getAudioPlayService().stopForeground(true);
                    }
                } catch (RemoteException ex1) {
                    ex1.printStackTrace();
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                setPlaying(false);
                // The paused notification is rebuilt only for a post and only if one is already
                // shown.
                if ((currPlayInfo != null) && (paramAudioInfo != null)
                        && (paramAudioInfo.isPost())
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
     * Only local state changes. Nothing is sent to the service.
     */
    public final void markStopped() {
        setPlaying(false);
        if (getActiveAudioInfo() != null) {
            getActiveAudioInfo().setPlayState(4);
        }
    }

    public final boolean isCurrentAudio(AudioInfo paramAudioInfo) {
        // Compares against the current post's audio, not activeAudioInfo. An empty current id
        // never matches.
        if ((paramAudioInfo != null) && (currPlayInfo != null)
                && (currPlayInfo.getAudioInfo() != null)
                && (!TextUtils.isEmpty(currPlayInfo.getAudioInfo().getId()))) {
            return StringUtils.equals(currPlayInfo.getAudioInfo().getId(),
                    paramAudioInfo.getId());
        }
        return false;
    }

    public final void triggerPlayTimer() {
        if (playTimerCallBack != null)
            this.playTimerCallBack.onPlayTimerTriggered();
    }

    public boolean isPlaying() {
        return playing;
    }

    public final void resumeAudio(AudioInfo paramAudioInfo) {
        // Only a preparing audio triggers a new play from its saved position. The active audio is
        // marked playing (2) either way.
        if ((paramAudioInfo != null)
                && (paramAudioInfo.getPlayState() == 1))
            playWithSavedProgress(paramAudioInfo);
        if (getActiveAudioInfo() != null)
            this.getActiveAudioInfo().setPlayState(
                    2);
    }

    /**
     * Posts restart their pause progress at 0 and store position 1. playWithSavedProgress passes 1
     * through as a start position because it is not below 1.
     */
    public final void markPlaying(AudioInfo paramAudioInfo) {
        if ((paramAudioInfo != null) && (paramAudioInfo.isPost())) {
            setPausePostProgress(0);
            paramAudioInfo.setCurrPositon(1L);
            AudioProgressStore.getInstance().add(paramAudioInfo);
        }
        if (paramAudioInfo != null) {
            paramAudioInfo.setPlayState(2);
        }
        // A previous audio still preparing is marked stopped once another starts playing.
        if ((this.lastActiveAudioInfo != null)
                && (this.lastActiveAudioInfo.getPlayState() == 1)) {
            this.lastActiveAudioInfo.setPlayState(4);
        }
    }

    public final void finishAudio(AudioInfo paramAudioInfo) {
        playing = false;
        if (paramAudioInfo != null) {
            paramAudioInfo.setPlayState(4);
            paramAudioInfo.setPanelVisible(false);
        }
        // Only posts drop the foreground notification on finish.
        if (paramAudioInfo != null && paramAudioInfo.isPost()) {
            setPausePostProgress(0);
            stopForegroundNotification();
        }
    }

    /**
     * Ignored without a URL. The fetcher's cached path is tried first, then the audio cache file.
     */
    public final void handlePlayRequest(AudioInfo paramAudioInfo) {
        if ((paramAudioInfo == null)
                || (TextUtils.isEmpty(paramAudioInfo.getUrl())))
            return;
        String localObject2 = AudioFetcher.getCachedPath(paramAudioInfo
                .getUrl());
        if (TextUtils.isEmpty(localObject2)) {
            File localObject1 = AudioUtils
                    .getDownloadedFile(paramAudioInfo.getUrl());
            if (localObject1.exists())
                localObject2 = localObject1.getPath();
        }
        if (TextUtils.isEmpty(localObject2)) {
            // No local file, long audio: playing stops, paused resumes from the saved position,
            // and stopped starts again, but only with a network. Preparing requests are ignored.
            if (paramAudioInfo.isStreamAudio())
                switch (paramAudioInfo.getPlayState()) {
                case 2:
                    stopAudio(paramAudioInfo);
                    break;
                case 3:
                    ApiHttpClient.init(AppContext.getContext());
                    if (!ApiHttpClient.isNetworkAvailable())
                        Toaster.show(AppContext.getContext(),
                                R.string.msg_not_network);
                    else
                        playWithSavedProgress(paramAudioInfo);
                    break;
                case 4:
                    ApiHttpClient.init(AppContext.getContext());
                    if (!ApiHttpClient.isNetworkAvailable())
                        Toaster.show(AppContext.getContext(),
                                R.string.msg_not_network);
                    else {
                        playWithSavedProgress(paramAudioInfo);
                        // Set after the play call, so the audio is shown as preparing even though
                        // playAudio already handled the stopped state.
                        paramAudioInfo.setPlayState(1);
                    }
                    break;
                default:
                    break;
                }
            else {
                ApiHttpClient.init(AppContext.getContext());
                if (!ApiHttpClient.isNetworkAvailable())
                    Toaster.show(AppContext.getContext(),
                            R.string.msg_not_network);
                else {
                    // No local file, short audio: the first request marks it preparing and asks
                    // the service (code 5) to fetch the URL. A second request while preparing
                    // cancels the fetch and reports completion.
                    if (paramAudioInfo.getPlayState() != 1) {
                        paramAudioInfo.setPlayState(1);
                        if (this.musicBinder == null) {
                            return;
                        }
                        Parcel localParcel = Parcel.obtain();
                        localParcel.writeString(paramAudioInfo.getUrl());
                        try {
                            this.musicBinder.transact(
                                    5, localParcel, null, 1);
                        } catch (RemoteException localRemoteException) {
                            localRemoteException.printStackTrace();
                        } catch (Exception localException) {
                            localException.printStackTrace();
                        }
                        localParcel.recycle();
                        return;
                    } else {
                        AudioFetcher.cancelDownload();
                        paramAudioInfo.setPlayState(4);
                        onAudioCompleted(paramAudioInfo);
                    }
                }
            }
        } else {
            paramAudioInfo.setFilePath(localObject2);
            // With a local file: playing toggles to stop, and paused or stopped plays from the
            // saved position. Preparing is ignored.
            switch (paramAudioInfo.getPlayState()) {
            case 2:
                stopAudio(paramAudioInfo);
                break;
            case 3:
                playWithSavedProgress(paramAudioInfo);
                break;
            case 4:
                playWithSavedProgress(paramAudioInfo);
                break;
            default:
                break;
            }
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer paramMediaPlayer,
            int paramInt) {
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onBufferingUpdate(paramMediaPlayer,
                    paramInt);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        boolean result = false;
        AudioInfo audioInfo = null;
        // 701 and 702 are MediaPlayer.MEDIA_INFO_BUFFERING_START and _END. They move the current
        // audio to preparing and playing and notify the state listener before the process
        // listener.
        switch (what) {
        case 701:
            if (currPlayInfo != null) {
                audioInfo = currPlayInfo.getAudioInfo();
                audioInfo.setPlayState(1);
            }
            dispatchPlayState(AudioHelper.State.Preparing);
            break;
        case 702:
            if (currPlayInfo != null) {
                audioInfo = currPlayInfo.getAudioInfo();
                audioInfo.setPlayState(2);
            }
            dispatchPlayState(AudioHelper.State.Playing);
            break;
        }
        if (this.onAudioProcessListener != null) {
            this.onAudioProcessListener.onInfo(mp, what, extra);
        }
        // Always false, so the player's default info handling also runs.
        return result;
    }

    public void setActiveAudioInfo(AudioInfo paramAudioInfo) {
        this.activeAudioInfo = paramAudioInfo;
    }

    public void setActivePostMaxLength(int paramInt) {
        this.activePostMaxLength = paramInt;
    }

    public void setCurrPostInfo(PlayAudioInfo paramPlayAudioInfo) {
        this.currPlayInfo = paramPlayAudioInfo;
    }

    /**
     * The display name is the author name, plus "-caption" when a caption exists. For example,
     * author "A" with caption "B" gives "A-B", and no caption gives "A".
     */
    public void setCurrPostInfo(PostInfo paramPostInfo) {
        PlayAudioInfo localPlayAudioInfo = new PlayAudioInfo();
        localPlayAudioInfo.setAudioInfo(paramPostInfo.getAudio());
        localPlayAudioInfo.setFeedImage(paramPostInfo.getImageLarge());
        localPlayAudioInfo.setFeedTinyImage(paramPostInfo.getImageTiny());
        localPlayAudioInfo.setName(paramPostInfo.getAuthor().getName()
                + (TextUtils.isEmpty(paramPostInfo.getCaption()) ? ""
                        : "-" + paramPostInfo.getCaption()));
        localPlayAudioInfo.setTime(paramPostInfo.getCreateTime());
        localPlayAudioInfo.setPostId(paramPostInfo.getId());
        this.setCurrPostInfo(localPlayAudioInfo);
    }

    public void setLastActiveAudioInfo(AudioInfo paramAudioInfo) {
        this.lastActiveAudioInfo = paramAudioInfo;
    }

    public void setLastPostInfo(PlayAudioInfo paramPlayAudioInfo) {
        this.lastPostInfo = paramPlayAudioInfo;
    }

    public void setMusicBinder(IBinder paramIBinder) {
        this.musicBinder = paramIBinder;
    }

    public void setOnAudioProcessListener(
            OnAudioProcessListener paramOnAudioProcessListener) {
        this.onAudioProcessListener = paramOnAudioProcessListener;
    }

    public void setPausePostProgress(int paramInt) {
        this.pausePostProgress = paramInt;
    }

    public void setPlayMode(PlayMode paramPlayMode) {
        this.playMode = paramPlayMode;
    }

    /**
     * Asks the player to re-announce its state, so a newly set listener gets the current state
     * right away.
     */
    public void setPlayStateChangeListener(
            PlayStateChange playStateChangeListener) {
        this.playStateChangeListener = playStateChangeListener;
        AudioPlayService playService = getAudioPlayService();
        if (playService != null) {
            playService.getAudioPlayer().notifyPlayStateChanged();
        }
    }

    public void setPlayTime(AudioPlayControler$PlayTime paramPlayTime) {
        this.playTime = paramPlayTime;
    }

    public void setPlayTimerCallBack(PlayTimerCallBack paramPlayTimerCallBack) {
        this.playTimerCallBack = paramPlayTimerCallBack;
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
     * togglePlayMode flips between exactly these two values. switchActiveAudio resets to MODE_DEFAULT.
     */
    public enum PlayMode {
        MODE_SIGLE_CYCLE, // 单曲循环
        MODE_DEFAULT;
    }

    /**
     * Both callbacks run on the controller's caller thread. The PlayAudioInfo passed may be null.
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

        /**
         * Called from triggerPlayTimer, and skipped when no callback is set.
         */
        public void onPlayTimerTriggered();
    }
}
