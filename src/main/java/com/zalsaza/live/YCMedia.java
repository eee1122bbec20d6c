/*
 * Wraps a native media engine behind a singleton that apps drive by posting numbered requests and
 * by registering Handlers for event messages. init starts one HandlerThread, and the first task it
 * posts builds the MediaInterface and fetches the ChannelSession. Later work posted through
 * submitTask runs on that same looper in posting order, so it sees the session once that first
 * task has run. requestMethod sends async requests to that thread and runs a few view calls
 * inline, while engine callbacks come back through ChannelSessionCallbackImp and the sendMessage
 * overloads pass them to every registered Handler. Broadcast receivers and a phone-state listener
 * feed network changes, headset plugging and calls into the session, and unInit stops the thread
 * after queuing engine uninitialization.
 */
package com.zalsaza.live;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zalsaza.live.file.FilePlayer;
import com.zalsaza.live.file.FileRecorder;
import com.zalsaza.live.utils.YCLog;
import com.zalsaza.live.video.RenderFrameBuffer;
import com.zalsaza.live.video.YCCameraStatusListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.webrtc.voiceengine.AudioEngineSelector;

public class YCMedia
{
     private final String TAG = "YCMedia";

    /**
     * Receives the flag in native code; setNewEngineOn calls it and also sets
     * AudioEngineSelector.OriginalOn to the opposite value.
     */
    static native void NativeSetNewAecOn(boolean aecOn);

    native void NativeAudioEngineReset();

    /**
     * Created lazily by getInstance; volatile so that the unlocked first check in that
     * double-checked lock sees a fully built instance.
     */
    private static volatile YCMedia sInstall = null;
    private static String mSdkVersion = "1.0.5";

    /**
     * Set on the work thread by startMediaInterface, and uninitialized there by the task close
     * queues.
     */
    private MediaInterface mMediaInterface;
    private Context mAppContext = null;
    /**
     * mWorkThread and mThreadHandler are created together in initWorkThread; submitTask needs
     * mThreadHandler, so posting a task before init throws a NullPointerException.
     */
    private HandlerThread mWorkThread = null;
    private Handler mThreadHandler = null;
    /**
     * Receivers of outgoing event messages; null until init, and guarded by the lock on this in
     * addMsgHandler, removeMsgHandler and each sendMessage.
     */
    private ArrayList<Handler> mMsgHandlers = null;
    /**
     * Assigned on the work thread by the first task init posts, so other threads can still see
     * null shortly after init returns; the public helpers test it for null before using it.
     */
    private ChannelSession mChannelSession = null;
    private IChannelSessionCallback mChannelSessionCallback = null;
    private BroadcastReceiver mNetReceiver = null;
    /**
     * True between init and unInit; while it is false the phone listener ignores call-state
     * changes and unInit does nothing.
     */
    private boolean mIsInited = false;
    /**
     * Non-null only while a headset receiver is registered, which lets register and unregister run
     * repeatedly without registering twice.
     */
    private BroadcastReceiver mHeadsetPlugReceiver = null;
    /**
     * Turns channel voice off for the length of a phone call and puts voice and microphone back
     * afterwards. Ringing and off-hook share one branch, and mInCall lets only the first of them
     * save state, so a call that rings and is then answered restores the values saved when it
     * began ringing.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener()
    {
        private boolean mInCall = false;
        // Holds the voice-enabled state read when the call began, which the idle branch passes
        // back to switchChannelVoice.
        private boolean mChannelMutedBeforeRinging;
        // Whether the microphone was open when the call began; the call branch does not close it,
        // and idle reopens it only when this was true.
        private boolean mIsOpenmic = false;

        public void onCallStateChanged(int state, String incomingNumber)
        {
            YCLog.info(this,"phonestate: %d, incomingNumber=%s", state, incomingNumber);
            if (mIsInited == false) {
                return;
            }

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    if (mInCall) {
                        // Example: voice enabled before ringing saves true, ringing switches voice
                        // off, and idle switches it back on; voice already off saves false and
                        // stays off after the call.
                        mChannelSession.switchChannelVoice(mChannelMutedBeforeRinging);
                        YCLog.info(this,"phoneCallIdle, recover channelAudioOn:%B", mChannelMutedBeforeRinging);
                        mInCall = false;
                    }
                    if (mIsOpenmic) {
                        mChannelSession.openMicphone();
                        mIsOpenmic = false;
                        YCLog.info(this,"phoneCallIdle, mChannelSession openMicphone");
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    if (mInCall == false) {

                        mChannelMutedBeforeRinging = mChannelSession.isChannelVoiceEnabled();
                        mChannelSession.switchChannelVoice(false);
                        mInCall = true;
                        YCLog.info(this,"phoneCallRinging, channelAudioOn:%B,mute the voice", mChannelMutedBeforeRinging);

                        mIsOpenmic = mChannelSession.isMicphoneOpened();
                        YCLog.info(this,"phoneCallRinging isOpenmic:%b ",mIsOpenmic);
                    }
                    break;
            }
        }
    };

    /**
     * Turns on the timing logs in requestMethod; when false no begin or end times are taken.
     */
    private boolean isMatchPerformance = false;

    /**
     * events is a PhoneStateListener mask: LISTEN_CALL_STATE starts onCallStateChanged callbacks
     * and LISTEN_NONE stops them; "phone" is the telephony service name.
     */
    private void listenTelState(int events)
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.mAppContext.getSystemService("phone");
        telephonyManager.listen(this.mPhoneStateListener, events);
    }

    /**
     * YC音视频引擎SDK初始化
     * @param appContext 应用程序上下文
     * @param filePath 日志文件路径，为null时使用外部存储下的默认路径
     * @return 正确启动/初始化
     */
    public boolean init(Context appContext, String filePath)
    {
        // Without a path, logs go under external storage at ycmedia/<package name>, so a package
        // named a.b gives .../ycmedia/a.b; the same path is later handed to the native engine.
        if(filePath == null) {
            String dir = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (dir != null) {
                dir = dir + "/ycmedia";
                dir = dir + "/";
                dir = dir + appContext.getPackageName();
                filePath = dir;
            }
        }

        YCLog.setFilePath(filePath);
        YCLog.setDebug(false);

        YCLog.info("YCMedia", "Brand:" + Build.BRAND + ", model:" + Build.MODEL + ", Sdk Version:" + Build.VERSION.SDK_INT + ", system Version:" + Build.VERSION.RELEASE + ", media sdk version:" + mSdkVersion);

        mAppContext = appContext;
        // Only times the work on this thread; native initialization runs later on the work thread
        // and is not included.
        long startTime = System.currentTimeMillis();

        // Created before the work thread starts, so engine callbacks that reach sendMessage find a
        // list rather than null.
        mMsgHandlers = new ArrayList();
        mChannelSessionCallback = new ChannelSessionCallbackImp();

        // The thread must exist before startMediaInterface, because its setup task is posted to
        // this thread's handler.
        initWorkThread();
        startMediaInterface(filePath);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // Sends 0 for Wi-Fi; a connected network of any other type, such as Ethernet, is only
        // logged and sends no code at all.
        this.mNetReceiver = new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE"))
                {
                    ConnectivityManager connectivityManager = (ConnectivityManager)mAppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    if ((networkInfo != null) && (networkInfo.isAvailable())) {
                        int networkState = networkInfo.getType();
                        if (networkState == ConnectivityManager.TYPE_MOBILE)
                        {
                            // 4: fast mobile network, 3: slow mobile network
                            networkState = isFastMobileNetwork(context)? 4:3;
                            onNetworkStateChange(networkState);
                        }
                        else if (networkState == ConnectivityManager.TYPE_WIFI) {
                            onNetworkStateChange(0);
                        }
                        YCLog.info("YCMedia","current network: " + networkInfo.getTypeName());
                    }
                    else {
                        // 2: no network
                        onNetworkStateChange(2);
                    }
                }
            }
        };
        // The receiver stays registered until unInit; codes that arrive while the session is still
        // null are dropped in onNetworkStateChange.
        this.mAppContext.registerReceiver(this.mNetReceiver, intentFilter);
        // Set only after both the work thread and the network receiver exist, so unInit never
        // unregisters a receiver that was not registered.
        mIsInited = true;

        long useTime = System.currentTimeMillis() - startTime;

        YCLog.info("TAG", "sdk init done,%d", useTime);
        return true;
    }

    /**
     * YC音视频引擎SDK就绪后，通过给定的登录信息</br>
     * 登录YC音视频服务器
     * @param ycLogin 登录请求参数
     * @return 登录请求结果
     */
    private boolean login(YCMediaRequest.YCLogin ycLogin)
    {
        // An optional default audio proxy is read from the "ycmedia" preferences as a JSON object
        // with an "ip" string and a "ports" int array, and handed to the session before login.
        SharedPreferences sp = this.mAppContext.getSharedPreferences("ycmedia", Context.MODE_PRIVATE);
        String audioProxyJson = sp.getString("audioproxy", null);
        if (audioProxyJson != null) {
            try {

                // Any JSONException while parsing, such as a missing ip or ports key, is caught
                // and ignored, so login goes on without a default proxy.
                JSONTokener tokener = new JSONTokener(audioProxyJson);
                JSONObject audioProxies = (JSONObject)tokener.nextValue();
                String ip = audioProxies.getString("ip");
                JSONArray ports = audioProxies.getJSONArray("ports");
                short[] nports = new short[ports.length()];
                for (int i = 0; i < ports.length(); i++) {
                    // Each port is narrowed to a 16-bit short, so values above 32767 wrap around:
                    // 40000 becomes -25536.
                    nports[i] = Integer.valueOf(ports.getInt(i)).shortValue();
                }

                mChannelSession.setDefaultAudioProxyAddr(ip, nports);
            }
            catch (JSONException e) {
            }
        }

        // 检测耳机插入
        registerHeadsetPlugReceiver();
        // Runs on the work thread for request id 1, where requestMethod has already checked that
        // the session exists.
        boolean ret = mChannelSession.login(ycLogin.getAppid() , ycLogin.getSid(), ycLogin.getUid(), ycLogin.getToken());
        // Call-state listening starts whether or not login succeeded; logout passes LISTEN_NONE,
        // which stops all events for this listener.
        listenTelState(PhoneStateListener.LISTEN_CALL_STATE);  //监听电话状态（有电话来了，就静音，挂了之后恢复）
        return ret;
    }

    /**
     * 注销认证登录</br>
     * 注销时会关闭麦克风
     *
     * @return 注销结果
     */
    private boolean logout()
    {
        // Undoes what login set up: headset receiver, call-state listening, then the microphone,
        // before the session logs out; the microphone is closed on the session directly, so no 203
        // mic-state message is sent.
        unRegisterHeadsetPlugReceiver();
        listenTelState(PhoneStateListener.LISTEN_NONE);   //停止监听电话状态
        mChannelSession.closeMicphone();  //关麦克风
        return mChannelSession.logout();
    }

    /**
     * update token from application
     * @param token new token from application
     * @return true update successfully
     */
    private boolean updateToken(String token)
    {
        return mChannelSession.updateToken(token);
    }

    private boolean openMic()
    {
        // Runs on the work thread for request id 101; handlers get message 203 whether or not the
        // open succeeded.
        boolean ret =  mChannelSession.openMicphone();

        //通知麦克风状态变化（1: 打开, 2: 关闭）
        int state = 0;
        if(ret)
            state = 1;
        else
            state = 2;
        sendMessage(203, new YCMessage.MicStateInfo(state));
        return ret;
    }

    private boolean closeMic()
    {
        // Mirror of openMic for id 102: success reports 2 (closed), failure reports 1 (still
        // open).
        boolean ret = mChannelSession.closeMicphone();

        int state = 0;
        if(ret)
            state = 2;
        else
            state = 1;

        sendMessage(203, new YCMessage.MicStateInfo(state));
        return true;
    }

    /**
     * 当应用程序需要手工设置扬声器状态时，</br>
     * 调用此接口
     *
     * @param flag true 打开扬声器, false 关闭
     * @return true 设置成功
     */
    public boolean setLoudspeakerStatus(boolean flag)
    {
        // Runs on the caller's thread rather than the work thread; returns false while the session
        // has not been created yet.
        return mChannelSession == null ? false : mChannelSession.setLoudspeakerStatus(flag);
    }

    /**
     * 设置扬声器音量
     *
     * @param adjusteDirection  音量值
     * @return 返回true设置成功， false设置失败或会话未就绪
     */
    public boolean adjustSystemVol(int adjusteDirection)
    {
        // The int is passed to the session unchanged; no range check happens here.
        return mChannelSession == null ? false : mChannelSession.setSpeakerVolume(adjusteDirection);
    }

    /**
     * 获取扬声器音量范围
     *
     * @return　音量范围，会话未就绪时返回0
     */
    public int getSpeakerVolumeRange()
    {
        return mChannelSession == null ? 0 : mChannelSession.getSpeakerVolumeRange();
    }

    /**
     * add frame buffer
     *
     * @param buf target buffer
     */
    public void addRenderFrameBuffer(final RenderFrameBuffer buf)
    {
        // Checks the session on the caller's thread, then applies the change on the work thread
        // after earlier queued requests; with no session yet the buffer is dropped without notice.
        if(mChannelSession != null) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    mChannelSession.addRenderFrameBuffer(buf);
                }
            });
        }
    }

    /**
     * remove target frame buffer
     *
     * @param buf target buffer
     */
    public void removeRenderFrameBuffer(final RenderFrameBuffer buf)
    {
        // Uses the same queue as addRenderFrameBuffer, so a remove posted after an add runs after
        // it.
        if(mChannelSession != null) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    mChannelSession.removeRenderFrameBuffer(buf);
                }
            });
        }
    }

    /**
     * 关闭Media interface,释放各种资源
     */
    private void close()
    {
        // Only queues the uninitialize call, which runs on the work thread after earlier tasks;
        // this method returns at once.
        YCLog.info(this,"[call] close");

        submitTask(new Runnable()
        {
            public void run() {

                YCLog.info(this, "MediaInterface to uninitialize");
                mMediaInterface.uninitialize();
            }
        });
    }

    /**
     * 查询麦克风状态，结果通过消息异步通知
     */
    public void queryMicState()
    {
        // The state comes back as message 203 with 1 for open and 2 for closed, not as a return
        // value.
        if(mChannelSession != null) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    int state = 0;
                    if( mChannelSession.isMicphoneOpened() == true)
                        state = 1;
                    else
                        state = 2;
                    sendMessage(203, new YCMessage.MicStateInfo(state));
                }
            });
        }
    }

    /**
     * 完成媒体通话功能反初始化
     */
    public void unInit()
    {
        // Order matters here: close is queued before the quit task, so the engine is uninitialized
        // before the looper stops; HandlerThread.quit discards any tasks queued after it.
        if(mIsInited)
        {
            this.mAppContext.unregisterReceiver(this.mNetReceiver);
            unRegisterHeadsetPlugReceiver();

            close();
            // Copied to a local so the queued task quits this thread even if a later init replaces
            // the field.
            final HandlerThread workThread = mWorkThread;
            submitTask(new Runnable() {
                public void run() {
                    workThread.quit();
                }
            });
            // Clearing the flag also makes the phone listener ignore further call-state changes.
            mIsInited = false;
        }
    }

    /**
     * Headset plug broadcasts carry a "state" extra: 0 (unplugged) switches the loudspeaker on, 1
     * (plugged) switches it off, and other values are ignored.
     */
    private void registerHeadsetPlugReceiver()
    {
        if (this.mHeadsetPlugReceiver == null) {
            this.mHeadsetPlugReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if (intent.hasExtra("state")) {
                        if (intent.getIntExtra("state", 0) == 0)
                            mChannelSession.setLoudspeakerStatus(true);
                        else if (intent.getIntExtra("state", 0) == 1)
                            mChannelSession.setLoudspeakerStatus(false);
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
            this.mAppContext.registerReceiver(this.mHeadsetPlugReceiver, intentFilter);
        }
    }

    /**
     * Does nothing when no receiver is registered, so both logout and unInit may call it.
     */
    private void unRegisterHeadsetPlugReceiver() {
        if (this.mHeadsetPlugReceiver != null) {
            this.mAppContext.unregisterReceiver(this.mHeadsetPlugReceiver);
            this.mHeadsetPlugReceiver = null;
        }
    }

    public Context getAppContext() {
        return mAppContext;
    }

    /**
     * Null and duplicate handlers are ignored, so each handler gets one copy of every message.
     */
    public void addMsgHandler(Handler handler)
    {
        synchronized(this)
        {
            if ((handler != null) && (!mMsgHandlers.contains(handler)))
            {
                mMsgHandlers.add(handler);
                YCLog.info(this,"[call] addMsgHandler %d", mMsgHandlers.size());
            }
        }
    }

    /**
     * A null or unknown handler is ignored.
     */
    public void removeMsgHandler(Handler handler)
    {
        synchronized(this)
        {
            if ((handler != null) && (mMsgHandlers.contains(handler)))
            {
                mMsgHandlers.remove(handler);
                YCLog.info(this,"[call] removeMsgHandler %d", mMsgHandlers.size());
            }
        }
    }

    /**
     * Each handler gets its own Message from obtainMessage, since an obtained Message is bound to
     * that handler as its target. Holding the lock on this keeps addMsgHandler and
     * removeMsgHandler from changing the list during iteration; with no handlers the event is
     * logged and dropped.
     */
    public void sendMessage(int message)
    {
        synchronized(this)
        {
            if ((mMsgHandlers == null) || (mMsgHandlers.isEmpty()))
            {
                YCLog.warn(this,"[call] sendMessage 1 error");
            }
            else
            {
                Iterator iterator = mMsgHandlers.iterator();
                while (iterator.hasNext())
                {
                    Handler handler = (Handler)iterator.next();
                    Message msg = handler.obtainMessage();
                    msg.what = message;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Same delivery as sendMessage(int), with both ints copied into arg1 and arg2.
     */
    public void sendMessage(int message, int arg1, int arg2)
    {
        synchronized(this)
        {
            if ((mMsgHandlers == null) || (mMsgHandlers.isEmpty()))
            {
                YCLog.warn(this,"[call] sendMessage 3 error");
            }
            else
            {
                Iterator iterator = mMsgHandlers.iterator();
                while (iterator.hasNext())
                {
                    Handler handler = (Handler)iterator.next();
                    Message msg = handler.obtainMessage();
                    msg.what = message;
                    msg.arg1 = arg1;
                    msg.arg2 = arg2;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Sets only arg1; arg2 keeps the 0 that obtainMessage starts with.
     */
    public void sendMessage(int message, int arg)
    {
        synchronized(this)
        {
            if ((mMsgHandlers == null) || (mMsgHandlers.isEmpty()))
            {
                YCLog.warn(this,"[call] sendMessage 2 error");
            }
            else
            {
                Iterator iterator = mMsgHandlers.iterator();
                while (iterator.hasNext())
                {
                    Handler handler = (Handler)iterator.next();
                    Message msg = handler.obtainMessage();
                    msg.what = message;
                    msg.arg1 = arg;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * The same object is attached to every handler's message, so all receivers share one instance
     * rather than getting copies.
     */
    public void sendMessage(int message, Object object)
    {
        synchronized(this)
        {
            if ((mMsgHandlers == null) || (mMsgHandlers.isEmpty()))
            {
                YCLog.warn(this,"[call] sendMessage 4 error");
            }
            else
            {
                Iterator iterator = mMsgHandlers.iterator();
                while (iterator.hasNext())
                {
                    Handler handler = (Handler)iterator.next();
                    Message msg = handler.obtainMessage();
                    msg.what = message;
                    msg.obj = object;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Posts to the work thread's looper, where tasks run one at a time in posting order; this is
     * what lets queued requests rely on the session that startMediaInterface sets up.
     */
    private void submitTask(Runnable r)
    {
        mThreadHandler.post(r);
    }

    private void initWorkThread()
    {
        // One thread serves every queued engine call, the session setup and the teardown.
        mWorkThread = new HandlerThread("MediaVideoImp");
        mWorkThread.start();
        mThreadHandler = new Handler(mWorkThread.getLooper());
    }

    /**
     * Runs as the first task on the work thread: the path bytes go to native initialize, or null
     * when no path was found, the session is given mThreadHandler, and the callback is attached
     * only after the session exists.
     */
    private void startMediaInterface(final String filePath)
    {
        submitTask(new Runnable()
        {
            public void run() {

                mMediaInterface = MediaInterface.getInstance();

                YCLog.info(this, "MediaInterface to initialize");
                mMediaInterface.initialize(mAppContext, filePath != null?filePath.getBytes():null);

                YCLog.debug(this,"MediaInterface to get ChannelSession");
                mChannelSession = mMediaInterface.getChannelSession(mThreadHandler);
                YCLog.debug(this,"got ChannelSession");
                mChannelSession.setChannelSessionCallback(mChannelSessionCallback);
            }
        });
    }

    /**
     * Reads the current radio type from the telephony service each time a mobile connection is
     * reported.
     */
    private static boolean isFastMobileNetwork(Context context) {
        switch (((TelephonyManager)context.getSystemService("phone"))
                .getNetworkType()) {
            // Type values not listed count as slow. NETWORK_TYPE_HSPAP leaves the switch and, like
            // the listed fast types, counts as fast.
            default:
                return false;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return false;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
        }
        return true;
    }

    /*
     * audio record and play
     */
    private FileRecorder mRecorder = null;
    private FilePlayer mPlayer = null;

    /**
     * Replaces any earlier recorder reference with a new FileRecorder; a null name returns before
     * mRecorder is touched.
     */
    public void startRecorderAudio(String fileName)
    {
        if(fileName == null) {
            YCLog.info(this,"[Audio record and play] startRecorderAudio error because fileName is null ");
            return;
        }

        YCLog.info(this,"[Audio record and play] startRecorderAudio fileName: " + fileName);

        mRecorder = new FileRecorder();
        mRecorder.startRecordToFile(0, fileName, null);
        YCLog.info(this,"[Audio record and play] startRecorderAudio ok");
        return;
    }

    /**
     * Needs a recorder from startRecorderAudio; the name is passed to stopRecordToFile as given.
     */
    public void stopRecorderAudio(String fileName)
    {
        if(fileName == null) {
            YCLog.info(this,"[Audio record and play] stopRecorderAudio error because fileName is null ");
            return;
        }

        if(mRecorder == null) {
            YCLog.info(this,"[Audio record and play] stopRecorderAudio error because mRecorder is null ");
            return;
        }

        YCLog.info(this,"[Audio record and play] stopRecorderAudio fileName: " + fileName);
        mRecorder.stopRecordToFile(fileName);
        YCLog.info(this,"[Audio record and play] stopRecorderAudio ok");
        return;
    }

    public void startPlayAudio(String fileName)
    {
        if(fileName == null) {
            YCLog.info(this,"[Audio record and play] startPlayAudio error because fileName is null ");
            return;
        }

        YCLog.info(this,"[Audio record and play] startPlayAudio fileName: " + fileName);

        // Each start stops the previous player and creates a new one, so stopPlayAudio stops the
        // only one playing.
        if (mPlayer != null) {
            mPlayer.stopPlayback();
        }
        mPlayer = new FilePlayer(0L);
        mPlayer.startPlayback(fileName);
        YCLog.info(this,"[Audio record and play] startPlayAudio ok");
        return;
    }

    /**
     * Stops the current player but keeps the reference, so a later start still stops it before
     * creating the next one.
     */
    public void stopPlayAudio()
    {
        if(mPlayer == null) {
            YCLog.info(this,"[Audio record and play] startPlayAudio error because mPlayer is null ");
            return;
        }
        YCLog.info(this,"[Audio record and play] stopPlayAudio ");
        mPlayer.stopPlayback();
        YCLog.info(this,"[Audio record and play] stopPlayAudio ok");
        return;
    }

    /**
     * Static, so it can run before getInstance or init.
     */
    public static void setNewEngineOn(boolean on) {
        NativeSetNewAecOn(on);
        AudioEngineSelector.OriginalOn = !on;
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner one keeps two threads that both saw null from creating two instances.
     */
    public static YCMedia getInstance() {
        if (sInstall == null) {
            synchronized (YCMedia.class) {
                if (sInstall == null)
                    sInstall = new YCMedia();
            }
        }
        return sInstall;
    }

    public static String getSdkVersion() {
        return mSdkVersion;
    }

    public void audioEngineReset()
    {
        NativeAudioEngineReset();
    }

    /**
     * true selects MODE_NORMAL and false selects MODE_IN_CALL on the system AudioManager; it needs
     * mAppContext, so it only works after init.
     */
    @Deprecated
    public void setAudioMode(boolean normalMode)
    {
        AudioManager audioManager = (AudioManager)mAppContext.getSystemService(Context.AUDIO_SERVICE);
        if(normalMode) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            YCLog.info(this,"setAudioMode %b", normalMode);
        }else {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            YCLog.info(this,"setAudioMode %b", normalMode);
        }
    }

    /**
     * Turns engine callbacks into Handler messages whose what is the engine's eventID, wrapping
     * payloads in message objects and passing them through the outer sendMessage overloads.
     */
    class ChannelSessionCallbackImp extends BaseChannelSessionCallback
    {
        public void onChannelVideoViewAdd(final int eventID, final YComVideoViewInfo subVideoInfo) {
            YCLog.debug(this, "[call] onChannelVideoViewAdd");
            sendMessage(eventID, new VideoViewInfo(subVideoInfo.getTargetUid(), subVideoInfo.getTargetClientId(), subVideoInfo.getTargetEntityType(), subVideoInfo.getVideoIsLandscape()));
        }

        public void onChannelVideoViewRemove(final int eventID,final YComVideoViewInfo subVideoInfo) {
            YCLog.debug(this,"[call] onChannelVideoViewRemove");
            sendMessage(eventID, new VideoViewInfo(subVideoInfo.getTargetUid(), subVideoInfo.getTargetClientId(), subVideoInfo.getTargetEntityType(), subVideoInfo.getVideoIsLandscape()));
        }

        public void onReceiveChatMessages(final int eventID, final MsgBean msg) {
            YCLog.debug(this,"[call] onReceiveChatMessages eventID: " + eventID +
                    ", fromId-User-nickName-icon-color-content: " + msg.getFromId() + "-" + msg.getFromUserName() + "-" + msg.getFromNickName() + "-" + msg.getFromIcon() + "-" + msg.getNameColor() + "-" + msg.getContent());

            sendMessage(eventID, msg);
        }

        /**
         * Only the event id reaches handlers; the removed user's details go to the log alone.
         */
        public void onReceivePlayDelete(final int eventID, final YComUser kickUser) {
            YCLog.debug(this,"[call] onReceivePlayDelete eventID: " + eventID + ", kickUid-clientId-clientType: " + kickUser.getUid() + "-" + kickUser.getClientId() + "-" + kickUser.getClientType());
            sendMessage(eventID);
        }

        public void onSystemNotification(final int eventID, final YCMessage.SystemNotifyInfo notify) {
            YCLog.debug(this,"[call] onSystemNotification eventID: " + eventID + ", code-content " + notify.getCode() + "-" + notify.getContent());
            sendMessage(eventID, notify);
        }

        /**
         * streamIds needs at least two entries, because both [0] and [1] are read for the log
         * line.
         */
        public void onSwitchVideoView(final int eventID, final String[] streamIds) {
            YCLog.debug(this,"[call] onSwitchVideoView eventID: " + eventID + ", swift 1st-2nd: " + streamIds[1] + "-" + streamIds[0]);
            sendMessage(eventID, new YCMessage.SwitchVideoView(streamIds));
        }

        public void onSystemNoAudio(final int eventID) {
            YCLog.debug(this,"[call] onSystemNoAudio eventID:" + eventID);
            sendMessage(eventID);
        }

        public void onRecoverAudio(final int eventID) {
            YCLog.debug(this,"[call] onRecoverAudio eventID:" + eventID);
            sendMessage(eventID);
        }

        public void onServerRecordInfo(final int eventID, final String fileName, final String fileUrl) {
            YCLog.debug(this,"[call] onServerRecordInfo fileName-fileUrl:" + fileName + "-" + fileUrl + " eventID:" + eventID);
            sendMessage(eventID, new YCMessage.ServerRecordInfo(fileName, fileUrl));
        }

        public void onTranscode(final int eventID, final int retcode) {
            YCLog.debug(this,"[call] onTranscode retcode=%d, eventID:", retcode, eventID);
            sendMessage(eventID, new YCMessage.TranscodeInfo(retcode));
        }

        public void onStartSubscribeVideoResp(final int eventID, final YcSubscribeResp response) {
            YCLog.debug(this,"[call] onStartSubscribeVideoResp");
            sendMessage(eventID, new YCMessage.StartSubcribeVideoInfo(response.getMsgID(), response.getRequestId(), response.getResultCode(),
                    response.getErrorMessage(), response.getVideoWidth(), response.getVideoHeight()));
        }

        public void onChatRoomMemberCount(final int eventID, final int memberCount) {
            YCLog.debug(this,"[call] onChatRoomMemberCount memberCount=%d, eventID:", memberCount, eventID);
            sendMessage(eventID, new YCMessage.ChatMemberCount(memberCount));
        }
    }

    /**
     * Async requests are queued to the work thread and their results surface only in logs or event
     * messages such as 203. Sync requests, ids 208, 209 and 202, run on the caller's thread and
     * return the session's result; id 202 is served by both paths.
     */
    public boolean requestMethod(final YCMediaRequest.YCMethodRequest methodRequest)
    {
        YCLog.info(this,"[call] method: " + methodRequest.getTag());

        if(methodRequest.isAsync()){
            submitTask(new Runnable() {
                @Override
                public void run() {
                    // Checked when the task runs, not when it is queued; since init's setup task
                    // runs first on this thread, the session is normally set by then.
                    if (mChannelSession == null) {
                        YCLog.error(this, "requestMethod, channel session not prepare");
                        return;
                    }
                    long startTime = 0;
                    if (isMatchPerformance) {
                        startTime = System.currentTimeMillis();
                        YCLog.debug(this, "async method call begin, id:" + methodRequest.getMethodId() + ", tag: " + methodRequest.getTag());
                    }
                    // Stays true for ids 212 and 213, whose session calls give no result here.
                    boolean ret = true;
                    switch (methodRequest.getMethodId()) {
                        case 5:
                            YCMediaRequest.YCUpdateToken ycTokenUpdate = (YCMediaRequest.YCUpdateToken) methodRequest;
                            ret = updateToken(ycTokenUpdate.getToken());
                            break;
                        case 101:
                            ret = openMic();
                            break;
                        case 102:
                            ret = closeMic();
                            break;
                        case 103:
                            YCMediaRequest.YCMuteAudio muteRequest = (YCMediaRequest.YCMuteAudio) methodRequest;
                            // A YCMuteAudio with enable true switches channel voice off, and with
                            // enable false switches it on.
                            ret = mChannelSession.switchChannelVoice(!muteRequest.getEnable());
                            break;
                        case 201:
                            ret = mChannelSession.startCamera(mAppContext);
                            break;
                        case 202:
                            ret = mChannelSession.stopCamera();
                            break;
                        case 203:
                            YCMediaRequest.YCSwitchCamera switchCamera = (YCMediaRequest.YCSwitchCamera) methodRequest;
                            ret = mChannelSession.switchCamera(switchCamera.getCameraType());
                            break;
                        case 204:
                            ret = mChannelSession.startPublishVideo();
                            break;
                        case 205:
                            ret = mChannelSession.stopPublishVideo();
                            break;
                        case 206:
                            YCMediaRequest.YCStartSubscribeVideo subscribeVideo = (YCMediaRequest.YCStartSubscribeVideo) methodRequest;
                            ret = mChannelSession.startSubcribeVideo(subscribeVideo.getUserGroupId(), subscribeVideo.getStreamId());
                            break;
                        case 207:
                            YCMediaRequest.YCStopSubscribeVideo stopSubscribe = (YCMediaRequest.YCStopSubscribeVideo) methodRequest;
                            ret = mChannelSession.stopSubcribeVideo(stopSubscribe.getUserGroupId(), stopSubscribe.getStreamId());
                            break;
                        case 301:
                            YCMediaRequest.YCSendChatText sendChatText = (YCMediaRequest.YCSendChatText) methodRequest;
                            ret = mChannelSession.sendChatText(sendChatText.getText(), sendChatText.getColor(), sendChatText.getHeight());
                            break;
                        case 1:
                            YCMediaRequest.YCLogin ycLogin = (YCMediaRequest.YCLogin) methodRequest;
                            ret = login(ycLogin);
                            break;
                        case 2:
                            ret = logout();
                            break;
                        case 4:
                            YCMediaRequest.YCSetConfigs setConfigs = (YCMediaRequest.YCSetConfigs) methodRequest;
                            ret = mChannelSession.setConfigs(setConfigs.getAppId(), setConfigs.getConfigs());
                            break;
                        case 210:
                            YCMediaRequest.YCStartServerRecord startRecord = (YCMediaRequest.YCStartServerRecord) methodRequest;
                            ret = mChannelSession.startServerRecord(startRecord.getProgramId());
                            break;
                        case 211:
                            ret = mChannelSession.stopServerRecord();
                            break;
                        case 212:
                            YCMediaRequest.YCChangeVideoCodeRate changeRate = (YCMediaRequest.YCChangeVideoCodeRate) methodRequest;
                            mChannelSession.changeCodeRate(changeRate.getCodeRate());
                            break;
                        case 213: {
                            YCMediaRequest.YCChangeTorchMode changeTorchMode = (YCMediaRequest.YCChangeTorchMode) methodRequest;
                            // true maps to torch mode 1 and false to 0.
                            if (changeTorchMode.getTorchMode()) {
                                mChannelSession.setCameraTorchMode(1);
                            } else {
                                mChannelSession.setCameraTorchMode(0);
                            }
                        }
                        break;

                        default:
                            YCLog.warn(this, "can't find method proccess %d", methodRequest.getMethodId());
                            ret = false;
                            break;
                    }
                    if (isMatchPerformance) {
                        long endTime = System.currentTimeMillis();
                        YCLog.debug(this, "method call end, id:" + methodRequest.getMethodId() + ", tag: " + methodRequest.getTag() + ", result: " + ret + ", spend time:" + (endTime - startTime));
                    }
                }
            });
        }else{
            // Unlike the async path, this check happens at once, so a sync call made right after
            // init can fail before the work thread has created the session.
            if(mChannelSession == null) {
                YCLog.error(this,"requestMethod, channel session not prepare");
                return false;
            }
            boolean ret = true;
            long startTime = 0;
            if(isMatchPerformance) {
                startTime = System.currentTimeMillis();
                YCLog.debug(this,"method call begin, id:"+methodRequest.getMethodId()+", tag: "+methodRequest.getTag());
            }
            switch (methodRequest.getMethodId())
            {
                case 208:
                    YCMediaRequest.YCAddVideoView addVideoView = (YCMediaRequest.YCAddVideoView)methodRequest;
                    ret = mChannelSession.addVideoView(addVideoView.getView());
                    break;
                case 209:
                    YCMediaRequest.YCRemoveVideoView removeVideoView = (YCMediaRequest.YCRemoveVideoView)methodRequest;
                    ret = mChannelSession.removeVideoView(removeVideoView.getView());
                    break;
                case 202:
                    ret = mChannelSession.stopCamera();
                    break;
                default:
                    YCLog.warn(this,"can't find method proccess %d", methodRequest.getMethodId());
                    ret = false;
                    break;
            }
            if(isMatchPerformance) {
                long endTime = System.currentTimeMillis();
                YCLog.debug(this,"method call end, id:"+methodRequest.getMethodId()+", tag: "+methodRequest.getTag()+", result: "+ret+", spend time:"+(endTime-startTime));
            }
            return ret;
        }
        // Reached by the async path only, so its callers get true at once.
        return true;
    }

    /**
     * Runs on the caller's thread; 0 means no session exists yet.
     */
    public int getZoom() {
        if(mChannelSession != null){
            return mChannelSession.getZoom();
        }
        return 0;
    }

    public void setZoom(int zoom) {
        if(mChannelSession != null){
            mChannelSession.setZoom(zoom);
        }
    }

    public int getMaxZoom() {
        if(mChannelSession != null){
            return mChannelSession.getMaxZoom();
        }
        return 0;
    }

    public boolean isZoomSupported() {
        if(mChannelSession != null){
            return mChannelSession.isZoomSupported();
        }
        return false;
    }

    /**
     * Checked on the caller's thread and applied on the work thread; with no session yet the
     * listener is dropped.
     */
    public void setCameraStatusListener(final YCCameraStatusListener cameraStatusListener) {
        if(mChannelSession != null) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    mChannelSession.setCameraStatusListener(cameraStatusListener);
                }
            });
        }
    }

    /**
     * Called from the network receiver and forwarded to the work thread; codes that arrive before
     * the session exists are dropped.
     */
    private void onNetworkStateChange(final int netState)
    {
        if(mChannelSession != null) {
            submitTask(new Runnable() {
                @Override
                public void run() {
                    mChannelSession.onNetworkStateChange(netState);
                }
            });
        }
    }
}
