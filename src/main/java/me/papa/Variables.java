/*
 * Each piece of state is a private static field or a Preferences entry, reached through static
 * getters and setters, so any screen can leave a value for another to read later. Most values stay
 * as set until some caller overwrites them. The take methods read and clear in one call, so a
 * change is acted on only once. clearMessageCount resets every unread counter and badge state
 * together. Index fields start at -1, other numbers at 0 and objects at null until first set.
 */
package me.papa;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import me.papa.model.ChannelAuthorityInfo;
import me.papa.model.ImageSize;

/**
 * Global state shared between screens. The bind states of the third-party accounts (but
 * Renren's) and the cache stamps of the watermark, photo frame and weather templates are kept
 * in Preferences and outlive the process; everything else lives while the process does.
 */
public class Variables {

    // ---- bind states ("Binded" / "UnBind") ----

    private static String bindRenrenStatus;

    /**
     * Fetches the Preferences singleton on every call instead of caching it, so each persisted
     * accessor below always goes through the current instance.
     */
    private static Preferences preferences() {
        return Preferences.getInstance();
    }

    /**
     * Reads straight from Preferences, so the value survives a restart; nothing is cached in this
     * class.
     */
    public static String getBindSinaStatus() {
        return preferences().getBindWeibo();
    }

    public static void setBindSinaStatus(String status) {
        preferences().saveBindWeibo(status);
    }

    /**
     * Clears through Preferences.clearBindWeibo instead of saving a null or empty status.
     */
    public static void clearBindSinaStatus() {
        preferences().clearBindWeibo();
    }

    public static String getBindQQStatus() {
        return preferences().getBindQQ();
    }

    public static void setBindQQStatus(String status) {
        preferences().saveBindQQ(status);
    }

    public static void clearBindQQStatus() {
        preferences().clearBindQQ();
    }

    /**
     * UrlHandlerActivity.handleUrl compares this with "Binded", ignoring case; on a match the
     * bindmobile link shows a toast instead of opening the phone number form.
     */
    public static String getBindMobileStatus() {
        return preferences().getBindMobile();
    }

    public static void setBindMobileStatus(String status) {
        preferences().saveBindMobile(status);
    }

    public static void clearBindMobileStatus() {
        preferences().clearBindMobile();
    }

    public static String getBindWechatStatus() {
        return preferences().getBindWechat();
    }

    public static void setBindWechatStatus(String status) {
        preferences().saveBindWechat(status);
    }

    public static void clearBindWechatStatus() {
        preferences().clearBindWechat();
    }

    /**
     * Unlike the other bind states this one is only held in a static field, so it is null in every
     * new process until setBindRenrenStatus runs again.
     */
    public static String getBindRenrenStatus() {
        return bindRenrenStatus;
    }

    public static void setBindRenrenStatus(String status) {
        bindRenrenStatus = status;
    }

    // ---- login and registration ----

    private static boolean register;
    private static boolean wechatLoginConfirmed;
    private static boolean needLogOut;
    /**
     * Zero until the first code request sets it.
     */
    private static long countDownTimeStamp;

    public static boolean isRegister() {
        return register;
    }

    public static void setRegister(boolean value) {
        register = value;
    }

    public static boolean isWechatLoginConfirmed() {
        return wechatLoginConfirmed;
    }

    public static void setWechatLoginConfirmed(boolean value) {
        wechatLoginConfirmed = value;
    }

    public static boolean getNeedLogOut() {
        return needLogOut;
    }

    /**
     * When the last verification code was requested; the resend countdown runs from it.
     */
    public static long getCountDownTimeStamp() {
        return countDownTimeStamp;
    }

    public static void setCountDownTimeStamp(long time) {
        countDownTimeStamp = time;
    }

    /**
     * The page the main screen opens on: the timeline.
     */
    public static int getNaviDefaultTab() {
        return R.id.menu_timeline;
    }

    // ---- channel editors ----

    private static List<ChannelAuthorityInfo> channelAuthorities = new ArrayList<ChannelAuthorityInfo>();

    /**
     * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
     * what isEditor and hasAuthority see.
     */
    public static List<ChannelAuthorityInfo> getChannelAuthorities() {
        return channelAuthorities;
    }

    /**
     * A null argument is replaced by an empty list, so isEditor and hasAuthority never iterate a
     * null list. A non-null list is stored as given and later changes to it show up here.
     */
    public static void setChannelAuthorities(List<ChannelAuthorityInfo> authorities) {
        channelAuthorities = authorities != null ? authorities : new ArrayList<ChannelAuthorityInfo>();
    }

    /**
     * Assigns a new list instead of clearing the old one, so a list a caller got earlier from
     * getChannelAuthorities keeps its entries.
     */
    public static void clearChannelAuthorities() {
        channelAuthorities = new ArrayList<ChannelAuthorityInfo>();
    }

    /**
     * An editor may recommend posts to at least one channel.
     */
    public static boolean isEditor() {
        // Looks only at the list size; it doesn't check any entry's name.
        return !channelAuthorities.isEmpty();
    }

    /**
     * A null or empty channel gives false without scanning. Matching is exact and case-sensitive
     * against getName, and null entries are skipped; with one entry named "music",
     * hasAuthority("music") is true and hasAuthority("Music") is false.
     */
    public static boolean hasAuthority(String channel) {
        if (TextUtils.isEmpty(channel)) {
            return false;
        }
        for (ChannelAuthorityInfo info : channelAuthorities) {
            if (info != null && channel.equals(info.getName())) {
                return true;
            }
        }
        return false;
    }

    // ---- unread counts ----

    private static int msgCountTimeline;
    private static int msgCountFollower;
    private static int msgCountMessage;
    private static int msgCountPm;
    private static int msgCountGift;
    private static int msgCountSuggest;
    private static int msgCountRss;
    private static int msgCountActivitytimeline;
    /**
     * clearMessageCount puts this at 0, so besides the documented 1 and 2 it can also hold 0,
     * meaning neither.
     */
    private static int msgUpdate;
    private static int msgChannelSubscribed;
    private static long msgLastTime;

    public static int getMsgCountTimeline() {
        return msgCountTimeline;
    }

    public static void setMsgCountTimeline(int count) {
        msgCountTimeline = count;
    }

    public static int getMsgCountFollower() {
        return msgCountFollower;
    }

    public static void setMsgCountFollower(int count) {
        msgCountFollower = count;
    }

    public static int getMsgCountMessage() {
        return msgCountMessage;
    }

    public static void setMsgCountMessage(int count) {
        msgCountMessage = count;
    }

    public static int getMsgCountPm() {
        return msgCountPm;
    }

    public static void setMsgCountPm(int count) {
        msgCountPm = count;
    }

    public static int getMsgCountGift() {
        return msgCountGift;
    }

    public static void setMsgCountGift(int count) {
        msgCountGift = count;
    }

    public static int getMsgCountSuggest() {
        return msgCountSuggest;
    }

    public static void setMsgCountSuggest(int count) {
        msgCountSuggest = count;
    }

    public static void setMsgCountRss(int count) {
        msgCountRss = count;
    }

    public static void setMsgCountActivitytimeline(int count) {
        msgCountActivitytimeline = count;
    }

    /**
     * 1 while a new app version waits to be looked at, 2 once it was.
     */
    public static int getMsgUpdate() {
        return msgUpdate;
    }

    public static void setMsgUpdate(int value) {
        msgUpdate = value;
    }

    /**
     * 1 while subscribed channels have news, 2 once they were looked at.
     */
    public static int getMsgChannelSubscribed() {
        return msgChannelSubscribed;
    }

    public static void setMsgChannelSubscribed(int value) {
        msgChannelSubscribed = value;
    }

    public static void setMsgLastTime(long time) {
        msgLastTime = time;
    }

    /**
     * Resets eleven fields: the eight counters, both badge states and msgLastTime. Post, album and
     * channel flags are left untouched.
     */
    public static void clearMessageCount() {
        msgCountTimeline = 0;
        msgCountFollower = 0;
        msgCountMessage = 0;
        msgCountPm = 0;
        msgCountGift = 0;
        msgCountSuggest = 0;
        msgCountRss = 0;
        msgCountActivitytimeline = 0;
        msgUpdate = 0;
        msgChannelSubscribed = 0;
        msgLastTime = 0L;
    }

    // ---- posts changed on one screen and shown on another ----

    private static String needRemovePostId;
    private static boolean postNeedRemove;
    private static String unRecommendId;
    private static String channelTopPostId;
    private static String channelUnTopPostId;
    private static String profileTopPostId;
    private static String profileUnTopPostId;
    private static boolean timelineNeedRefresh;
    private static boolean followNeedRefresh;
    private static boolean favorCancelled;
    private static boolean detailPlayChanged;
    private static boolean playerNeedUpdate;
    private static boolean reloadProfile;
    private static boolean sidebarUpdated;
    private static String currentPageId;

    /**
     * This getter and getNeedRemovedPostId read the same field and neither clears it; only
     * takeNeedRemovePostId does, and once it runs every getter returns null too.
     */
    public static String getNeedRemovePostId() {
        return needRemovePostId;
    }

    public static String getNeedRemovedPostId() {
        return needRemovePostId;
    }

    /**
     * Holds a single id, so setting a second one before it is taken replaces the first.
     */
    public static void setNeedRemovePostId(String postId) {
        needRemovePostId = postId;
    }

    /**
     * The id of a post deleted elsewhere, once: the next call gives null.
     */
    public static String takeNeedRemovePostId() {
        String id = needRemovePostId;
        needRemovePostId = null;
        return id;
    }

    /**
     * Only ever sets true; takePostNeedRemove is the only way back to false.
     */
    public static void setPostNeedRemove() {
        postNeedRemove = true;
    }

    /**
     * Returns true once per setPostNeedRemove: set, then take gives true, and a second take gives
     * false.
     */
    public static boolean takePostNeedRemove() {
        boolean value = postNeedRemove;
        postNeedRemove = false;
        return value;
    }

    /**
     * getUnRecommendId and getChannelUnRecommendPostId both read this one field.
     */
    public static String getUnRecommendId() {
        return unRecommendId;
    }

    public static String getChannelUnRecommendPostId() {
        return unRecommendId;
    }

    public static void setUnRecommendId(String id) {
        unRecommendId = id;
    }

    /**
     * The channel pin and unpin ids are not cleared on read; they keep their value until a setter
     * replaces it, for example with null.
     */
    public static String getChannelTopPostId() {
        return channelTopPostId;
    }

    public static void setChannelTopPostId(String postId) {
        channelTopPostId = postId;
    }

    public static String getChannelUnTopPostId() {
        return channelUnTopPostId;
    }

    public static void setChannelUnTopPostId(String postId) {
        channelUnTopPostId = postId;
    }

    /**
     * Reads without clearing, unlike takeProfileTopPostId.
     */
    public static String getProfileTopPostId() {
        return profileTopPostId;
    }

    public static void setProfileTopPostId(String postId) {
        profileTopPostId = postId;
    }

    public static String getProfileUnTopPostId() {
        return profileUnTopPostId;
    }

    /**
     * The ids of a post pinned or unpinned on the profile elsewhere, once: the next calls give null.
     */
    public static String takeProfileTopPostId() {
        String id = profileTopPostId;
        profileTopPostId = null;
        return id;
    }

    public static String takeProfileUnTopPostId() {
        String id = profileUnTopPostId;
        profileUnTopPostId = null;
        return id;
    }

    public static void setProfileUnTopPostId(String postId) {
        profileUnTopPostId = postId;
    }

    /**
     * These refresh and change flags stay set until their setter is called with false; reading
     * does not reset them.
     */
    public static boolean isTimelineNeedRefresh() {
        return timelineNeedRefresh;
    }

    public static void setTimelineNeedRefresh(boolean value) {
        timelineNeedRefresh = value;
    }

    public static boolean isFollowNeedRefresh() {
        return followNeedRefresh;
    }

    public static void setFollowNeedRefresh(boolean value) {
        followNeedRefresh = value;
    }

    public static boolean isFavorCancelled() {
        return favorCancelled;
    }

    public static void setFavorCancelled(boolean value) {
        favorCancelled = value;
    }

    public static boolean isDetailPlayChanged() {
        return detailPlayChanged;
    }

    public static void setDetailPlayChanged(boolean value) {
        detailPlayChanged = value;
    }

    public static void setPlayerNeedUpdate(boolean value) {
        playerNeedUpdate = value;
    }

    public static void setReloadProfile() {
        reloadProfile = true;
    }

    public static boolean isSidebarUpdated() {
        return sidebarUpdated;
    }

    public static void setSidebarUpdated(boolean value) {
        sidebarUpdated = value;
    }

    public static String getCurrentPageId() {
        return currentPageId;
    }

    public static void setCurrentPageId(String pageId) {
        currentPageId = pageId;
    }

    // ---- albums ----

    private static boolean albumCreated;
    private static boolean albumUpdated;
    private static boolean albumInfoUpdated;
    private static boolean albumFavorUpdated;
    private static String albumRemoved;
    /**
     * -1 means no album index is pending; the setters put any value in unchanged.
     */
    private static int albumDeleteIndex = -1;
    private static int createdAlbumDeleteIndex = -1;
    private static int favoredAlbumDeleteIndex = -1;
    private static int albumPostIndex = -1;

    public static boolean isAlbumCreated() {
        return albumCreated;
    }

    public static void setAlbumCreated(boolean value) {
        albumCreated = value;
    }

    public static boolean isAlbumUpdated() {
        return albumUpdated;
    }

    public static void setAlbumUpdated(boolean value) {
        albumUpdated = value;
    }

    public static boolean isAlbumInfoUpdated() {
        return albumInfoUpdated;
    }

    public static void setAlbumInfoUpdated(boolean value) {
        albumInfoUpdated = value;
    }

    public static boolean isAlbumFavorUpdated() {
        return albumFavorUpdated;
    }

    public static void setAlbumFavorUpdated(boolean value) {
        albumFavorUpdated = value;
    }

    /**
     * Null until an album id is set; it is not cleared on read.
     */
    public static String getAlbumRemoved() {
        return albumRemoved;
    }

    public static void setAlbumRemoved(String albumId) {
        albumRemoved = albumId;
    }

    public static int getAlbumDeleteIndex() {
        return albumDeleteIndex;
    }

    public static void setAlbumDeleteIndex(int index) {
        albumDeleteIndex = index;
    }

    public static int getCreatedAlbumDeleteIndex() {
        return createdAlbumDeleteIndex;
    }

    public static void setCreatedAlbumDeleteIndex(int index) {
        createdAlbumDeleteIndex = index;
    }

    public static int getFavoredAlbumDeleteIndex() {
        return favoredAlbumDeleteIndex;
    }

    public static void setFavoredAlbumDeleteIndex(int index) {
        favoredAlbumDeleteIndex = index;
    }

    public static int getAlbumPostIndex() {
        return albumPostIndex;
    }

    public static void setAlbumPostIndex(int index) {
        albumPostIndex = index;
    }

    // ---- channels ----

    private static int subscribePosition = -1;
    private static long lastOnlineBeatTime;

    /**
     * -1 until a position is set.
     */
    public static int getSubscribePosition() {
        return subscribePosition;
    }

    public static void setSubscribePosition(int position) {
        subscribePosition = position;
    }

    public static long getLastOnlineBeatTime() {
        return lastOnlineBeatTime;
    }

    public static void setLastOnlineBeatTime(long time) {
        lastOnlineBeatTime = time;
    }

    // ---- feed screen ----

    private static int feedViewPageHeight;
    private static long feedAdTimeStamp;

    public static int getFeedViewPageHeight() {
        return feedViewPageHeight;
    }

    public static void setFeedViewPageHeight(int height) {
        feedViewPageHeight = height;
    }

    public static long getFeedAdTimeStamp() {
        return feedAdTimeStamp;
    }

    public static void setFeedAdTimeStamp(long timeStamp) {
        feedAdTimeStamp = timeStamp;
    }

    // ---- publishing ----

    private static boolean supportGPUImage;
    private static boolean showPublishMenu;
    private static ImageSize addTextImageSize;
    /**
     * Held in memory only, so unlike the weather stamp in Preferences it returns to 0 in a new
     * process.
     */
    private static int weatherPlaceDistance;

    public static boolean isSupportGPUImage() {
        return supportGPUImage;
    }

    public static void setSupportGPUImage(boolean value) {
        supportGPUImage = value;
    }

    public static boolean isShowPublishMenu() {
        return showPublishMenu;
    }

    public static void setShowPublishMenu(boolean value) {
        showPublishMenu = value;
    }

    /**
     * Null until setAddTextImageSize runs, so callers get null before that.
     */
    public static ImageSize getAddTextImageSize() {
        return addTextImageSize;
    }

    public static void setAddTextImageSize(ImageSize imageSize) {
        addTextImageSize = imageSize;
    }

    /**
     * Until when the cached watermark templates are fresh.
     */
    public static long getWaterMarkTimeStamp() {
        return preferences().getWaterMarkTimeStamp();
    }

    public static void setWaterMarkTimeStamp(long timeStamp) {
        preferences().saveWaterMarkTimeStamp(timeStamp);
    }

    /**
     * Persisted through Preferences like the watermark stamp; clearPhotoFrameTimeStamp removes the
     * entry instead of saving a value.
     */
    public static long getPhotoFrameTimeStamp() {
        return preferences().getPhotoFrameTimeStamp();
    }

    public static void setPhotoFrameTimeStamp(long timeStamp) {
        preferences().savePhotoFrameTimeStamp(timeStamp);
    }

    public static void clearPhotoFrameTimeStamp() {
        preferences().clearPhotoFrameTimeStamp();
    }

    /**
     * Reads Preferences' weather template stamp; the setter below writes the same entry.
     */
    public static long getWeatherPlaceTimeStamp() {
        return preferences().getWeatherTemplateTimeStamp();
    }

    public static void setWeatherPlaceTimeStamp(long timeStamp) {
        preferences().saveWeatherTemplateTimeStamp(timeStamp);
    }

    /**
     * How far (in metres) the user may move before the weather templates are fetched again.
     */
    public static int getWeatherPlaceDistance() {
        return weatherPlaceDistance;
    }

    public static void setWeatherPlaceDistance(int distance) {
        weatherPlaceDistance = distance;
    }

    // ---- network ----

    private static boolean isNotWifi;
    private static long lastNetworkCheckTime;

    public static void setIsNotWifi(boolean value) {
        isNotWifi = value;
    }

    public static void setLastNetworkCheckTime(long time) {
        lastNetworkCheckTime = time;
    }
}
