/*
 * Wraps a native media library behind one process-wide object. initialize stores the Context,
 * passes it to native audio setup, starts a TaskQueue, and calls native init with the API level,
 * the located native library directory and a JSON override blob. A positive handle in
 * mMediaInterfaceCtx marks success. Otherwise initialize undoes those steps so a later call can
 * retry. uninitialize tears the same state down, and the background and foreground handlers
 * forward straight to native code. The private helpers route tasks to the TaskQueue, map numeric
 * log levels onto YCLog and read network state, and they need the Context set by initialize.
 */
package com.zalsaza.live;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;

import com.zalsaza.live.utils.NetworkUtils;
import com.zalsaza.live.utils.TaskQueue;
import com.zalsaza.live.utils.YCLog;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class MediaInterface {
    /**
     * Log levels understood by logText; 4 and 5 both end up at YCLog.error.
     */
    final static int kLogTrace = 0;
    final static int kLogDebug = 1;
    final static int kLogInfo = 2;
    final static int kLogWarning = 3;
    final static int kLogError = 4;
    final static int kLogAssert = 5;
    /**
     * Handle returned by InitMediaLibrary. Only a value above zero counts as initialized, and
     * uninitialize resets it to 0.
     */
    private long mMediaInterfaceCtx = 0L;
    private String mMedialibraryPath = null;
    /**
     * Set by initialize and cleared on a failed init or by uninitialize. While it is non-null,
     * initialize does nothing, and the network helpers dereference it, so they need it set.
     */
    private Context mContext = null;
    /**
     * Created lazily by getChannelSession and dropped by uninitialize, so the next request after
     * that builds a new session.
     */
    private ChannelSession mChannelSession = null;
    /**
     * Null before initialize, after a failed init and after uninitialize; in those periods the
     * forwarding helpers only log.
     */
    private TaskQueue mTaskQueue = null;

    private native long InitMediaLibrary(int apiLevel, byte[] libDirPath, byte[] configuration);
    private native int DeinitMediaLibrary();
    private native int HandleAppGotoBackground();
    private native int HandleAppBecomeForeground();

    private native boolean NativeSetAndroidAudioDeviceObjects(Context context);

    /**
     * Created on the first getInstance call and kept for the life of the process; uninitialize
     * clears the fields but keeps this reference.
     */
    private static MediaInterface sInterfaceInstance = null;

    /**
     * Tries the package's native library directory first, then the lib folder beside the app's
     * files directory. It returns null only when neither path exists.
     */
    private String GetLibraryPath() {
        int version = android.os.Build.VERSION.SDK_INT;
        YCLog.debug(this, "PLATFORM_VERSION = %d", version);
        String nativeDir = getNativeLibDir();
        if (!isValidLibDir(nativeDir)) {
            nativeDir = getGlobalLibDir();
            if (!isValidLibDir(nativeDir)) {
                YCLog.error(this, "Failed to find lib dir.");
                nativeDir = null;
            }
        }

        // Normalise to a trailing separator, for example /a/lib becomes /a/lib/ while /a/lib/ is
        // left as it is.
        if (nativeDir != null && !nativeDir.endsWith(File.separator)) {
            nativeDir += File.separator;
        }
        return nativeDir;
    }

    private int packAddress(byte[] address) {
        int result = 0;
        for (int i = 0; i < 4; ++i) {
            result <<= 8;
            result |= (address[i] & 0xff);
        }
        return result;
    }

    /**
     * Private so instances come only from getInstance.
     */
    private MediaInterface () {

    }

    public static MediaInterface getInstance() {
        if (sInterfaceInstance == null) {
            sInterfaceInstance = new MediaInterface();
        }
        return sInterfaceInstance;
    }

    /*
        为了发送请求的按顺序执行，我们使用了一个线程和队列来执行请求，而该类提供了保证
        请求按顺序被执行的方法
     */

    private void putToQueue( long taskid, int method, int priority, int timeout, int reserved) {
        // Hands the request to the TaskQueue; with no queue it is only logged at info level and
        // dropped.
        if(mTaskQueue != null) {
            mTaskQueue.putToQueue(taskid, method, priority, reserved, timeout);
        } else
        {
            YCLog.info(this, "[failed] failed to call MediaInterface.putToQueue");
        }

    }


    /**
     * Cancels by task id through the queue; with no queue the call only logs.
     */
    private void cancelTask(long taskid) {
        if(mTaskQueue != null) {
            mTaskQueue.cancelTask(taskid);
        } else {
            YCLog.info(this,"[failed] failed to call MediaInterface.cancelTask");
        }
    }

    /**
     * Like putToQueue, but goes through TaskQueue.putToExecutor with a body flag instead of
     * priority and timeout.
     */
    private void putToExecutor(long taskid, int method, int hasBody, int reserved) {
        if(mTaskQueue != null) {
            mTaskQueue.putToExecutor(taskid, method, hasBody, reserved);
        } else {
            YCLog.info(this,"[failed] failed to call MediaInterface.putToExecutor");
        }
    }

    /**
     * Prefixes the text with the module id under the shared TAG, for example level 3 and id 7 logs
     * "[module:7] W: text". Levels outside 0 to 5 match no case and are not logged.
     */
    private void logText(int level, int ctxId, String szText) {
        switch (level){
            case kLogTrace:{
                YCLog.verbose(TAG, "[module:%d] V: %s", ctxId, szText);
                break;
            }
            case kLogDebug:{
                YCLog.debug(TAG, "[module:%d] D: %s", ctxId, szText);
                break;
            }
            case kLogInfo:{
                YCLog.info(TAG, "[module:%d] I: %s", ctxId, szText);
                break;
            }
            case kLogWarning:{
                YCLog.warn(TAG, "[module:%d] W: %s", ctxId, szText);
                break;
            }
            case kLogError:
            case kLogAssert:{
                YCLog.error(TAG, "[module:%d] E: %s", ctxId, szText);
                break;
            }
        }
    }

    /**
     * Delegates to NetworkUtils with the stored Context, so initialize must have run.
     */
    private int getNetworkType(){
        return NetworkUtils.getMyNetworkType(mContext);
    }

    /**
     * Returns the device address as an int, or -1. Wi-Fi is read from WifiManager only when both
     * the active network and the requested type are Wi-Fi, and an active mobile network returns -1
     * at once. Otherwise, or when Wi-Fi gives 0 or less, it packs the first non-loopback address
     * found. Any exception is printed and the current value is returned.
     */
    public synchronized int getLocalAddress(int networkType)
    {
        int address = -1;
        try {

            ConnectivityManager connectMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();

            if (mNetworkInfo != null) {
                if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkType == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    address = wifiInfo.getIpAddress();

                } else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    YCLog.error(this, "Not Support yet");
                    return -1;
                }
            }
            if(address > 0){
                return address;
            }else{
                // Fall back to the first non-loopback address of any interface
                Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
                while(networks.hasMoreElements()){
                    NetworkInterface network = networks.nextElement();
                    Enumeration<InetAddress> addresses = network.getInetAddresses();
                    while(addresses.hasMoreElements()){
                        InetAddress add = addresses.nextElement();
                        if(!add.isLoopbackAddress()){
                            byte[] byteAddress = add.getAddress();
                            address = packAddress(byteAddress);
                            break;
                        }
                    }
                    // The inner loop stops at each interface's first non-loopback address. A
                    // packed value of zero or below lets the scan move on, and if none is positive
                    // the last packed value, or -1, is returned.
                    if(address > 0){
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return address;
    }

    /**
     * Maps the Wi-Fi RSSI onto five buckets, 0 to 4, through WifiManager.calculateSignalLevel. No
     * active network, any type other than Wi-Fi on either side, or an exception leaves -1.
     */
    public synchronized int getSignalLevel(int networkType)
    {
        int signalStrengthLevel = -1;
        try {

            ConnectivityManager connectMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = connectMgr.getActiveNetworkInfo();

            if (mNetworkInfo != null) {

                if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkType == ConnectivityManager.TYPE_WIFI) {
                    WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo wifiInfo = wm.getConnectionInfo();
                    int wifi = wifiInfo.getRssi();
                    signalStrengthLevel = WifiManager.calculateSignalLevel(wifi, 5);
                    YCLog.debug(this, "getSignalLevel %d", signalStrengthLevel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signalStrengthLevel;
    }

    /**
     * Runs once: with a Context already held it just logs and returns true. Otherwise the Context
     * is stored and given to native audio setup before the queue starts and before native init. If
     * the handle is not positive afterwards, the audio objects, queue and Context are released so
     * a later call starts clean, and false is returned.
     */
    @SuppressLint("UseSparseArrays")
	public boolean initialize(Context context, byte[] overrideDataInJson) {

        boolean success = true;
        if ( mContext != null) {
            YCLog.info(this, "mediainterface init mContext no null");
        } else {

            mContext = context;

            NativeSetAndroidAudioDeviceObjects(mContext);
            {
                YCLog.debug(this, "InitTaskQueue");
                mTaskQueue = new TaskQueue();
                mTaskQueue.startQueue();
            }

            {
                String mediaLibaryPath = GetLibraryPath();
                if (mediaLibaryPath == null) {
                    YCLog.info(this, "Library path is null");
                } else {
                    YCLog.info(this, "Library path: %s", mediaLibaryPath);
                }
                int apiLevel = android.os.Build.VERSION.SDK_INT;
                tryInitMediaLibrary(apiLevel, mediaLibaryPath, overrideDataInJson);
            }
            if (mMediaInterfaceCtx <= 0) {
                YCLog.error(this, "Init media library failed.");
                success = false;
                NativeSetAndroidAudioDeviceObjects(null);
                mTaskQueue.release();
                mTaskQueue = null;
                mContext = null;
            }
        }
        return success;
    }
    /**
     * Converts the path to bytes with the platform default charset and passes null when no
     * directory was found. An Exception thrown through the native call resets the handle to 0, so
     * initialize reports failure.
     */
    public void tryInitMediaLibrary(int apiLevel, String mediaLibaryPath, byte[] overrideDataInJson)
    {
    	try {
    	    if (mediaLibaryPath == null) {
    	    	mMediaInterfaceCtx = InitMediaLibrary(apiLevel, null, overrideDataInJson);
    	    } else {
    	    	mMediaInterfaceCtx = InitMediaLibrary(apiLevel, mediaLibaryPath.getBytes(), overrideDataInJson);
    	    }
    	} catch (Exception e) {
    		mMediaInterfaceCtx = 0L;
    		YCLog.error(this, "InitMediaLibrary failed!");
    	}
    }

    /**
     * Calls native deinit and clears the native audio objects, then resets the handle, Context and
     * session and releases the queue even when deinit returned a negative code. It returns true
     * only for a result of exactly 0, and with the Context cleared initialize can run again.
     */
    public boolean uninitialize() {
        int result = DeinitMediaLibrary();
        NativeSetAndroidAudioDeviceObjects(null);

        if (result < 0) {
            YCLog.error(this, "Deinit media library failed.");
        }
        mMediaInterfaceCtx = 0;
        mContext = null;
        mChannelSession = null;

        if(mTaskQueue != null) {
            mTaskQueue.release();
            mTaskQueue = null;
        }

        return result == 0;
    }

    /**
     * Forwards to native code without checking the handle.
     */
    public void handleAppBackgroundEvent() {
        HandleAppGotoBackground();
    }

    public void handleAppForegroundEvent() {
        HandleAppBecomeForeground();
    }

    /**
     * The first call's handler is used to build the session. Later calls return that same session
     * and ignore their handler until uninitialize clears it.
     */
    public ChannelSession getChannelSession(Handler eventHandler) {
        if (mChannelSession == null) {
            mChannelSession = new ChannelSession(eventHandler);
        }
        return mChannelSession;

    }

    /**
     * Shared log tag, and also the name of the second native library loaded by the static block.
     */
    static final String TAG = "ZalsaZaLive";

    /**
     * Null is invalid; otherwise the path only has to exist.
     */
    private boolean isValidLibDir(String libDir) {
        if (libDir == null) return false;
        File libFile = new File(libDir);
        return libFile.exists();
    }

    /**
     * Builds the parent of filesDir plus lib as an absolute path without checking that it exists.
     * It returns null when there is no Context or files directory.
     */
    private String getGlobalLibDir() {
        String result = null;
        if (mContext != null) {
            File filesDir = mContext.getFilesDir();
            if (filesDir == null) {
                YCLog.error(this, "in getGlobalLibDir dir for context is null");
            } else {
                String parentDir = filesDir.getParent();
                File libFile = null;
                try {
                    libFile = new File(parentDir, "lib");
                } catch (Exception e) {
                    YCLog.error(this, "Failed to new File in getGlobalLibDir.");
                }
                if (libFile != null) {
                    result = libFile.getAbsolutePath();
                }
            }
        }
        return result;
    }
    /**
     * Reads ApplicationInfo.nativeLibraryDir by reflection for this package. Any failure,
     * including a null Context, is logged and returns null, so GetLibraryPath falls back.
     */
    private String getNativeLibDir() {
        String result = null;
        try {
            PackageManager pm = mContext.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), 0);
            Field field = ApplicationInfo.class.getField("nativeLibraryDir");
            result = (String)field.get(pi.applicationInfo);
        } catch (Exception e) {
            YCLog.error(this, "Cant get field for native lib dir", e);
        }
        return result;
    }


    static {
        // Loaded before the ZalsaZaLive library when the class is first initialised. If either load
        // fails, the class cannot be used.
        System.loadLibrary("mediacodec");
        System.loadLibrary(TAG);
    }

}
