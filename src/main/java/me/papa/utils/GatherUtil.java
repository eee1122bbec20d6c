/*
 * Keeps a single SessionModel in a static field, built on first use by getSession, which also
 * clears the empty flag. Every save method is synchronized on the class and reaches the session
 * only through getSession. sendLog takes the session out under that same lock and resets both
 * fields. It then builds and serializes the report outside the lock, so saves made while it is
 * sending land in a new session.
 */
package me.papa.utils;

import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.papa.model.logmodel.Count;
import me.papa.model.logmodel.CountInfo;
import me.papa.model.logmodel.LogInfo;
import me.papa.model.logmodel.SessionModel;

/**
 * Gathers usage statistics of the running session in memory: the statistics tokens the server
 * hands out with users, posts and ads, counters of shares, invites, pushes and downloads, pages
 * shown and audio filters viewed and used. sendLog hands the session to the app's own server
 * (extra/gather, through SendReport) and starts a new one. Nothing goes to third parties.
 */
public class GatherUtil {
    // Count codes passed to saveCountLog.
    private static final int SHARE_WECHAT_MOMENTS = 200;
    private static final int SHARE_WECHAT_FRIENDS = 201;
    private static final int SHARE_SMS = 202;
    private static final int INVITE_SMS = 203;
    private static final int INVITE_WECHAT_FRIENDS = 204;
    private static final int INVITE_SMS_USER = 205;
    private static final int AUDIO_PIC_SELECT = 207;
    private static final int AUDIO_PIC_PUBLISH = 208;
    private static final int PUSH_GETUI = 300;
    private static final int OFFLINE_DOWNLOAD = 301;
    private static final int PUSH_CLICK = 302;

    /**
     * Null until the first save after start or after a send; sendLog takes over the object and
     * sets this back to null.
     */
    private static SessionModel session;
    /**
     * True until getSession is called; sendLog uses it to decide whether there is anything to
     * send.
     */
    private static boolean empty = true;

    /**
     * Every collection is set on creation, so the save methods can add to them without null
     * checks.
     */
    private static synchronized SessionModel getSession() {
        if (session == null) {
            session = new SessionModel();
            session.setStatistics(new ArrayList<String>());
            session.setPushClickedBaidu(new ArrayList<String>());
            session.setPushClickedGetui(new ArrayList<String>());
            session.setPushReceivedGetui(new HashMap<String, Integer>());
            session.setCountInfo(new CountInfo());
            session.setViewControllers(new HashMap<String, Count>());
            session.setAudioFilterView(new HashMap<String, Count>());
            session.setAudioFilterUsed(new HashMap<String, Count>());
        }
        // Set on every call, not only when the session is created, so anything that reaches
        // getSession makes the session count as non-empty.
        empty = false;
        return session;
    }

    // ---- statistics tokens ----

    public static synchronized void saveStatisticLog(String statistics) {
        // Empty or null tokens are dropped before getSession is called, so they do not mark the
        // session as non-empty.
        if (!TextUtils.isEmpty(statistics)) {
            getSession().getStatistics().add(statistics);
        }
    }

    // ---- counters ----

    /**
     * Adds one to the counter of the code; unknown codes are ignored.
     */
    public static synchronized void saveCountLog(int code) {
        // getSession runs before the switch, so even a code that matches no case creates a session
        // that sendLog will send.
        CountInfo info = getSession().getCountInfo();
        switch (code) {
            case SHARE_WECHAT_MOMENTS:
                info.setShareWechatMomentsBeginCount(info.getShareWechatMomentsBeginCount() + 1);
                break;
            case SHARE_WECHAT_FRIENDS:
                info.setShareWechatFriendsBeginCount(info.getShareWechatFriendsBeginCount() + 1);
                break;
            case SHARE_SMS:
                info.setShareSMSBeginCount(info.getShareSMSBeginCount() + 1);
                break;
            case INVITE_SMS:
                info.setInviteSMSBeginCount(info.getInviteSMSBeginCount() + 1);
                break;
            case INVITE_WECHAT_FRIENDS:
                info.setInviteWechatFriendsBeginCount(info.getInviteWechatFriendsBeginCount() + 1);
                break;
            case INVITE_SMS_USER:
                info.setInviteSMSUserCount(info.getInviteSMSUserCount() + 1);
                break;
            case AUDIO_PIC_SELECT:
                info.setAudioPicCountSelect(info.getAudioPicCountSelect() + 1);
                break;
            case AUDIO_PIC_PUBLISH:
                info.setAudioPicCountPublish(info.getAudioPicCountPublish() + 1);
                break;
            case PUSH_GETUI:
                info.setPushGetui(info.getPushGetui() + 1);
                break;
            case OFFLINE_DOWNLOAD:
                info.setOfflineCount(info.getOfflineCount() + 1);
                break;
            case PUSH_CLICK:
                info.setPushClick(info.getPushClick() + 1);
                break;
            default:
                break;
        }
    }

    // ---- pushes ----

    public static synchronized void savePushClickLogBaidu(String raw) {
        if (!TextUtils.isEmpty(raw)) {
            getSession().getPushClickedBaidu().add(raw);
        }
    }

    public static synchronized void savePushClickLogGetui(String raw) {
        if (!TextUtils.isEmpty(raw)) {
            getSession().getPushClickedGetui().add(raw);
        }
    }

    /**
     * String.valueOf turns a null type into the key "null". Counts add up per key: calls ("a", 2)
     * then ("a", 3) leave 5 under "a".
     */
    public static synchronized void savePushReceivedGetui(String type, int count) {
        HashMap<String, Integer> map = getSession().getPushReceivedGetui();
        String key = String.valueOf(type);
        Integer old = map.get(key);
        map.put(key, (old == null ? 0 : old) + count);
    }

    // ---- pages and filters ----

    private static void addCount(HashMap<String, Count> map, String key, int count) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        Count value = map.get(key);
        if (value == null) {
            value = new Count();
            map.put(key, value);
        }
        value.setCount(value.getCount() + count);
    }

    public static synchronized void trackPage(String page) {
        // Each page shown adds one to the counter under its name.
        addCount(getSession().getViewControllers(), page, 1);
    }

    public static synchronized void saveAudioFilterView(String filterName, int count) {
        addCount(getSession().getAudioFilterView(), filterName, count);
    }

    public static synchronized void saveAudioFilterUsed(String filterName, int count) {
        addCount(getSession().getAudioFilterUsed(), filterName, count);
    }

    // ---- sending ----

    /**
     * Sends what the session gathered to the app's server and starts a new session. An empty
     * session sends nothing.
     */
    public static void sendLog() {
        SessionModel gathered;
        // Locks the same monitor as the static synchronized methods, so no save can run between
        // the check and the reset.
        synchronized (GatherUtil.class) {
            if (empty || session == null) {
                return;
            }
            gathered = session;
            // No save method can reach the taken session after this, so it is read outside the
            // lock below.
            session = null;
            empty = true;
        }
        LogInfo logInfo = new LogInfo();
        logInfo.setModel("Android");
        // For example "sdk=19 version=4.4.2".
        logInfo.setSystemVer("sdk=" + Build.VERSION.SDK_INT + " version=" + Build.VERSION.RELEASE);
        logInfo.setAppVer(Utils.getVersionName());
        logInfo.setPlatform(Build.MANUFACTURER + Build.MODEL);
        // Channel and update version are joined with no separator.
        logInfo.setChannel(Utils.getChannel() + Utils.getUpdateVersion());
        List<SessionModel> sessions = new ArrayList<SessionModel>(1);
        sessions.add(gathered);
        logInfo.setSessions(sessions);
        String serialized = logInfo.logInfoSerialized();
        // If serialization gives nothing, nothing is sent, and the gathered session is still
        // dropped because it was already cleared above.
        if (!TextUtils.isEmpty(serialized)) {
            SendReport.noResultRequest(serialized);
        }
    }
}
