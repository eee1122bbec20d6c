/*
 * Wraps one native media-session object, whose handle comes from the native Create call in the
 * constructor and is stored in context. Almost every public method forwards to a native function
 * with that handle and turns its integer status into a boolean, where only 0 counts as success.
 * login and logout track the session identity in isPrepared, mUid and mSid. startCamera creates a
 * Java CameraClient before asking the native side to start capture, and stopCamera tears it down
 * again. handleMediaEvent re-posts events onto the constructor's Handler thread, and finalize
 * frees the native object.
 */
package com.zalsaza.live;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.CameraClient;
import com.zalsaza.live.video.IVideoLiveCallback;
import com.zalsaza.live.video.RenderFrameBuffer;
import com.zalsaza.live.video.YCCameraStatusListener;
import com.zalsaza.live.video.YCVideoView;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ChannelSession {
    AudioManager audiomanager;
    private final String TAG = "ChannelSession";
    private Handler callerThreadHandler = null;
    /**
     * Passed as the first argument to nearly every native call; it stays 0 when Create fails, and
     * finalize resets it to 0 after Release.
     */
    private long context = 0;// 主要用内存地址
    private boolean isPrepared = false;// 频道会话是否已启动
    private int mAppid = 0;  // 频道会话使用的APPID
    private int mUid = 0;   // 频道会话所属UID
    private int mSid = 0; // 频道会话所属SID
    private CameraClient camera = null;
    private YCCameraStatusListener mCameraStatusListener = null;
    private final int kPreferVideoWidth = 320;
    private final int kPreferVideoHeight = 240;
    private final int kPreferFrameRate = 10;
    private int mPreferFrameRate = kPreferFrameRate; //服务器设置的帧率
    /**
     * Default 320x240 until handleSeverVideoEncConfig overwrites width and height.
     */
    private int mPreferVideoWidth = kPreferVideoWidth;
    private int mPreferVideoHeight = kPreferVideoHeight;
    public static final int kCameraTorchModeTorchOn = 1;
    public static final int kCameraTorchModeTorchOff = 0;

    /**
     * Stored by the deprecated setter only; nothing else in this class reads it.
     */
    IVideoLiveCallback mVideoLiveCallback = null;
    private IChannelSessionCallback mCallback = null;
    /**
     * Lets only one switchCamera call run at a time; an overlapping caller gets false instead of
     * waiting.
     */
    AtomicBoolean mSwitchingCamera = new AtomicBoolean(false);

    @Deprecated
    public void setVideoLiveCallback(IVideoLiveCallback mVideoLiveCallback) {
        this.mVideoLiveCallback = mVideoLiveCallback;
    }

    public void setChannelSessionCallback(IChannelSessionCallback cb) {
        mCallback = cb;
    }

    public class VideoSPSInfo {
        public int appId = 0;
        public long streamId = 0;
        public int fps = 0;
        public int width = 0;
        public int height = 0;
    }

    static {
        // Runs once when the class is loaded, so both libraries are present before any native
        // method below is called.
        System.loadLibrary("mediacodec");
        System.loadLibrary("ZalsaZaLive");
    }

    private native int StartCamera(long nativeObj);

    private native int SwitchCamera(long nativeObj, boolean frontCamera);

    private native int SwitchVoice(long nativeObj, boolean isOn);

    private native int StartVideoRecord(long nativeObj, long liveStreamID, long bizStreamID, byte[] pathName);

    private native int StopVideoRecord(long nativeObj, long liveStreamID, long bizStreamID);

    private native int StartPublishVideo(long nativeObj, int appId);

    private native int StopPublishVideo(long nativeObj);

    private native int StartSubcribeVideo(long nativeObj, long liveStreamID, long bizStreamID);

    private native int StopSubcribeVideo(long nativeObj, long liveStreamID, long bizStreamID);

    private native int StartServerRecord(long nativeObj, String streamName);

    private native int StopServerRecord(long nativeObj);

    private native int PauseVideoPlay(long nativeObj);

    private native int Pause(long nativeObj);

    private boolean Pause() {
        int ll = Pause(context);
        return (ll == 0) ? true : false;
    }

    private native int ResumeVideoPlay(long nativeObj);

    private native int StopCamera(long nativeObj);

    private native int Resume(long nativeObj);

    private boolean Resume() {
        int ll = Resume(context);
        return (ll == 0) ? true : false;
    }

    private native long Create();

    private native int Login(long nativeObj, int appid, int sid, int uid, byte[] uinfo);

    private native int Logout(long nativeObj);

    private native boolean IsMicOpened(long nativeObj);

    private native int OpenMic(long nativeObj);

    private native int AddView(long nativeObj, long viewContext);

    private native int RemoveView(long nativeObj, long viewContext);

    private native int AddRenderFrameBuffer(long nativeObj, long renderFrameBufferContext);

    private native int RemoveRenderFrameBuffer(long nativeObj, long renderFrameBufferContext);

    private native int SendChatText(long nativeObj, byte[] text, int ttlInSeconds, int type);

    private native boolean IsVoiceEnabled(long nativeObj);

    private native int Release(long nativeObj);

    private native int CloseMic(long nativeObj);

    private native int UpdateToken(long nativeObj, String token);

    private native int SetConfigs(long nativeObj, int mode, Map<Integer, Integer> configs);

    /**
     * Unlike the other natives, these four take no session handle, so they work even when context
     * is 0.
     */
    private native boolean NativeSetSpeakerVolume(int volume);
    private native boolean NativeSetLoudspeakerStatus(boolean enableSpeaker);
    private native int NativeGetSpeakerVolumeRange();
    private native void NativeSetVADEnable(boolean enableVad);
    private native int OnNetworkStateChange(long nativeObj, int netType);

    private native int onProtoLinkConnected(long nativeObj, int state);

    private native int SetDefaultAudioProxyAddr(long nativeObj, String ip, short[] ports);

    private native int changeCodeRate(long nativeObj, int preferVBR, int max);

    private native int SetWaterMark(long nativeObj, byte[] filePath, int length, int x, int y);

    private native int SetCameraTouchMode(long nativeObj, boolean is_touch_mode);

    /**
     * The handler is kept for two uses: it is given to each new CameraClient, and handleMediaEvent
     * posts callbacks to it.
     */
    public ChannelSession(Handler handler) {
        callerThreadHandler = handler;
        try {
            // An Exception thrown by Create leaves context at 0; the error is logged, but the
            // constructor still finishes.
            context = Create();
        } catch (Exception e) {
            context = 0;
            YCLog.info(this, "channel session::Reload mediaLibrary failed!");
        }
        if (0 == context) {
            YCLog.error(this, "Channel session create failed");
        }
    }

    /**
     * Calling again with the same uid and sid while prepared returns true without a native call.
     * For example, login(a, 5, 7, u) twice does Login once, but a later login(a, 5, 8, u) first
     * calls logout and then logs in as uid 8.
     */
    public boolean login(int appId, int sid, int uid, byte[] uinfo) {
        if (isPrepared) {
            if (uid == mUid && sid == mSid) {
                YCLog.info(this, "Channel session has logined uid =%d,sid=%d", uid, sid);
                return true;
            } else {
                YCLog.info(this, "Channel session has logined but uinfo changed uid =%d %d,topSid=%d %d", uid, mUid, sid, mSid);
                logout();
            }
        }
        isPrepared = true;
        mAppid = appId;
        mUid = uid;
        mSid = sid;
        int returnValue = Login(context, mAppid, mSid, mUid, uinfo);
        YCLog.info(this, "session prepare appid=%d sid =%d, uid=%d, result=%d", mAppid, mSid, mUid, returnValue);
        // Only a 0 result leaves the session prepared; the appId, uid and sid just stored stay in
        // place even when Login fails.
        isPrepared = (0 == returnValue);
        return isPrepared;
    }

    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * Returns true without any native call when not prepared. Otherwise it clears isPrepared, mUid
     * and mSid whatever Logout returns, and returns false only for a nonzero result. mAppid is
     * kept, so startPublishVideo still sees the last app id.
     */
    public boolean logout() {
        boolean success = true;
        if (!isPrepared) {
            YCLog.error(this, "Channel session Unprepare failed, channel session is not prepared");
            success = true;
        } else {
            int ret = Logout(context);
            isPrepared = false;
            mUid = 0;
            mSid = 0;
            if (ret != 0) {
                success = false;
            }
        }
        return success;
    }

    public boolean isMicphoneOpened() {
        return IsMicOpened(context);
    }

    public boolean openMicphone() {
        int ll = OpenMic(context);
        return (ll == 0) ? true : false;
    }

    public boolean addVideoView(YCVideoView view) {
        int ll = AddView(context, view.getViewContext());
        return (ll == 0) ? true : false;
    }

    /**
     * The Android Context parameter hides the handle field of the same name, which is why the
     * native call below must use this.context.
     */
    public boolean startCamera(Context context) {
        // Any earlier CameraClient is released first, so the session never holds more than one.
        if (camera != null) {
            camera.release();
            camera = null;
        }
        camera = new CameraClient(context, callerThreadHandler);
        // The listener is copied only here, so setCameraStatusListener must be called before
        // startCamera for the new camera to get it.
        if (mCameraStatusListener != null) {
            camera.setStatusListener(mCameraStatusListener);
        }
        int ll = StartCamera(this.context);
        return (ll == 0) ? true : false;
    }

    public boolean stopCamera() {
        // The native side is stopped before the Java camera is released, and the result reflects
        // only the native status.
        int ll = StopCamera(context);
        if (camera != null) {
            camera.setStatusListener(null);
            camera.release();
            camera = null;
        }
        return (ll == 0) ? true : false;
    }

    public void setCameraStatusListener(YCCameraStatusListener listener) {
        mCameraStatusListener = listener;
    }

    public boolean setCameraTorchMode(int mode) {
        // Only kCameraTorchModeTorchOn (1) turns the torch on; any other value, such as 2, turns
        // it off.
        boolean is_touch_mode = (mode == kCameraTorchModeTorchOn) ? true : false;
        int ll = SetCameraTouchMode(context, is_touch_mode);
        return (ll == 0) ? true : false;
    }

    public boolean switchCamera(int type) {
        // The flag is cleared right after the native switch returns, so the guard covers only the
        // length of that native call.
        if (mSwitchingCamera.compareAndSet(false, true)) {
            // Only type 1 selects the front camera; any other value, including 0 or 2, passes
            // false.
            boolean isFrontCamera = type == 1;
            int ll = SwitchCamera(context, isFrontCamera);
            mSwitchingCamera.set(false);
            return (ll == 0) ? true : false;
        } else {
            return false;
        }
    }

    public boolean switchChannelVoice(boolean on) {
        int ll = SwitchVoice(context, on);
        return (ll == 0) ? true : false;
    }

    public boolean addRenderFrameBuffer(RenderFrameBuffer buffer) {
        int ll = AddRenderFrameBuffer(context, buffer.getContext());
        return (ll == 0) ? true : false;
    }

    public boolean setVideoWaterMark(byte[] filePath, int x, int y) {
        // The length passed is the whole array length, so filePath must hold exactly the path
        // bytes.
        int ll = SetWaterMark(context, filePath, filePath.length, x, y);
        return (ll == 0) ? true : false;
    }

    public boolean removeVideoView(YCVideoView view) {
        // A null view yields -1 and so false, without a native call; the same pattern is used in
        // removeRenderFrameBuffer.
        int ll = (view != null) ? RemoveView(context, view.getViewContext()) : -1;
        return (ll == 0) ? true : false;
    }

    public boolean removeRenderFrameBuffer(RenderFrameBuffer buffer) {
        int ll = (buffer != null) ? RemoveRenderFrameBuffer(context, buffer.getContext()) : -1;
        return (ll == 0) ? true : false;
    }

    public boolean sendChatText(String content, int ttlInSeconds, int sentTimeInSeconds) {
        int ll = -1;
        try {
            // UTF-16LE uses two bytes per BMP character, so "hi" becomes 4 bytes; if the charset
            // is missing, ll stays -1 and false is returned.
            byte[] msgContent = content.getBytes("utf-16LE");
            // sentTimeInSeconds is passed as the native function's last int argument.
            ll = SendChatText(context, msgContent, ttlInSeconds,
                    sentTimeInSeconds);
        } catch (UnsupportedEncodingException e) {
            YCLog.error(this, e);
        }
        return (ll == 0) ? true : false;
    }

    public boolean isChannelVoiceEnabled() {
        return IsVoiceEnabled(context);
    }

    /**
     * Frees the native object when the garbage collector finalizes this session; context is set to
     * 0 afterwards.
     */
    @Override
    public void finalize() throws Throwable {
        Release(context);
        context = 0;
        super.finalize();
    }

    public boolean closeMicphone() {
        int ll = CloseMic(context);
        return (ll == 0) ? true : false;
    }

    public boolean pauseVideo() {
        int ll = PauseVideoPlay(context);
        return (ll == 0) ? true : false;
    }

    public boolean resumeVideo() {
        int ll = ResumeVideoPlay(context);
        return (ll == 0) ? true : false;
    }

    @SuppressWarnings("static-access")
    public boolean pauseChannel() {
        boolean success = true;
        // Calls the native Pause directly rather than the private boolean wrapper.
        int ll = Pause(context);
        success = (ll == 0);
        return success;
    }

    @SuppressWarnings("static-access")
    public boolean resumeChannel() {
        int ll = Resume(context);
        return (ll == 0) ? true : false;
    }

    public boolean updateToken(String token) {
        int ll = UpdateToken(context, token);
        return (ll == 0) ? true : false;
    }

    /**
     * 设置直播所需的参数相关的接口
     *
     * @param type    设置的参数类型
     * @param configs type对应的参数
     * @return 设置结果
     */
    public boolean setConfigs(int type, Map<Integer, Integer> configs) {
        int ll = SetConfigs(context, type, configs);
        return (ll == 0) ? true : false;
    }

    public boolean setSpeakerVolume(int volum) {
        return NativeSetSpeakerVolume(volum);
    }

    public int getSpeakerVolumeRange() {
        return NativeGetSpeakerVolumeRange();
    }

    public boolean setLoudspeakerStatus(boolean enableSpeaker) {
        return NativeSetLoudspeakerStatus(enableSpeaker);
    }

    public void onNetworkStateChange(int netType) {
        YCLog.info("ChannelSession", "current network: " + netType);
        OnNetworkStateChange(context, netType);
    }

    public void onProtoLinkConnected(int result) {
        onProtoLinkConnected(context, result);
    }

    public boolean setDefaultAudioProxyAddr(String ip, short[] ports) {
        int ll = SetDefaultAudioProxyAddr(context, ip, ports);
        return (ll == 0) ? true : false;
    }

    public boolean startPublishVideo() {
        // Voice activity detection is switched off before publishing starts, and stopPublishVideo
        // switches it back on. The app id is the one stored by the last login, or 0 if login was
        // never called.
        NativeSetVADEnable(false);
        int ll = StartPublishVideo(context, mAppid);
        return (ll == 0) ? true : false;
    }

    public boolean stopPublishVideo() {
        NativeSetVADEnable(true);
        int ll = StopPublishVideo(context);
        return (ll == 0) ? true : false;
    }

    @Deprecated
    public boolean startVideoRecord(long liveStreamID, long bizStreamID, String pathName) {
        // getBytes() uses the platform default charset to encode the path.
        int ll = StartVideoRecord(context, liveStreamID, bizStreamID, pathName.getBytes());
        return (ll == 0) ? true : false;
    }

    @Deprecated
    public boolean stopVideoRecord(long liveStreamID, long bizStreamID) {
        int ll = StopVideoRecord(context, liveStreamID, bizStreamID);
        return (ll == 0) ? true : false;
    }

    public boolean startServerRecord(String streamName) {
        int ll = StartServerRecord(context, streamName);
        return (ll == 0) ? true : false;
    }

    public boolean stopServerRecord() {
        int ll = StopServerRecord(context);
        return (ll == 0) ? true : false;
    }

    public boolean startSubcribeVideo(long liveStreamID, long bizStreamID) {
        int ll = StartSubcribeVideo(context, liveStreamID, bizStreamID);
        return (ll == 0) ? true : false;
    }

    public boolean stopSubcribeVideo(long liveStreamID, long bizStreamID) {
        int ll = StopSubcribeVideo(context, liveStreamID, bizStreamID);
        return (ll == 0) ? true : false;
    }

    /**
     * The zoom methods work on the Java CameraClient only; without a started camera they return
     * false or 0, or do nothing.
     */
    public boolean isZoomSupported() {
        return camera != null ? camera.isZoomSupported() : false;
    }

    public int getMaxZoom() {
        return camera != null ? camera.getMaxZoom() : 0;
    }

    public void setZoom(int ratio) {
        if (camera != null) {
            camera.setZoom(ratio);
        }
    }

    public int getZoom() {
        return camera != null ? camera.getZoom() : 0;
    }

    // 保存服务器下发的视频编码配置（分辨率和帧率）
    public void handleSeverVideoEncConfig(final int width, final int height, final int frameRate) {
        YCLog.info(this, "[callBack] handleSeverVideoEncConfig width:%d height:%d frameRate:%d", width, height, frameRate);
        mPreferFrameRate = frameRate;
        mPreferVideoWidth = width;
        mPreferVideoHeight = height;
    }

    /**
     * @param evtType
     * @param evtData
     * @return void
     * @Description: (handle the video channel event from c++)
     */
    public void handleMediaEvent(final int evtType, final byte[] evtData) {
        // mCallback is read when the Runnable runs on the handler thread, not when it is posted. A
        // callback set in between still receives the event, and with none set the event is only
        // logged.
        callerThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onMediaEvent(evtType, evtData);
                } else {
                    YCLog.info(this, "[callBack] bug in handleMediaEvent mChannelSessionCallback == null");
                }
            }
        });
    }

    public void changeCodeRate(int preferVBR) {
        // The stored app id is passed as the native function's third argument.
        changeCodeRate(context, preferVBR, mAppid);
    }
}
