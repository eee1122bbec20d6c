/*
 * Keeps the app's settings and small cached values in the default SharedPreferences of a context,
 * with a get, save and often clear method for each key. The one instance is reached through
 * getInstance, which asks a context for a system service named by PREFERENCES_SERVICE, so an
 * instance must be registered under that name before any lookup. Some keys end with the signed-in
 * user's id from AuthHelper or with the app's version name, so one setting is stored apart per
 * user or per release. Each write opens a new editor and calls commit, which saves on the calling
 * thread. Reads return a fixed default when a key is absent, and a few values are kept as JSON or
 * intent URI text and rebuilt on read.
 */
package me.papa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import me.papa.model.PlayListMode;
import me.papa.service.AuthHelper;
import me.papa.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;

public class Preferences {

    /**
     * Absolute path of the XML file behind the default preferences of package me.papa. No method
     * in this class opens it; every read and write goes through sharedPreferences.
     */
    public static final String PREFERENCE_FILE = "/data/data/me.papa/shared_prefs/me.papa_preferences.xml";
    /**
     * Name passed to getSystemService by both getInstance overloads. A lookup succeeds only if
     * some context returns a Preferences object for exactly this string.
     */
    public static final String PREFERENCES_SERVICE = "me.papa.Preferences";

    /**
     * Same text as PREFERENCE_BOOLEAN_NEARBY_GUIDE below, so both constants name the same stored
     * key prefix.
     */
    public static final String PREFERENCE_TAG_SUBSCRIBE_GUIDE = "tag_subscribe_guide";
    public static final String PREFERENCE_GUIDE_CHANNEL_FOLLOW = "guide_channel_follow";
    public static final String PREFERENCE_GUIDE_CHANNEL_PUBLISH = "guide_channel_publish";
    public static final String PREFERENCE_GUIDE_CHANNEL_FOLLOWED = "guide_channel_followed";
    /**
     * Prefix text only. Nothing in this class appends to it; getGuideKey and putGuideKey take
     * whole key strings from their callers.
     */
    public static final String PREFERENCE_GUIDE_KEY = "guide_key_";

    /**
     * Public keys with no typed accessor here. Other code can reach them through the generic
     * getBoolean, getString or getInt helpers further down.
     */
    public static final String PREFERENCE_USE_PAPACAMERA = "USE_PAPACAMERA";


    /**
     * Ad setting keys with no typed accessor in this class. They are read and written, if at all,
     * through the generic string helpers.
     */
    public static final String PREFERENCE_GDT_APPKEY = "GDT_appKey";
    public static final String PREFERENCE_GDT_PLACEMENTID = "GDT_placementId";

    public static final String PREFERENCE_BD_APPID = "BD_appId";
    public static final String PREFERENCE_BD_ADID = "BD_adId";

    /**
     * Public key text only. No method in this class uses it, so its value type is set by whatever
     * code reads or writes it.
     */
    public static final String PREFERENCE_SAVE_SYNC_SETTING = "save_sync_setting";
    public static final String PREFERENCE_MOVE_SDCARD_DATA = "move_sdcard_data";


    /**
     * The key ends with the current version name, so each release gets its own update-tip entry.
     * After an upgrade the old entry is no longer read, and getUpdateTip falls back to 2 again.
     * The key is built once, when the class loads.
     */
    private static final String updateTipKey = "app_update_tip" + Utils.getVersionName();
    /**
     * Built the same way as updateTipKey. After a version change getShowStarCustomized reads a new
     * key and returns its default, false, until saveShowStarCustomized is called again.
     */
    private static final String starCustomizedKey = "star_customized" + Utils.getVersionName();

    /**
     * Public, so other code can read or edit the store directly and skip the typed accessors and
     * their defaults.
     */
    public SharedPreferences sharedPreferences;

    public Preferences(Context context) {
        // Uses the package's default preferences file, so instances built from any context of this
        // app read and write the same file.
        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String getIntroductionKey() {
            // Fixed key that does not depend on version or user, so one introduction flag is
            // shared by every account on the device.
            return "introduction_5.0.0";
    }

    public static Preferences getInstance() {
        // Tries the app context first. This returns non-null only where that context's
        // getSystemService has been set up to hand back a Preferences for PREFERENCES_SERVICE.
        Preferences instance = (Preferences) AppContext.getContext().getSystemService(PREFERENCES_SERVICE);
        if (instance == null) {
            // Second try through the application context, for when the first context answers null
            // for this name.
            instance = (Preferences) AppContext.getContext().getApplicationContext().getSystemService(PREFERENCES_SERVICE);
        }

        if (instance == null) {
            // Callers never get null. If no instance was registered, the first lookup fails with
            // this exception.
            throw new IllegalStateException("Preferences not available");
        }

        return instance;
    }

    /**
     * The same instance, looked up through the given context first.
     */
    public static Preferences getInstance(Context context) {
        // Same two-step lookup as getInstance(), but it starts from the caller's context instead
        // of AppContext.
        Preferences instance = (Preferences) context.getSystemService(PREFERENCES_SERVICE);
        if (instance == null) {
            instance = (Preferences) context.getApplicationContext().getSystemService(PREFERENCES_SERVICE);
        }

        if (instance == null) {
            throw new IllegalStateException("Preferences not available");
        }

        return instance;
    }

    public static final String PREFERENCE_BOO_FIRST_RUN = "first_run";
    public boolean getFirstRun() {
        // True until saveFirstRun(false) has been stored. Nothing else in this class changes this
        // key.
        return sharedPreferences.getBoolean(PREFERENCE_BOO_FIRST_RUN, true);
    }
    public void saveFirstRun(boolean first) {
        sharedPreferences.edit().putBoolean(PREFERENCE_BOO_FIRST_RUN, first).commit();
    }

    public static final String PREFERENCE_STRING_VERSION_CODE = "version_code";
    public String getVersionCode() {
        // The key is version_code followed by the current user id, so each account keeps its own
        // value. For user "42" the key is "version_code42", and "1.0.0" comes back when that user
        // has none.
        return sharedPreferences.getString(PREFERENCE_STRING_VERSION_CODE + AuthHelper.getInstance().getUserId(), "1.0.0");
    }
    public void saveVersionCode(String version) {
        // Must build the key the same way as getVersionCode. If the user id changes between a save
        // and a read, the read looks at a different key.
        sharedPreferences.edit().putString(PREFERENCE_STRING_VERSION_CODE + AuthHelper.getInstance().getUserId(), version).commit();
    }

    public static final String PREFERENCE_STRING_CONSTANTS = "constants";
    public String getConstants() {
        // Built-in JSON object returned when nothing has been saved. Callers that parse the result
        // therefore get a full set of fields even before the first saveConstants.
        return sharedPreferences.getString(PREFERENCE_STRING_CONSTANTS,
                "{\"act_tpl_btn_img\":\"\",\"act_tpl_btn_text\":\"\",\"forbidden_mobileregister\":false,\"forbidden_qqregister\":false,\"latest_version\":\"3.1.3\",\"least_version\":\"2.6.0\",\"low_bandwidth_threshold\":\"\",\"mobile_verify_code_limit\":60,\"not_show_mobile_on_qq_reg\":true,\"not_show_mobile_on_sina_reg\":true,\"not_show_sina_on_mobile_reg\":true,\"post_max_at_count\":20,\"push_baidu2_ok\":false,\"push_baidu_ok\":false,\"push_getui_ok\":true,\"qq_follow_on_bind\":true,\"qq_follow_on_register\":true,\"qq_sync_on_bind\":true,\"qq_sync_on_register\":false,\"recall_update_content\":\"\",\"recall_version\":\"3.1.0\",\"search_default_hint\":\"搜索用户、频道\",\"sina_follow_on_bind\":true,\"sina_follow_on_register\":true,\"sina_friends_allselect\":true,\"sina_reg_invite_friends\":false,\"sina_sync_on_bind\":true,\"sina_sync_on_register\":false,\"skip_mobile_sina_bind_on_register\":true,\"skip_qq_bind_on_register\":true,\"skip_sina_bind_on_register\":true,\"timeout_bandwidth\":0.1,\"update_content\":\"\",\"update_url\":\"http://app.example/j/34\",\"weather_tpl_distance\":10,\"weather_tpl_ttl\":60}");
    }
    public void saveConstants(String constants) {
        // Stores the text as given, without checking that it is JSON. A malformed string would
        // come back unchanged from getConstants and fail only when a caller parses it.
        sharedPreferences.edit().putString(PREFERENCE_STRING_CONSTANTS, constants).commit();
    }

    public static final String PREFERENCE_STRING_SELF = "self_v2";
    public String getSelf() {
        // Null when no profile has been saved or after clearSelf. Callers must check for null
        // before parsing.
        return sharedPreferences.getString(PREFERENCE_STRING_SELF, null);
    }
    public void saveSelf(String self) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_SELF, self).commit();
    }
    public void clearSelf() {
        // Removes the key rather than writing an empty string, so getSelf returns its null default
        // again.
        sharedPreferences.edit().remove(PREFERENCE_STRING_SELF).commit();
    }

    public static final String PREFERENCE_STRING_CURRENT_USER = "current_user_v2";
    public String getCurrentUser() {
        // Null when absent, like getSelf. clearCurrentUser returns it to that state.
        return sharedPreferences.getString(PREFERENCE_STRING_CURRENT_USER, null);
    }
    public void saveCurrentUser(String current_user_v2) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_CURRENT_USER, current_user_v2).commit();
    }
    public void clearCurrentUser() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_CURRENT_USER).commit();
    }

    public static final String PREFERENCE_STRING_RECENTLY_SEARCH = "recently_search";
    public String getRecentlySearch() {
        // Absent means an empty string here, not null. The same holds for getRecentlyAt, but
        // getSearchHistory and getAddTagsHistory return null.
        return sharedPreferences.getString(PREFERENCE_STRING_RECENTLY_SEARCH, "");
    }
    public void saveRecentlySearch(String recentlySearch) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_RECENTLY_SEARCH, recentlySearch).commit();
    }
    public void clearRecentlySearch() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_RECENTLY_SEARCH).commit();
    }

    public static final String PREFERENCE_STRING_RECENTLY_AT = "recently_at_v2";
    public String getRecentlyAt() {
        return sharedPreferences.getString(PREFERENCE_STRING_RECENTLY_AT, "");
    }
    public void saveRecentlyAt(String recentlyAt) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_RECENTLY_AT, recentlyAt).commit();
    }
    public void clearRecentlyAt(){
        sharedPreferences.edit().remove(PREFERENCE_STRING_RECENTLY_AT).commit();
    }

    public static final String PREFERENCE_STRING_OAUTH_TOKEN = "oauth_token";
    public String getOAuthToken() {
        // Null when no token is stored. clearOAuthToken brings back that state by removing the
        // key.
        return sharedPreferences.getString(PREFERENCE_STRING_OAUTH_TOKEN, null);
    }
    public void saveOAuthToken(String oAuthToken) {
        // Same effect as the one-line edit, put, commit chain used elsewhere. The commit result is
        // ignored.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFERENCE_STRING_OAUTH_TOKEN, oAuthToken);
        editor.commit();
    }
    public void clearOAuthToken() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_OAUTH_TOKEN).commit();
    }

    /**
     * 时间线自动刷新时间
     */
    private static final String PREFERENCE_LONG_TIMELINE_LAST_UPDATE_TIME = "timeline_last_update_time";
    public long getTimelineLastUpdateTime() {
        // A missing entry defaults to the current clock, so "now minus this" comes out near zero
        // and the timeline looks freshly updated. With no saved entry, a read at 10,000 ms
        // followed by a check at 10,005 ms gives an elapsed time of 5 ms.
        return sharedPreferences.getLong(PREFERENCE_LONG_TIMELINE_LAST_UPDATE_TIME + AuthHelper.getInstance().getUserId(), System.currentTimeMillis());
    }

    public void saveTimelineLastUpdateTime(long lastUpdateTime) {
        // Keyed by the current user id, like the getter. A save for one account never changes
        // another account's timestamp.
        sharedPreferences.edit().putLong(PREFERENCE_LONG_TIMELINE_LAST_UPDATE_TIME + AuthHelper.getInstance().getUserId(), lastUpdateTime).commit();
    }

    public void clearTimelineLastUpdateTime() {
        // Removes only the current user's entry. Entries saved under other user ids stay in the
        // file.
        sharedPreferences.edit().remove(PREFERENCE_LONG_TIMELINE_LAST_UPDATE_TIME + AuthHelper.getInstance().getUserId()).commit();
    }

    private static final String PREFERENCE_INT_CHANNEL_SUBSCRIBED_TIP = "channel_subscribed_tip";
    public int getChannelSubscribedTip() {
        // Per-user int that defaults to 1 until saveChannelSubscribedTip stores something else for
        // this user.
        return sharedPreferences.getInt(PREFERENCE_INT_CHANNEL_SUBSCRIBED_TIP + AuthHelper.getInstance().getUserId(),1);
    }

    public void saveChannelSubscribedTip(int i) {
        sharedPreferences.edit().putInt(PREFERENCE_INT_CHANNEL_SUBSCRIBED_TIP + AuthHelper.getInstance().getUserId(), i).commit();
    }

    public static final String PREFERENCE_INT_UNIQUE_ID = "unique_id";
    public int getUniqueId() {

        // Reads the stored counter and writes counter plus one before returning. The first call on
        // a fresh install returns 0 and leaves 1 behind; the next returns 1 and leaves 2.
        int uniqueId = sharedPreferences.getInt(PREFERENCE_INT_UNIQUE_ID, 0);
        sharedPreferences.edit().putInt(PREFERENCE_INT_UNIQUE_ID, uniqueId + 1).commit();

        // The value returned is the one read before the increment, so no two calls in sequence
        // return the same number.
        return uniqueId;
    }

    public static final String PREFERENCE_STRING_ADD_TAG_HISTORY = "add_tag_names";
    public String getAddTagsHistory() {
        // Null when absent. Callers must tell null apart from an empty saved string.
        return sharedPreferences.getString(PREFERENCE_STRING_ADD_TAG_HISTORY, null);
    }

    public void saveAddTagsHistory(String tagNames) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_ADD_TAG_HISTORY, tagNames).commit();
    }

    public void clearAddTagsHistory() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_ADD_TAG_HISTORY).commit();
    }

    public static final String PREFERENCE_STRING_SEARCH_HISTORY = "search_history";
    public String getSearchHistory() {
        // Null default, like getAddTagsHistory. saveSearchHistory stores any string as given.
        return sharedPreferences.getString(PREFERENCE_STRING_SEARCH_HISTORY, null);
    }

    public void saveSearchHistory(String taghistory) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_SEARCH_HISTORY, taghistory).commit();
    }

    public void clearSearchHistory() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_SEARCH_HISTORY).commit();
    }

    public static final String PREFERENCE_STRING_TEMPLATE = "template";
    public String getTemplate() {
        return sharedPreferences
                .getString(
                        PREFERENCE_STRING_TEMPLATE,
                        "{\"register.sina\":\"#啪啪升级了# 轻松发现好声音，附近啪友随心畅聊。精美虚拟礼物，让沟通更有趣。多种图片滤镜，美图即刻享用。下载啪啪4.3，让惊喜时刻存在>>http://app.example/j/zhucetu\",\"invite.qqweibo\":\" 给你推荐一个好玩的手机app，名字叫“啪啪-音乐圈”，最纯粹的音乐朋友圈，发现好音乐找到好朋友，赶紧下一个一起玩>>http://app.example\",\"share.sina\":\"分享了%s 的音乐，快来听一下>>>\",\"share.qqspace\":\"分享了%s 的音乐，快来听一下>>>\",\"publish.qqspace\":\"我刚刚发了一条啪啪，点开听听>>>\",\"invite.sina.img\":\"http://static.example/m/img/app/invite/v41-invite.$888.jpg\",\"publish.wechat\":\"啪啪音乐圈-最纯粹的音乐朋友圈\",\"register.qqweibo.img\":\"http://static.example/m/img/app/invite/v41-invite.$888.jpg\",\"share.mobile\":\"分享了%s 的音乐，快来听一下>>>\",\"share.wechat\":\"啪啪音乐圈-最纯粹的音乐朋友圈\",\"update4.3.img\":\"http://media.example/farm4/2014/1029/21/DyCsd7DUXcDHFCEJTB-wgQ_640_1828.jpeg\",\"register.qqspace.img\":\"http://static.example/m/img/app/invite/v41-invite.$888.jpg\",\"share.qqweibo\":\"分享了%s 的音乐，快来听一下>>>\",\"publish.sina\":\"我刚刚发了一条#啪啪#，点开听听\",\"share.qqspace.caption\":\"分享了%s 的音乐，快来听一下。「%s」>>>\",\"share.mobile.caption\":\"分享了%s 的音乐，快来听一下。「%s」>>>\",\"invite.mobile\":\"给你推荐一个好玩的手机app，名字叫“啪啪-音乐圈”，最纯粹的音乐朋友圈，发现好音乐找到好朋友，赶紧下一个一起玩>>http://app.example\",\"share.wechat.noaudio\":\"啪啪音乐圈-最纯粹的音乐朋友圈\",\"update4.3.content\":\"#啪啪升级了# 轻松发现好声音，附近啪友随心畅聊。精美虚拟礼物，让沟通更有趣。多种图片滤镜，美图即刻享用。下载啪啪4.3，让惊喜时刻存在>>http://app.example/j/zhucetu\",\"share.sina.caption\":\"分享了%s 的音乐，快来听一下。「%s」>>>\",\"share.qqweibo.caption\":\"分享了%s 的音乐，快来听一下。「%s」>>>\",\"register.qqspace\":\"#啪啪升级了# 轻松发现好声音，附近啪友随心畅聊。精美虚拟礼物，让沟通更有趣。多种图片滤镜，美图即刻享用。下载啪啪4.3，让惊喜时刻存在>>http://app.example/j/zhucetu\",\"share.wechat.caption.noaudio\":\"「%s」\",\"share.qqweibo.caption.noaudio\":\"分享了%s 的音乐，快来看一下。「%s」>>>\",\"share.sina.caption.noaudio\":\"分享了%s 的音乐，快来看一下。「%s」>>>\",\"publish.qqweibo\":\"我刚刚发了一条#啪啪#，点开听听>>>\",\"invite.sina\":\"给你推荐一个好玩的手机app，名字叫“啪啪-音乐圈”，最纯粹的音乐朋友圈，发现好音乐找到好朋友，赶紧下一个一起玩>>http://app.example\",\"share.mobile.caption.noaudio\":\"分享了%s 的音乐，快来看一下。「%s」>>>\",\"share.qqweibo.noaudio\":\"分享了%s 的音乐，快来看一下>>>\",\"publish.wechat.caption\":\"「%s」\",\"share.mobile.noaudio\":\"分享了%s 的音乐，快来看一下>>>\",\"share.qqspace.noaudio\":\"分享了%s 的音乐，快来看一下>>>\",\"share.qqspace.caption.noaudio\":\"分享了%s 的音乐，快来看一下。「%s」>>>\",\"register.sina.img\":\"http://static.example/m/img/app/invite/v41-invite.$888.jpg\",\"register.qqweibo\":\"#啪啪升级了# 轻松发现好声音，附近啪友随心畅聊。精美虚拟礼物，让沟通更有趣。多种图片滤镜，美图即刻享用。下载啪啪4.3，让惊喜时刻存在>>http://app.example/j/zhucetu\",\"share.sina.noaudio\":\"分享了%s 的音乐，快来看一下>>>\",\"share.wechat.caption\":\"「%s」\"}");
    }
    public void saveTemplate(String template) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_TEMPLATE, template).commit();
    }
    public void clearTemplate() {
        // After removal getTemplate returns the built-in JSON again, not null.
        sharedPreferences.edit().remove(PREFERENCE_STRING_TEMPLATE).commit();
    }

    private static final String PREFERENCE_LONG_TEMPLATE_TIME = "last_ignore_template_date";
    public long getTemplateTime() {
        // Zero means no ignore time has been stored yet.
        return sharedPreferences.getLong(PREFERENCE_LONG_TEMPLATE_TIME, 0);
    }
    public void saveTemplateTime(long time) {
        sharedPreferences.edit().putLong(PREFERENCE_LONG_TEMPLATE_TIME, time).commit();
    }
    public void clearTemplateTime() {
        sharedPreferences.edit().remove(PREFERENCE_LONG_TEMPLATE_TIME).commit();
    }
    public static final String PREFERENCE_LONG_UPDATE_DATE = "last_ignore_update_date";
    public long getLastIgnoreUpdateDate() {
        return sharedPreferences.getLong(PREFERENCE_LONG_UPDATE_DATE, 0);
    }

    public void saveLastIgnoreUpdateDate() {
        // Stamps the clock itself instead of taking a parameter, so every saved value is the
        // moment of the call.
        long time = System.currentTimeMillis();
        sharedPreferences.edit().putLong(PREFERENCE_LONG_UPDATE_DATE, time).commit();
    }


    private static final String PREFERENCE_UPDATE_LAST_TIME = "update_last_time";
    public long getUpdateDataLastTime() {
        // Zero when never saved. saveUpdateDataLastTime takes any long from the caller.
        return sharedPreferences.getLong(PREFERENCE_UPDATE_LAST_TIME, 0);
    }
    public void saveUpdateDataLastTime(long time) {
        sharedPreferences.edit().putLong(PREFERENCE_UPDATE_LAST_TIME, time).commit();
    }
    public void clearUpdateDataLastTime() {
        sharedPreferences.edit().remove(PREFERENCE_UPDATE_LAST_TIME).commit();
    }

    private static final String SHOWTIMELINERECOMEND = "show_timeline_recommend";
    public int getShowTimelineRecommend() {
        // Returns -1 when absent, so a stored 0 can be told apart from "never set".
        return sharedPreferences.getInt(SHOWTIMELINERECOMEND, -1);
    }
    public void saveShowTimelineRecommend(int timelineRecommend) {
        sharedPreferences.edit().putInt(SHOWTIMELINERECOMEND, timelineRecommend).commit();
    }
    public void clearShowTimelineRecommend() {
        sharedPreferences.edit().remove(SHOWTIMELINERECOMEND).commit();
    }

    private static final String PREFERENCE_LONG_POI_TIME_STAMP = "poi_search_time_stamp";
    private static final String PREFERENCE_STRING_POI_URL = "poi_search_url";
    public long getPoiSearchTimeStamp() {
        // Returns -1 when absent, unlike the other timestamps in this class, which default to 0.
        return sharedPreferences.getLong(PREFERENCE_LONG_POI_TIME_STAMP, -1);
    }
    public void savePoiSearchTimeStamp(long timeStamp) {
        sharedPreferences.edit().putLong(PREFERENCE_LONG_POI_TIME_STAMP, timeStamp).commit();
    }
    public String getPoiSearchUrl() {
        // Empty string when no URL has been saved.
        return sharedPreferences.getString(PREFERENCE_STRING_POI_URL, "");
    }
    public void savePoiSearchUrl(String url) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_POI_URL, url).commit();
    }

    private static final String PREFERENCE_LONG_WATER_MARK_TIME_STAMP = "water_mark_time_stamp";
    public long getWaterMarkTimeStamp() {
        // Zero default. The same holds for the photo frame and weather template timestamps below.
        return sharedPreferences.getLong(PREFERENCE_LONG_WATER_MARK_TIME_STAMP, 0);
    }
    public void saveWaterMarkTimeStamp(long timeStamp) {
        sharedPreferences.edit().putLong(PREFERENCE_LONG_WATER_MARK_TIME_STAMP, timeStamp).commit();
    }
    public void clearWaterMarkTimeStamp() {
        sharedPreferences.edit().remove(PREFERENCE_LONG_WATER_MARK_TIME_STAMP).commit();
    }
    private static final String PREFERENCE_LONG_PHOTO_FRAME_TIME_STAMP = "photo_frame_time_stamp";
    public long getPhotoFrameTimeStamp() {
        return sharedPreferences.getLong(PREFERENCE_LONG_PHOTO_FRAME_TIME_STAMP, 0);
    }
    public void savePhotoFrameTimeStamp(long timeStamp) {
        sharedPreferences.edit().putLong(PREFERENCE_LONG_PHOTO_FRAME_TIME_STAMP, timeStamp).commit();
    }
    public void clearPhotoFrameTimeStamp() {
        sharedPreferences.edit().remove(PREFERENCE_LONG_PHOTO_FRAME_TIME_STAMP).commit();
    }

    private static final String PREFERENCE_LONG_WEATHER_TEMPLATE_TIME_STAMP = "weather_template_time_stamp";
    public long getWeatherTemplateTimeStamp() {
        return sharedPreferences.getLong(PREFERENCE_LONG_WEATHER_TEMPLATE_TIME_STAMP, 0);
    }
    public void saveWeatherTemplateTimeStamp(long timeStamp) {
        sharedPreferences.edit().putLong(PREFERENCE_LONG_WEATHER_TEMPLATE_TIME_STAMP, timeStamp).commit();
    }
    public void clearWeatherTemplateTimeStamp() {
        sharedPreferences.edit().remove(PREFERENCE_LONG_WEATHER_TEMPLATE_TIME_STAMP).commit();
    }

    private static final String DB_ORDER_BY_TIME_DESC = "db_order_by_time_desc";
    public boolean getOrderByTimeDesc() {
        // True when unset. saveOrderByTimeDesc(false) must be written before the getter reports
        // false.
        return sharedPreferences.getBoolean(DB_ORDER_BY_TIME_DESC, true);
    }
    public void saveOrderByTimeDesc(boolean orderByTimeDesc) {
        sharedPreferences.edit().putBoolean(DB_ORDER_BY_TIME_DESC, orderByTimeDesc).commit();
    }

    private static final String DB_ORDER_SHOW_TAB_TIME = "db_order_show_tab_time";
    public boolean getOfflineTabByTime() {
        // Also true when unset, under its own key, independent of getOrderByTimeDesc.
        return sharedPreferences.getBoolean(DB_ORDER_SHOW_TAB_TIME, true);
    }
    public void saveOfflineTabByTime(boolean orderByCreatedTime) {
        sharedPreferences.edit().putBoolean(DB_ORDER_SHOW_TAB_TIME, orderByCreatedTime).commit();
    }

    public static final String PREFERENCE_STRING_CURRENT_LATEST_FEED_ID_V2 = "latest_feed_id";
    public String getLatestFeedId() {
        // The id is kept as a string, with "0" when absent. Callers comparing ids must parse or
        // compare it as text.
        return sharedPreferences.getString(PREFERENCE_STRING_CURRENT_LATEST_FEED_ID_V2, "0");
    }
    public void saveLatestFeedId(String latestFeedId) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_CURRENT_LATEST_FEED_ID_V2, latestFeedId).commit();
    }
    public void clearLatestFeedId() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_CURRENT_LATEST_FEED_ID_V2).commit();
    }

    private static final String PLAY_MODE = "play_mode";
    public void savePlayMode(PlayListMode playListMode) {
        // Stores the enum's int from getValue, not its name. getPlayMode turns that int back into
        // a mode through its own switch.
        sharedPreferences.edit().putInt(PLAY_MODE, playListMode.getValue()).commit();
    }
    public PlayListMode getPlayMode() {
        // An absent key reads as MODE_WIFI's own value, which the switch then maps to MODE_WIFI.
        int value = sharedPreferences.getInt(PLAY_MODE, PlayListMode.MODE_WIFI.getValue());
        // Overwritten in every branch of the switch below. This start value has no effect on the
        // result.
        PlayListMode playListMode = PlayListMode.MODE_WIFI;
        // Only 0 and 2 select other modes. Any other stored int, such as 1 or 7, falls to default
        // and gives MODE_WIFI, so an unknown value never throws.
        switch (value) {
            case 0:
                playListMode = PlayListMode.MODE_CYCLE;
                break;
            case 2:
                playListMode = PlayListMode.MODE_CLOSE;
                break;
            default:
                playListMode = PlayListMode.MODE_WIFI;
                break;
        }
        return playListMode;
    }

    public void clearPlayMode() {
        sharedPreferences.edit().remove(PLAY_MODE).commit();
    }

    private static final String PREFERENCE_GUIDE_DISCOVERY = "guide_discovery";

    public int getGuideDiscovery() {
        // Guide flags here default to 1 when unset. The save methods store whatever int the caller
        // passes, with no range check.
        return sharedPreferences.getInt(PREFERENCE_GUIDE_DISCOVERY, 1);
    }

    public void saveGuideDiscovery(int isFildDiscovery) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_DISCOVERY, isFildDiscovery).commit();
    }

    public void clearGuideDiscovery() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_DISCOVERY).commit();
    }

    private static final String PREFERENCE_GUIDE_SELECT_MUSIC = "guide_select_music";

    public int getGuideSelectMusic() {
        // Same pattern as getGuideDiscovery, under its own key, with default 1.
        return sharedPreferences.getInt(PREFERENCE_GUIDE_SELECT_MUSIC, 1);
    }

    public void saveGuideSelectMusic(int isFildDiscovery) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_SELECT_MUSIC, isFildDiscovery).commit();
    }

    public void clearGuideSelectMusic() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_SELECT_MUSIC).commit();
    }

    private static final String PREFERENCE_GUIDE_HOME_DISCOVERY = "guide_home_discovery";

    public int getGuideHomeDiscovery() {
        return sharedPreferences.getInt(PREFERENCE_GUIDE_HOME_DISCOVERY, 1);
    }

    public void saveGuideHomeDiscovery(int isFildDiscovery) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_HOME_DISCOVERY, isFildDiscovery).commit();
    }

    public void clearGuideHomeDiscovery() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_HOME_DISCOVERY).commit();
    }

    private static final String PREFERENCE_GUIDE_MORE_LIKE = "guide_like";

    public int getGuideMoreLike() {
        // Default 1. The clear method returns the flag to that default by removing the key.
        return sharedPreferences.getInt(PREFERENCE_GUIDE_MORE_LIKE, 1);
    }

    public void clearGuideMoreLike() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_MORE_LIKE).commit();
    }

    public void saveGuideMoreLike(int isFildDiscovery) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_MORE_LIKE, isFildDiscovery).commit();
    }

    public boolean getPlayMessageSound() {
        // The key text is written inline, not as a constant. The save, get and clear methods must
        // all keep the same literal.
        return sharedPreferences.getBoolean("play_message_sound", true);
    }

    public void savePlayMessageSound(boolean play) {
        sharedPreferences.edit().putBoolean("play_message_sound", play).commit();
    }

    public void clearPlayMessageSound() {
        sharedPreferences.edit().remove("play_message_sound").commit();
    }

    private static final String PREFERENCE_PUBLISH_TAG_GUIDE = "publish_tag_guide";
    public int getPublishTagGuideCount() {
        // A count, not a flag, so its default is 0 rather than the 1 used by the guide flags.
        return sharedPreferences.getInt(PREFERENCE_PUBLISH_TAG_GUIDE, 0);
    }
    public void savePublishTagGuideCount(int count) {
        sharedPreferences.edit().putInt(PREFERENCE_PUBLISH_TAG_GUIDE, count).commit();
    }
    public void clearPublishTagGuideCount() {
        sharedPreferences.edit().remove(PREFERENCE_PUBLISH_TAG_GUIDE).commit();
    }

    private static final String PREFERENCE_GUIDE_TEMPLATE = "guide_publish_template";
    public int getGuideTemplate() {
        // Default 1, like the other guide flags. Each of the next several guide keys is read,
        // saved and cleared the same way.
        return sharedPreferences.getInt(PREFERENCE_GUIDE_TEMPLATE, 1);
    }
    public void saveGuideTemplate(int guide) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_TEMPLATE, guide).commit();
    }
    public void clearGuideTemplate() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_TEMPLATE).commit();
    }

    private static final String PREFERENCE_GUIDE_ADD_TEXT = "guide_add_text";
    public int getGuideAddText() {
        return sharedPreferences.getInt(PREFERENCE_GUIDE_ADD_TEXT, 1);
    }
    public void saveGuideAddText(int guide) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_ADD_TEXT, guide).commit();
    }
    public void clearGuideAddText() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_ADD_TEXT).commit();
    }

    private static final String PREFERENCE_GUIDE_BGM_VOLUME = "guide_bgm_volume";
    public int getGuideBgmVolume() {
        return sharedPreferences.getInt(PREFERENCE_GUIDE_BGM_VOLUME, 1);
    }
    public void saveGuideBgmVolume(int guide) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_BGM_VOLUME, guide).commit();
    }
    public void clearBgmVolume() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_BGM_VOLUME).commit();
    }

    private static final String PREFERENCE_GUIDE_CHANGE_POST = "guide_change_post";
    public int getGuideChangePost() {
        return sharedPreferences.getInt(PREFERENCE_GUIDE_CHANGE_POST, 1);
    }
    public void saveGuideChangePost(int guide) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_CHANGE_POST, guide).commit();
    }
    public void clearGuideChangePost() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_CHANGE_POST).commit();
    }

    private static final String PREFERENCE_GUIDE_lOCK_RECORD_TEMPLATE = "guide_lock_record_template";
    /**
     * The constant's name uses a lowercase l, but the stored key text is
     * "guide_lock_record_template". Only that text matters on disk.
     */
    public int getGuideLockRecord() {
        return sharedPreferences.getInt(PREFERENCE_GUIDE_lOCK_RECORD_TEMPLATE, 1);
    }
    public void saveGuideLockRecord(int guide) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_lOCK_RECORD_TEMPLATE, guide).commit();
    }
    public void clearLockRecord() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_lOCK_RECORD_TEMPLATE).commit();
    }

    private static final String PREFERENCE_GUIDE_PLAYER = "guide_player";
    public int getGuidePlayer() {
        return sharedPreferences.getInt(PREFERENCE_GUIDE_PLAYER, 1);
    }
    public void saveGuidePlayer(int guide) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_PLAYER, guide).commit();
    }
    public void clearGuidePlayer() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_PLAYER).commit();
    }

    private static final String PREFERENCE_GUIDE_TIMELINE_SWITCH = "guide_timeline_switch";
    public int getGuideTimelineSwitch() {
        return sharedPreferences.getInt(PREFERENCE_GUIDE_TIMELINE_SWITCH, 1);
    }
    public void saveGuideTimelineSwitch(int guide) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_TIMELINE_SWITCH, guide).commit();
    }
    public void clearGuideTimelineSwitch() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_TIMELINE_SWITCH).commit();
    }

    private static final String PREFERENCE_EFFECT_MODE = "effect_mode";
    public boolean getEffectMode() {
        // Defaults to true when unset. getHandsetMode defaults to false, so the two defaults
        // differ.
        return sharedPreferences.getBoolean(PREFERENCE_EFFECT_MODE, true);
    }
    public void saveEffectMode(boolean effect) {
        sharedPreferences.edit().putBoolean(PREFERENCE_EFFECT_MODE, effect).commit();
    }
    public void clearEffectMode() {
        sharedPreferences.edit().remove(PREFERENCE_EFFECT_MODE).commit();
    }

    private static final String PREFERENCE_HANDSET_MODE = "hand_set_mode";
    public boolean getHandsetMode() {
        return sharedPreferences.getBoolean(PREFERENCE_HANDSET_MODE, false);
    }
    public void saveHandsetMode(boolean effect) {
        sharedPreferences.edit().putBoolean(PREFERENCE_HANDSET_MODE, effect).commit();
    }
    public void clearHandsetMode() {
        sharedPreferences.edit().remove(PREFERENCE_HANDSET_MODE).commit();
    }

    private static final String PREFERENCE_HIGH_SPEED_RECORD_MODE = "high_speed_record_mode";
    public boolean getHighSpeedRecordMode() {
        // True when unset. Clearing the key returns it to true, not false.
        return sharedPreferences.getBoolean(PREFERENCE_HIGH_SPEED_RECORD_MODE, true);
    }
    public void saveHighSpeedRecordMode(boolean effect) {
        sharedPreferences.edit().putBoolean(PREFERENCE_HIGH_SPEED_RECORD_MODE, effect).commit();
    }
    public void clearHighSpeedRecordMode() {
        sharedPreferences.edit().remove(PREFERENCE_HIGH_SPEED_RECORD_MODE).commit();
    }

    private static final String PREFERENCE_FIRST_LIKE = "first_like";
    public boolean getFristLike() {
        // True until saveFirstLike(false). clearFristLike removes the key and brings back true.
        return sharedPreferences.getBoolean(PREFERENCE_FIRST_LIKE, true);
    }
    public void saveFirstLike(boolean effect) {
        sharedPreferences.edit().putBoolean(PREFERENCE_FIRST_LIKE, effect).commit();
    }
    public void clearFristLike() {
        sharedPreferences.edit().remove(PREFERENCE_FIRST_LIKE).commit();
    }

    private static final String DENY_FRIEND_POST = "deny_friend_post_push";
    public boolean getDenyFriendPost() {
        // False when unset. clearDenyFriendPost returns it to false.
        return sharedPreferences.getBoolean(DENY_FRIEND_POST, false);
    }
    public void saveDenyFriendPost(boolean deny) {
        sharedPreferences.edit().putBoolean(DENY_FRIEND_POST, deny).commit();
    }
    public void clearDenyFriendPost() {
        sharedPreferences.edit().remove(DENY_FRIEND_POST).commit();
    }

    private static final String AD_START = "ad_start";
    public String getAdStart() {
        // Empty string when nothing has been saved. The stored text is returned unchanged.
        return sharedPreferences.getString(AD_START, "");
    }
    public void saveAdStart(String adStart) {
        sharedPreferences.edit().putString(AD_START, adStart).commit();
    }

    public static final String PREFERENCE_RECOMMEND_BIND_SINA = "recommend_bind_sina";
    public boolean getRecommendBindSina() {
        // True when unset. Only saveRecommendBindSina changes it.
        return sharedPreferences.getBoolean(PREFERENCE_RECOMMEND_BIND_SINA, true);
    }
    public void saveRecommendBindSina(boolean recommendBindSina) {
        sharedPreferences.edit().putBoolean(PREFERENCE_RECOMMEND_BIND_SINA, recommendBindSina).commit();
    }

    public static final String PREFERENCE_REMIND_BIND_MOBILE_TIME = "remind_bind_mobile_time";
    public long getRemindBindMobileTime(){
        // Zero when no reminder time has been stored.
        return sharedPreferences.getLong(PREFERENCE_REMIND_BIND_MOBILE_TIME, 0);
    }
    public void saveRemindBindMobileTime(long time) {
        sharedPreferences.edit().putLong(PREFERENCE_REMIND_BIND_MOBILE_TIME, time).commit();
    }

    public static final String PREFERENCE_BOOLEAN_NEARBY_GUIDE = "tag_subscribe_guide";

    public boolean getNearbyGuide() {
        // Per-user key built from the shared tag_subscribe_guide prefix plus the user id. For user
        // "42" the key is "tag_subscribe_guide42", and it defaults to true.
        return sharedPreferences.getBoolean(PREFERENCE_BOOLEAN_NEARBY_GUIDE + AuthHelper.getInstance().getUserId(), true);
    }

    public void saveNearbyGuide(boolean hasGuide) {
        sharedPreferences.edit().putBoolean(PREFERENCE_BOOLEAN_NEARBY_GUIDE + AuthHelper.getInstance().getUserId(), hasGuide).commit();
    }

    public void clearTagSubscribeGuide() {
        // Removes the same per-user key that saveNearbyGuide writes and getNearbyGuide reads.
        sharedPreferences.edit().remove(PREFERENCE_BOOLEAN_NEARBY_GUIDE + AuthHelper.getInstance().getUserId()).commit();
    }

    public void clearUserAccount() {
        // PREFERENCE_STRING_USER_ACCOUNT is declared further down. Static constants can be used
        // anywhere in the class body.
        sharedPreferences.edit().remove(PREFERENCE_STRING_USER_ACCOUNT).commit();
    }

    public void clearUserAccountMobile() {
        // Removes the default_mobile key, which getDefaultMobile and saveDefaultMobile use, so the
        // getter returns null afterward.
        sharedPreferences.edit().remove(PREFERENCE_STRING_DEFAULT_MOBILE).commit();
    }

    public void clearUpdateTip() {
        // Clears only the current version's tip key. Entries stored under earlier version names
        // stay in the file.
        sharedPreferences.edit().remove(updateTipKey).commit();
    }

    public boolean getShowStarCustomized() {
        // False when unset, and unset again after each version change, since the key holds the
        // version name.
        return sharedPreferences.getBoolean(starCustomizedKey, false);
    }

    public void saveShowStarCustomized(boolean show) {
        sharedPreferences.edit().putBoolean(starCustomizedKey, show).commit();
    }

    private static final String PREFERENCE_PRIVATE_MSG_FLAG = "private_msg_flag";

    public void clearPrivateMsgFlag() {
        sharedPreferences.edit().remove(PREFERENCE_PRIVATE_MSG_FLAG).commit();
    }

    public void savePrivateMsgFlag(int flag) {
        sharedPreferences.edit().putInt(PREFERENCE_PRIVATE_MSG_FLAG, flag).commit();
    }

    public int getPrivateMsgFlag() {
        // Zero when unset. Callers pass any int through savePrivateMsgFlag.
        return sharedPreferences.getInt(PREFERENCE_PRIVATE_MSG_FLAG, 0);
    }

    public void saveSyncLike(boolean syncLike) {
        // PREFERENCE_SYNC_LIKE is declared a few lines below. A method body may refer to a static
        // field declared later.
        sharedPreferences.edit().putBoolean(PREFERENCE_SYNC_LIKE, syncLike).commit();
    }
    public boolean getSyncLike() {
        // True when unset. clearSyncLike brings back that default.
        return sharedPreferences.getBoolean(PREFERENCE_SYNC_LIKE, true);
    }
    public void clearSyncLike() {
        sharedPreferences.edit().remove(PREFERENCE_SYNC_LIKE).commit();
    }

    private static final String PREFERENCE_SYNC_LIKE = "like_sync";

    public void saveLastHomePagerPosition(int position) {
        // Page index is stored as given, so a caller restoring the pager must check it is still
        // within range.
        sharedPreferences.edit().putInt(PREFERENCE_LAST_HOME_PAGER_POSITION, position).commit();
    }
    public int getLastHomePagerPosition() {
        return sharedPreferences.getInt(PREFERENCE_LAST_HOME_PAGER_POSITION, 0);
    }
    public void clearLastHomePagerPosition() {
        sharedPreferences.edit().remove(PREFERENCE_LAST_HOME_PAGER_POSITION).commit();
    }

    public void saveMessagePagerPosition(int position) {
        sharedPreferences.edit().putInt(PREFERENCE_LAST_NOTIFICATION_PAGER_POSITION, position).commit();
    }

    public int getMessagePagerPosition() {
        // Zero when unset, matching the home pager position default.
        return sharedPreferences.getInt(PREFERENCE_LAST_NOTIFICATION_PAGER_POSITION, 0);
    }
    public void clearMessagePagerPosition() {
        sharedPreferences.edit().remove(PREFERENCE_LAST_NOTIFICATION_PAGER_POSITION).commit();
    }

    public static final String PREFERENCE_LAST_HOME_PAGER_POSITION = "last_home_pager_position";

    public static final String PREFERENCE_LAST_NOTIFICATION_PAGER_POSITION = "last_notification_pager_position";

    public static final String PREFERENCE_STRING_CUSTOME_DEVICE_ID = "custom_device_id";

    public String getCustomeDeviceId() {
        // Null until saveCustomeDeviceId has run.
        return sharedPreferences.getString(PREFERENCE_STRING_CUSTOME_DEVICE_ID, null);
    }

    public void saveCustomeDeviceId(String customeDeviceId) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(PREFERENCE_STRING_CUSTOME_DEVICE_ID, customeDeviceId);
        editor.commit();
    }

    public static final String PREFERENCE_STRING_DEFAULT_MOBILE = "default_mobile";
    public String getDefaultMobile() {
        return sharedPreferences.getString(PREFERENCE_STRING_DEFAULT_MOBILE, null);
    }

    public void saveDefaultMobile(String defaultMobile) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_DEFAULT_MOBILE, defaultMobile).commit();
    }

    public static final String PREFERENCE_STRING_USER_ACCOUNT = "user_account";
    public String getUserAccount() {
        return sharedPreferences.getString(PREFERENCE_STRING_USER_ACCOUNT, null);
    }

    public void saveUserAccount(String userAccount) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_USER_ACCOUNT, userAccount).commit();
    }

    public static final String PREFERENCE_STRING_BIND_WECHAT = "bind_wechat";
    public String getBindWechat() {
        // The bind getters return an empty string when absent, not null. Callers test for
        // emptiness rather than null.
        return sharedPreferences.getString(PREFERENCE_STRING_BIND_WECHAT, "");
    }

    public void saveBindWechat(String WechatId) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_BIND_WECHAT, WechatId).commit();
    }

    public void clearBindWechat() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_BIND_WECHAT).commit();
    }

    public static final String PREFERENCE_STRING_BIND_WEIBO = "bind_weibo";
    public String getBindWeibo() {
        return sharedPreferences.getString(PREFERENCE_STRING_BIND_WEIBO, "");
    }

    public void saveBindWeibo(String weiboId) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_BIND_WEIBO, weiboId).commit();
    }

    public void clearBindWeibo() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_BIND_WEIBO).commit();
    }

    public static final String PREFERENCE_STRING_BIND_QQ = "bind_qqconnect";
    public String getBindQQ() {
        return sharedPreferences.getString(PREFERENCE_STRING_BIND_QQ, "");
    }

    public void saveBindQQ(String QQId) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_BIND_QQ, QQId).commit();
    }

    public void clearBindQQ() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_BIND_QQ).commit();
    }

    public static final String PREFERENCE_STRING_BIND_MOBILE = "bind_mobile";
    public String getBindMobile() {
        return sharedPreferences.getString(PREFERENCE_STRING_BIND_MOBILE, "");
    }

    public void saveBindMobile(String mobile) {
        sharedPreferences.edit().putString(PREFERENCE_STRING_BIND_MOBILE, mobile).commit();
    }

    public void clearBindMobile() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_BIND_MOBILE).commit();
    }

    public static final String ALIPAY_INFO_LIST = "alipay_list";

    public void addpendAlipayInfo(String alipayInfo) {
        // Loads the whole stored set first, so the new entry is merged with what is already saved.
        Set<String> infos = getAllAlipayInfo();
        if (infos == null) {
            // A null from getAllAlipayInfo means nothing was stored or the stored text could not
            // be parsed. In both cases a new empty set starts here.
            infos = new HashSet<String>();
        }
        // The set drops a duplicate: adding "a" when "a" is already stored leaves the saved list
        // unchanged in content.
        infos.add(alipayInfo);
        // Rewrites the full list on every append, so the cost grows with the number of stored
        // entries.
        setAlipayInfo(infos);
    }

    public Set<String> getAllAlipayInfo() {
        HashSet<String> infos = null;
        // Stored as one JSON array string under ALIPAY_INFO_LIST.
        String sonC = sharedPreferences.getString(ALIPAY_INFO_LIST, null);
        try {
            // An absent or empty string gives null, not an empty set, so callers must check for
            // null.
            if (!TextUtils.isEmpty(sonC)) {
                infos = new HashSet<String>();
                // A stored "[]" parses to an empty set, which is not null.
                JSONArray jsonArray = new JSONArray(sonC);
                for (int i = 0; i < jsonArray.length(); i++) {
                    infos.add(jsonArray.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A parse error discards any entries already copied and returns null, the same result
            // as "nothing stored".
            infos = null;
        }
        return infos;
    }

    public void setAlipayInfo(Set<String> infos) {
        // A null or empty set removes the key instead of writing "[]". getAllAlipayInfo then
        // returns null.
        if (infos == null || infos.size() < 1) {
            sharedPreferences.edit().remove(ALIPAY_INFO_LIST).commit();
            return;
        }
        JSONArray jsonArray = new JSONArray();
        // HashSet iteration order is not fixed, so the order of the saved array can differ between
        // writes with the same contents.
        for (String info : infos) {
            jsonArray.put(info);
        }
        // Logs the serialized array at error level under tag Preferences before saving it.
        Log.e("Preferences", "sonC:=" + jsonArray.toString());
        sharedPreferences.edit().putString(ALIPAY_INFO_LIST, jsonArray.toString()).commit();
    }

    public void saveFirstSwitchPlayList(boolean isFirstSwitch) {
        sharedPreferences.edit().putBoolean("playlist_switch", isFirstSwitch).commit();
    }

    public boolean getFirstSwitchPlayList() {
        // True when unset. saveFirstSwitchPlayList(false) must be written before the getter
        // reports false.
        return sharedPreferences.getBoolean("playlist_switch", true);
    }

    public void savePlayTimerSelectedItem(int selectedItem) {
        sharedPreferences.edit().putInt("play_timer_selected_item", selectedItem).commit();
    }

    public int getPlayTimerSelectedItem() {
        // Zero when no timer item has been chosen.
        return sharedPreferences.getInt("play_timer_selected_item", 0);
    }

    public void clearPlayTimerSelectedItem() {
        sharedPreferences.edit().remove("play_timer_selected_item").commit();
    }

    public void savePlayTimerStartTime(long startTime) {
        sharedPreferences.edit().putLong("play_timer_start_time", startTime).commit();
    }

    public long getPlayTimerStartTime() {
        // Zero when no timer start has been saved.
        return sharedPreferences.getLong("play_timer_start_time", 0);
    }

    public void clearPlayTimerStartTime() {
        sharedPreferences.edit().remove("play_timer_start_time").commit();
    }

    // 强制清除缓存标志位
    public static final String PREFERENCE_STRING_FORCE_CLEAR_CACHE = "force_clear_cache_flag";

    public int getForceClearCache() {
        // When the key is absent, falls back to the value from Configure.getForceClearCache. The
        // default is therefore set outside this class and can change without any stored value.
        return sharedPreferences.getInt(PREFERENCE_STRING_FORCE_CLEAR_CACHE, Configure.getForceClearCache());
    }

    public boolean putInt(String key, int value) {
        // Generic int writer that returns commit's result, true when the write reached storage.
        return sharedPreferences.edit().putInt(key, value).commit();
    }


    public int getInt(String key, int def) {
        // Generic reader. It is the caller's job to use the same key and type that the writer
        // used.
        return sharedPreferences.getInt(key, def);
    }

    public boolean clearInt(String key) {
        // remove ignores the stored type, so this clears any key, not just int ones. clearBoolean
        // and clearString do the same.
        return sharedPreferences.edit().remove(key).commit();
    }

    public void saveForceClearCache(int value) {
        sharedPreferences.edit().putInt(PREFERENCE_STRING_FORCE_CLEAR_CACHE, value).commit();
    }

    public void clearForceClearCache() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_FORCE_CLEAR_CACHE).commit();
    }


    public static final String PREFERENCE_STRING_AUDIO_PIC_SUPPORT = "audio_pic_support";

    public void saveAudioPicSuggest(int suggest) {
        sharedPreferences.edit().putInt(PREFERENCE_STRING_AUDIO_PIC_SUPPORT, suggest).commit();
    }

    public void clearAudioPicSuggest() {
        sharedPreferences.edit().remove(PREFERENCE_STRING_AUDIO_PIC_SUPPORT).commit();
    }

    public int getAudioPicSuggest() {
        return sharedPreferences.getInt(PREFERENCE_STRING_AUDIO_PIC_SUPPORT, 0);
    }

    public int getUpdateTip() {
        // Two when unset for the current version, because updateTipKey holds the version name.
        return sharedPreferences.getInt(updateTipKey, 2);
    }

    public void saveUpdateTip(int updateTip) {
        sharedPreferences.edit().putInt(updateTipKey, updateTip).commit();
    }

    public boolean getGuideKey(String guideKey, boolean hasGuide) {
        // With hasGuide true the key is used alone, without the user id. An empty key returns
        // false without a read.
        if (hasGuide) {
            if (TextUtils.isEmpty(guideKey)) {
                return false;
            }
            return sharedPreferences.getBoolean(guideKey , true);
        }

        // Otherwise the flag is looked up per user by appending the current user id to guideKey.
        String userId = AuthHelper.getInstance().getUserId();
        // False is returned only when both the user id and guideKey are empty. If just one is
        // empty, the lookup still runs.
        if (TextUtils.isEmpty(userId) && TextUtils.isEmpty(guideKey)) {
            return false;
        }

        // For guideKey "guide_key_home" and user "42" this reads "guide_key_home42", which
        // defaults to true when absent.
        return sharedPreferences.getBoolean(guideKey + userId, true);
    }

    public boolean putGuideKey(String guideKey, boolean isGuide, boolean hasGuide) {
        // A global write happens only when hasGuide is true and the key is non-empty. If hasGuide
        // is true and the key is empty, the per-user branch below runs.
        if (hasGuide && !TextUtils.isEmpty(guideKey)) {
            return sharedPreferences.edit().putBoolean(guideKey, isGuide).commit();
        }
        // otherwise the key is stored per user
        String userId = AuthHelper.getInstance().getUserId();
        // Refuses the write and returns false only when both the key and the user id are empty.
        if (TextUtils.isEmpty(guideKey) && TextUtils.isEmpty(userId)) {
            return false;
        }
        // Writes under guideKey followed by the user id, the same key getGuideKey reads when its
        // hasGuide is false.
        return sharedPreferences.edit().putBoolean(guideKey + userId, isGuide).commit();
    }

    /**
     * 引导页是否需要提示
     */
    public void saveIntroductionFlag(boolean isFlag) {
        // Uses the fixed key from getIntroductionKey, so the flag is shared by every account on
        // the device.
        sharedPreferences.edit().putBoolean(getIntroductionKey(), isFlag).commit();
    }

    public boolean getIntroductionFlag() {
        // False when unset, so the introduction counts as pending until it is saved as true.
        return sharedPreferences.getBoolean(getIntroductionKey(), false);
    }

    public void clearIntroductionFlag() {
        sharedPreferences.edit().remove(getIntroductionKey()).commit();
    }

    public void saveSmartJumpActionIntent(Intent intent) {
        // The intent is kept as the text from toURI, and getSmartJumpActionIntent rebuilds it from
        // that text.
        sharedPreferences.edit().putString("smart_jump_action_intent", intent.toURI()).commit();
    }

    public Intent getSmartJumpActionIntent() {
        Intent intent = null;
        try {
            // An empty default means "nothing saved" and skips parsing, so null is returned.
            String uri = sharedPreferences.getString("smart_jump_action_intent", "");
            if (!TextUtils.isEmpty(uri)) {
                intent = Intent.getIntent(uri);
            }
        } catch (URISyntaxException e) {
            // A parse failure is only printed. The method then returns null, as it does when
            // nothing is stored.
            e.printStackTrace();
        }

        return intent;
    }

    public void clearSmartJumpActionIntent() {
        sharedPreferences.edit().remove("smart_jump_action_intent").commit();
    }

    public void saveShareActionIntent(Intent intent) {
        // Stored as toURI text under its own key, separate from the smart jump intent.
        sharedPreferences.edit().putString("share_action_intent", intent.toURI()).commit();
    }

    public Intent getShareActionIntent() {
        Intent intent = null;
        try {
            String uri = sharedPreferences.getString("share_action_intent", "");
            if (!TextUtils.isEmpty(uri)) {
                // Rebuilt from the stored text only when it is non-empty. Otherwise, or when
                // parsing fails, the result is null.
                intent = Intent.getIntent(uri);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return intent;
    }

    public void clearShareActionIntent() {
        sharedPreferences.edit().remove("share_action_intent").commit();
    }

    public void saveEmojiHeight(int height) {
        sharedPreferences.edit().putInt("emoji_height", height).commit();
    }
    public int getEmojiHeight() {
        // -1 when no height has been saved yet.
        return sharedPreferences.getInt("emoji_height", -1);
    }
    public void clearEmojiHeight() {
        sharedPreferences.edit().remove("emoji_height").commit();
    }

    public void saveDataMd5(String md5) {
        sharedPreferences.edit().putString("data_md5", md5).commit();
    }

    public String getDataMd5() {
        // Empty string when absent, so a comparison with a freshly computed hash does not match.
        return sharedPreferences.getString("data_md5", "");
    }

    public void clearDataMd5() {
        sharedPreferences.edit().remove("data_md5").commit();
    }

    public void clearConstants() {
        // Removes the literal key "constants", the same text as PREFERENCE_STRING_CONSTANTS.
        // getConstants then returns its built-in JSON again.
        sharedPreferences.edit().remove("constants").commit();
    }

    public void saveLatestActivityFeedId(String feedId) {
        // The key is written inline. The get, save and clear methods must all use this exact
        // literal to reach the same entry.
        sharedPreferences.edit().putString("latest_acvivity_feed_id", feedId).commit();
    }

    public String getLatestActivityFeedId() {
        // "0" when absent, like getLatestFeedId, and also kept as text.
        return sharedPreferences.getString("latest_acvivity_feed_id", "0");
    }

    public void clearLatestActivityFeedId() {
        sharedPreferences.edit().remove("latest_acvivity_feed_id").commit();
    }

    public int getLastRawContactId() {
        // Zero when no contact id has been stored.
        return sharedPreferences.getInt("last_raw_contact_id", 0);
    }

    public void saveLastRawContactId(int id) {
        sharedPreferences.edit().putInt("last_raw_contact_id", id).commit();
    }

    public void clearLastRawContactId() {
        sharedPreferences.edit().remove("last_raw_contact_id").commit();
    }

    public boolean putBoolean(String key, boolean value) {
        // Generic boolean writer that returns whether commit succeeded.
        return sharedPreferences.edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(String key, boolean value) {
        // The second parameter is the default returned when the key is absent.
        return sharedPreferences.getBoolean(key, value);
    }

    public boolean clearBoolean(String key) {
        // Same removal as clearInt and clearString. The key's type does not matter.
        return  sharedPreferences.edit().remove(key).commit();
    }

    public boolean putString(String key, String value) {
        // Generic string writer with the commit result returned.
        return sharedPreferences.edit().putString(key, value).commit();
    }

    public String getString(String key, String value) {
        // The second parameter is the default returned when the key is absent.
        return sharedPreferences.getString(key, value);
    }

    public boolean clearString(String key) {
        return  sharedPreferences.edit().remove(key).commit();
    }

    private static final String PREFERENCE_REGISTER_TIME = "register_time";

    /**
     * When the user registered on this device; 0 when unknown.
     */
    public long getRegisterTime() {
        // Zero when no time has been stored.
        return sharedPreferences.getLong(PREFERENCE_REGISTER_TIME, 0);
    }

    public void setFollowTime(long time) {
        // Writes register_time, the same key that getRegisterTime reads.
        sharedPreferences.edit().putLong(PREFERENCE_REGISTER_TIME, time).commit();
    }

    private static final String PREFERENCE_OPEN_APP_COUNT = "open_app_count";
    public void addOpenAppCount() {
        // Reads, adds one and writes in one expression. With no entry the stored count becomes 1,
        // and the next call makes it 2.
        sharedPreferences.edit().putInt(PREFERENCE_OPEN_APP_COUNT, sharedPreferences.getInt(PREFERENCE_OPEN_APP_COUNT, 0) + 1).commit();
    }

    private static final String PREFERENCE_GUIDE_FAVOR = "guide_favor";
    public int getGuideFavor() {
        // Zero when unset, unlike the guide flags that default to 1.
        return sharedPreferences.getInt(PREFERENCE_GUIDE_FAVOR, 0);
    }
    public void clearGuideFavor() {
        sharedPreferences.edit().remove(PREFERENCE_GUIDE_FAVOR).commit();
    }

    private static final String PREFERENCE_GUIDE_FIRST = "guide_first";
    public int getGuideFirst() {
        // One when unset. setGuideFirst stores any int the caller passes.
        return sharedPreferences.getInt(PREFERENCE_GUIDE_FIRST, 1);
    }
    public void setGuideFirst(int guide) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_FIRST, guide).commit();
    }

    private static final String PREFERENCE_GUIDE_FEED = "guide_feed";
    public int getGuideFeed() {
        // One when unset. setGuideFeed stores any int the caller passes.
        return sharedPreferences.getInt(PREFERENCE_GUIDE_FEED, 1);
    }
    public void setGuideFeed(int guide) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_FEED, guide).commit();
    }

    private static final String PREFERENCE_GUIDE_FRIENDS = "guide_friends";
    public int getGuideFriends() {
        // One when unset. setGuideFriends stores any int the caller passes.
        return sharedPreferences.getInt(PREFERENCE_GUIDE_FRIENDS, 1);
    }
    public void setGuideFriends(int guide) {
        sharedPreferences.edit().putInt(PREFERENCE_GUIDE_FRIENDS, guide).commit();
    }

    private static final String PREFERENCE_BIND_RENREN = "bind_renren";
    public String getBindRenren() {
        // Null when absent, unlike the other bind getters, which return an empty string.
        return sharedPreferences.getString(PREFERENCE_BIND_RENREN, null);
    }

    private static final String PREFERENCE_FOLLOWING_TIME_STAMP = "following_time_stamp";
    public long getFollowingTimeStamp() {
        // Zero when no timestamp has been stored.
        return sharedPreferences.getLong(PREFERENCE_FOLLOWING_TIME_STAMP, 0);
    }
    public void setFollowingTimeStamp(long timeStamp) {
        sharedPreferences.edit().putLong(PREFERENCE_FOLLOWING_TIME_STAMP, timeStamp).commit();
    }

    private static final String PREFERENCE_RECOMMEND_AD = "recommend_ad";
    public boolean getRecommendAdFlag() {
        // True when unset. The only writer here, setRecommendAdClosed, stores false, so true comes
        // back only if the key is removed, for example through clearBoolean.
        return sharedPreferences.getBoolean(PREFERENCE_RECOMMEND_AD, true);
    }
    public void setRecommendAdClosed() {
        sharedPreferences.edit().putBoolean(PREFERENCE_RECOMMEND_AD, false).commit();
    }

    private static final String PREFERENCE_TIMELINE_AD = "timeline_ad";
    public boolean getTimelineAdFlag() {
        // True when unset. disableTimelineAd writes false, and only removing the key brings true
        // back.
        return sharedPreferences.getBoolean(PREFERENCE_TIMELINE_AD, true);
    }
    public void disableTimelineAd() {
        sharedPreferences.edit().putBoolean(PREFERENCE_TIMELINE_AD, false).commit();
    }

    private static final String PREFERENCE_SETTING_UPDATE_TIP = "setting_update_tip";
    public boolean getSettingUpdateTip() {
        // False when unset. No method in this class writes this key, so any true value comes from
        // code that writes the key through sharedPreferences or the generic helpers.
        return sharedPreferences.getBoolean(PREFERENCE_SETTING_UPDATE_TIP, false);
    }

    private static final String PREFERENCE_STAR_CHANNEL = "star_channel";
    public void markStarChannel() {
        // Only ever writes true. Through this class, the key can be reset only with clearBoolean.
        sharedPreferences.edit().putBoolean(PREFERENCE_STAR_CHANNEL, true).commit();
    }

    private static final String PREFERENCE_AUTO_SYNC_ON_FAV = "auto_sync_on_fav";
    public void setAutoSyncOnFav(boolean autoSync) {
        // Stores the caller's choice as given.
        sharedPreferences.edit().putBoolean(PREFERENCE_AUTO_SYNC_ON_FAV, autoSync).commit();
    }

    private static final String PREFERENCE_NEARBY_INVISIBLE = "nearby_invisible";
    public void setNearbyInvisible(boolean invisible) {
        // Stores the caller's choice as given.
        sharedPreferences.edit().putBoolean(PREFERENCE_NEARBY_INVISIBLE, invisible).commit();
    }
    public boolean getNearbyInvisible() {
        // False when unset.
        return sharedPreferences.getBoolean(PREFERENCE_NEARBY_INVISIBLE, false);
    }

    private static final String PREFERENCE_INVITE_WEIBO_CHECKED = "invite_weibo_checked";
    /**
     * Stores the caller's choice as given.
     */
    public void setInviteWeiboChecked(boolean checked) {
        sharedPreferences.edit().putBoolean(PREFERENCE_INVITE_WEIBO_CHECKED, checked).commit();
    }

    public void setHotLiveLoadIndex(int index) {
        // Goes through putInt, so the write is committed at once, but its boolean result is
        // dropped. The other load-index setters below work the same way.
        putInt("hot_live_load_index", index);
    }

    public void setHotUserLoadIndex(int index) {
        putInt("hot_user_load_index", index);
    }

    public void setLiveListenLoadIndex(int index) {
        putInt("live_listen_load_index", index);
    }

    public void setLivePlayLoadIndex(int index) {
        putInt("live_play_load_index", index);
    }

    public void setNewLiveLoadIndex(int index) {
        putInt("new_live_load_index", index);
    }
}
