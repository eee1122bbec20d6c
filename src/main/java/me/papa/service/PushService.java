package me.papa.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import me.papa.AppContext;
import me.papa.R;
import me.papa.activity.GotoPageFragmentActivity;
import me.papa.activity.MainFragmentActivity;
import me.papa.activity.NotificationActivity;
import me.papa.activity.PostFragmentActivity;
import me.papa.cache.PaImageCache;
import me.papa.model.PushInfo;
import me.papa.push.PushClientGetui;
import me.papa.push.PushIdCache;
import me.papa.push.PushType;
import me.papa.utils.StringUtils;

/**
 * Turns push payloads into PushInfo and shows them as notifications that open their page: a
 * GotoPage push (and a follower or suggestion) opens GotoPageFragmentActivity, a like, comment or
 * @ on a post opens the post, other messages open the message box. It also keeps the push
 * settings per type, the unread counts per type and the push client ids. Registered by the
 * application under SERVICE_NAME.
 */
public class PushService {
    public static final String SERVICE_NAME = "me.papa.service.pushService";

    private static final String PREFERENCES_NAME = "me.papa.push";
    private static final String KEY_PUSH_CID = "push_cid";
    private static final String KEY_GETUI_PUSH_CID = "getui_push_cid";
    private static final String KEY_ENABLED_PREFIX = "push_enabled_";
    private static final String KEY_UNREAD_PREFIX = "push_unread_";

    /**
     * The push types behind the switches of the push settings, by switch number (2 to 9).
     */
    private static final String[] SWITCH_TYPES = {null, null, PushType.At.getValue(), PushType.Like.getValue(),
            PushType.Comment.getValue(), PushType.Following.getValue(), PushType.PrivateMessage.getValue(),
            "Gift", "Event", "PhotoDraft"};

    /**
     * True while one of the app's activities is in front.
     */
    public static boolean mAppForeGround = false;

    /**
     * The same flag under the name the download code reads.
     */
    public static boolean isRunning = false;

    private final Context context;
    private final SharedPreferences preferences;

    public PushService(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static PushService getInstance() {
        return getInstance(AppContext.getContext());
    }

    public static PushService getInstance(Context context) {
        PushService service = (PushService) context.getSystemService(SERVICE_NAME);
        if (service == null) {
            service = (PushService) context.getApplicationContext().getSystemService(SERVICE_NAME);
        }
        if (service == null) {
            throw new IllegalStateException("PushService not available");
        }
        return service;
    }

    public static void setAppForeGround(boolean foreground) {
        mAppForeGround = foreground;
        isRunning = foreground;
    }

    /**
     * The types the message box shows.
     */
    public static boolean isMessageType(String type) {
        return StringUtils.equals(type, PushType.At.getValue())
                || StringUtils.equals(type, PushType.Comment.getValue())
                || StringUtils.equals(type, PushType.Like.getValue())
                || StringUtils.equals(type, PushType.PrivateMessage.getValue())
                || StringUtils.equals(type, PushType.Recommend.getValue())
                || StringUtils.equals(type, PushType.Tag.getValue());
    }

    /**
     * One notification per type; a push of a type replaces the last one of that type. Unknown
     * types share the GotoPage id.
     */
    public static int getNotificationId(String type) {
        if (StringUtils.equals(type, PushType.Like.getValue())) {
            return PushType.PUSH_ID_LIKE;
        } else if (StringUtils.equals(type, PushType.Comment.getValue())) {
            return PushType.PUSH_ID_COMMENT;
        } else if (StringUtils.equals(type, PushType.Recommend.getValue())) {
            return PushType.PUSH_ID_RECOMMEND;
        } else if (StringUtils.equals(type, PushType.Following.getValue())) {
            return PushType.PUSH_ID_FOLLOW;
        } else if (StringUtils.equals(type, PushType.At.getValue())) {
            return PushType.PUSH_ID_AT;
        } else if (StringUtils.equals(type, PushType.FollowSuggest.getValue())) {
            return PushType.PUSH_ID_SUGGEST;
        } else if (StringUtils.equals(type, PushType.PrivateMessage.getValue())) {
            return PushType.PUSH_ID_PRIVATE;
        } else if (StringUtils.equals(type, PushType.Timeline.getValue())) {
            return PushType.PUSH_ID_TIMELINE;
        } else if (StringUtils.equals(type, PushType.Show.getValue())) {
            return PushType.PUSH_ID_SHOW;
        } else if (StringUtils.equals(type, PushType.Tag.getValue())) {
            return PushType.PUSH_ID_TAG;
        }
        return PushType.PUSH_ID_GO_TO_PAGE;
    }

    /**
     * Binds the push client id to the user's token on the server.
     */
    public static void sendUserToken(Context context, String accessToken, String pushCid) {
        uploadPushCid(context, accessToken, pushCid);
    }

    public static void uploadPushCid(Context context, String accessToken, String pushCid) {
        if (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(pushCid)) {
            return;
        }
        Intent intent = new Intent(context, PushUpdateService.class);
        intent.putExtra("accessToken", accessToken);
        intent.putExtra("pushCid", pushCid);
        context.startService(intent);
    }

    public void bindPushCid(Context context, String accessToken, String pushCid) {
        uploadPushCid(context != null ? context : this.context, accessToken, pushCid);
    }

    /**
     * Binds the Getui client id to the account that just logged in.
     */
    public void registPush() {
        new PushClientGetui().registPush();
    }

    public String getPushCid() {
        return preferences.getString(KEY_PUSH_CID, null);
    }

    public void setPushCid(String pushCid) {
        preferences.edit().putString(KEY_PUSH_CID, pushCid).commit();
    }

    public String getGetuiPushCid() {
        return preferences.getString(KEY_GETUI_PUSH_CID, null);
    }

    public void saveGetuiPushCid(String pushCid) {
        preferences.edit().putString(KEY_GETUI_PUSH_CID, pushCid).commit();
    }

    /**
     * Pushes of a type are shown unless the user turned that type off.
     */
    public boolean isPushEnabled(String type) {
        return preferences.getBoolean(KEY_ENABLED_PREFIX + type, true);
    }

    public void setPushEnabled(String type, boolean enabled) {
        preferences.edit().putBoolean(KEY_ENABLED_PREFIX + type, enabled).commit();
    }

    public void setPushSetting(String type, boolean enabled) {
        setPushEnabled(type, enabled);
    }

    public boolean getPushSwitcher(int switcher) {
        return isPushEnabled(SWITCH_TYPES[switcher]);
    }

    public void savePushSwitcher(int switcher, boolean enabled) {
        setPushEnabled(SWITCH_TYPES[switcher], enabled);
    }

    public int getUnreadCount(String type) {
        return preferences.getInt(KEY_UNREAD_PREFIX + type, 0);
    }

    private void addUnreadCount(String type) {
        preferences.edit().putInt(KEY_UNREAD_PREFIX + type, getUnreadCount(type) + 1).commit();
    }

    public void clearUnreadCount(String type) {
        preferences.edit().remove(KEY_UNREAD_PREFIX + type).commit();
    }

    public void clearPushCount(String type) {
        clearUnreadCount(type);
    }

    public void clear(String type) {
        clearUnreadCount(type);
    }

    /**
     * The unread count and the notification of the type go.
     */
    public void clearPush(String type) {
        clearUnreadCount(type);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(getNotificationId(type));
        }
    }

    public void resetMessageCounts() {
        SharedPreferences.Editor editor = preferences.edit();
        for (PushType type : PushType.values()) {
            if (isMessageType(type.getValue())) {
                editor.remove(KEY_UNREAD_PREFIX + type.getValue());
            }
        }
        editor.commit();
    }

    /**
     * Null for a payload that is not a JSON object. The id and user of the payload are kept too.
     */
    public PushInfo parsePushInfo(String payload) {
        if (TextUtils.isEmpty(payload)) {
            return null;
        }
        try {
            JsonParser parser = new JsonFactory().createParser(payload);
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                return null;
            }
            PushInfo pushInfo = PushInfo.fromJsonParser(parser);
            if (pushInfo != null) {
                JsonNode node = new ObjectMapper().readTree(payload);
                if (node.hasNonNull("id")) {
                    pushInfo.setId(node.get("id").asText());
                }
                if (node.hasNonNull("user")) {
                    pushInfo.setUser(node.get("user").asText());
                }
            }
            return pushInfo;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like parsePushInfo, but an unreadable payload gives an empty PushInfo, which is not shown.
     */
    public PushInfo json2PushInfo(String payload) {
        PushInfo pushInfo = parsePushInfo(payload);
        return pushInfo != null ? pushInfo : new PushInfo();
    }

    /**
     * A push is shown once (by id), when it has a type and its type is turned on. A ClearCache
     * push clears the image cache instead.
     */
    public void checkAndShowNotification(PushInfo pushInfo) {
        if (!accept(pushInfo)) {
            return;
        }
        if (StringUtils.equals(pushInfo.getType(), PushType.ClearCache.getValue())) {
            PaImageCache.getInstance(context).clearCache();
            return;
        }
        addUnreadCount(pushInfo.getType());
        showNotification(pushInfo);
    }

    public void handlePush(PushInfo pushInfo) {
        checkAndShowNotification(pushInfo);
    }

    /**
     * The path of the older main screen: the notification opens MainFragmentActivity, which
     * handles a push while its type has unread pushes.
     */
    public void handlePushInfo(PushInfo pushInfo) {
        if (!accept(pushInfo)) {
            return;
        }
        addUnreadCount(pushInfo.getType());
        Intent intent = new Intent(context, MainFragmentActivity.class);
        intent.setAction("action_receive_push");
        intent.putExtra("from", "push");
        intent.putExtra("push_info", pushInfo);
        intent.putExtra("push_back_stack_disable", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notify(pushInfo, intent);
    }

    /**
     * Shows the push without any check.
     */
    public void showNotification(PushInfo pushInfo) {
        if (pushInfo.getCustomData("push_channel") == null) {
            // A push made on the device: channel 0.
            pushInfo.putCustomData("push_channel", 0);
        }
        notify(pushInfo, createPageIntent(pushInfo));
    }

    private boolean accept(PushInfo pushInfo) {
        if (pushInfo == null || TextUtils.isEmpty(pushInfo.getType()) || !isPushEnabled(pushInfo.getType())) {
            return false;
        }
        if (!TextUtils.isEmpty(pushInfo.getId())) {
            PushIdCache cache = PushIdCache.getInstance();
            if (cache.isInCache(pushInfo.getId())) {
                return false;
            }
            cache.put(pushInfo.getId());
        }
        return true;
    }

    private Intent createPageIntent(PushInfo pushInfo) {
        String type = pushInfo.getType();
        Class<?> target;
        if (StringUtils.equals(type, PushType.GotoPage.getValue())
                || StringUtils.equals(type, PushType.Following.getValue())
                || StringUtils.equals(type, PushType.FollowSuggest.getValue())) {
            target = GotoPageFragmentActivity.class;
        } else if ((StringUtils.equals(type, PushType.Like.getValue())
                || StringUtils.equals(type, PushType.Comment.getValue())
                || StringUtils.equals(type, PushType.At.getValue()))
                && pushInfo.getParam() != null && !TextUtils.isEmpty(pushInfo.getParam().getAppmsg())) {
            target = PostFragmentActivity.class;
        } else {
            target = NotificationActivity.class;
        }
        Intent intent = new Intent(context, target);
        intent.setAction("action_receive_push");
        intent.putExtra("push_info", pushInfo);
        intent.putExtra("extra_key_push_back_home", true);
        // the page's arguments, which PostFragmentActivity fills with the post
        intent.putExtra("me.papa.activity.ARGUMENT_EXTRA_BUNDLE", new Bundle());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private void notify(PushInfo pushInfo, Intent intent) {
        int notificationId = getNotificationId(pushInfo.getType());
        String text = pushInfo.getAps() != null ? pushInfo.getAps().getAlert() : null;
        if (TextUtils.isEmpty(text) && pushInfo.getParam() != null) {
            text = pushInfo.getParam().getAppmsg();
        }
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.papa_push_icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setTicker(text)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }
}
