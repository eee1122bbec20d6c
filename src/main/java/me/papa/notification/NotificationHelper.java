/*
 * Builds and posts one ongoing playback notification for the audio service, and keeps the state
 * needed to rebuild or cancel it. updatePlayNotification is the entry point: it fetches the system
 * NotificationManager, lets buildNotification pick a layout path by platform level, and posts the
 * result under one fixed id, so each call replaces the last one. The buttons, the swipe-away and
 * the content tap are each wired to a PendingIntent that either sends an action string to
 * AudioPlayService or opens PostFragmentActivity for the post. The expanded view remembers the
 * last image between updates, so callers can pass a null bitmap to keep it.
 */
package me.papa.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import me.papa.R;
import me.papa.activity.PostFragmentActivity;
import me.papa.detail.enums.FromType;
import me.papa.service.AudioPlayService;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;

public class NotificationHelper {
    /** 試聽音樂在notification上 */
    public final static int PLAY_NOTIFICATON_ID_NORMAL = 728;

    private Context context;
    /** 播放音樂的通知管理者 */
    private NotificationManager notificationManager;
    /**
     * Set to true by each successful update and to false by dismissPlayNotification; it only
     * records calls made through this helper.
     */
    private boolean playNotificationShown;
    /**
     * The last notification posted, handed out by getNotification; it stays null until an update
     * finds the notification service.
     */
    private Notification notification;

    /**
     * Image reused by the expanded view when a later update passes no bitmap; a forceDeleteBitmap
     * update empties it.
     */
    private Bitmap cachedBitmap;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * The bitmap and forceDeleteBitmap only reach the Honeycomb path; the compat path builds a
     * text-only view and never reads or changes cachedBitmap.
     */
    private Notification buildNotification(String trackName, String tickerText,
                                           String artistName, Bitmap bm, boolean pauseShown, boolean forceDeleteBitmap,
                                           String postId) {
        Notification notification;

        if (Utils.hasHoneycomb()) {
            notification = buildHoneycombNotification(trackName, tickerText,
                    artistName, pauseShown, forceDeleteBitmap, bm, postId);

        } else {
            notification = buildCompatNotification(trackName, tickerText,
                    artistName, pauseShown, postId);
        }

        return notification;
    }

    /**
     * Older platforms get a custom view with title and artist but no buttons; it is auto-cancelled
     * on tap, and a swipe sends the clear action to the service.
     */
    private Notification buildCompatNotification(String trackName, String tickerText,
                                                 String artistName, boolean pauseShown, String postId) {
        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle(trackName)
                .setContentText(artistName)
                .setSmallIcon(R.drawable.papa_push_icon)
                .setAutoCancel(true)
                .setTicker(tickerText)
                .build();

        notification.tickerText = tickerText;
        notification.contentView = createSimpleRemoteViews(trackName, tickerText, artistName, pauseShown, postId);
        notification.contentIntent = createContentIntent(postId);
        // closeIntent
        Intent closeIntent = new Intent("me.papa.AudioPlayService.ACTION_CLEAR", null, context, AudioPlayService.class);

        // Every PendingIntent here takes a fresh request code from generateViewId, so a new one is
        // created on each build rather than reusing one registered earlier.
        notification.deleteIntent = PendingIntent.getService(context, ViewUtils.generateViewId(), closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        return notification;
    }

    /**
     * Honeycomb and later get the button layout as the normal view, and from Jelly Bean on also an
     * expanded layout with image and replay button.
     */
    private Notification buildHoneycombNotification(String trackName, String tickerText,
                                                    String artistName, boolean pauseShown, boolean forceDeleteBitmap, Bitmap bm, String postId) {
        String notificationTitle = trackName;
        String notificationText = artistName;

        Notification notification;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setSmallIcon(R.drawable.papa_push_icon)
                .setAutoCancel(true)
                .setTicker(tickerText);

        // This overrides the setAutoCancel(true) above, so tapping the notification opens the post
        // but leaves the playback notification in place.
        builder.setAutoCancel(false);
        notification = builder.build();

        notification.contentView = createRemoteViews(
                trackName, tickerText, artistName, pauseShown, forceDeleteBitmap, bm, postId);

        // bigContentView only exists from API 16, so earlier releases show the compact view alone.
        if (Utils.hasJellyBean()) {
            notification.bigContentView = createBigRemoteViews(
                    trackName, tickerText, artistName, pauseShown, forceDeleteBitmap, bm, postId);
        }

        notification.tickerText = tickerText;
        notification.contentIntent = createContentIntent(postId);
        return notification;
    }

    /**
     * Opens the post detail screen for postId. NEW_TASK is needed because the start comes from
     * outside an activity, and CLEAR_TOP brings an existing instance to the front instead of
     * stacking another.
     */
    private PendingIntent createContentIntent(String postId) {
        // ContentIntent
        Intent i = new Intent(context, PostFragmentActivity.class); // 透過試聽音檔notification後，回到post detail頁面

        // The fragment arguments travel in a nested bundle under one extra, while the post id and
        // back-home flag are top-level extras, so the receiving screen must read them at those two
        // levels.
        Bundle bundle = new Bundle();
        bundle.putBoolean("me.papa.fragment.ARGUMENT_EXTRA_UPDATE_AFTER_FETCH", true);
        bundle.putInt("me.papa.fragment.ARGUMENT_EXTRA_FROM", FromType.FROM_PLAYLIST.getValue());
        i.putExtra("me.papa.activity.ARGUMENT_EXTRA_BUNDLE", bundle);
        i.putExtra("extra_key_post_id", postId);
        i.putExtra("extra_key_push_back_home", true);
        i.setAction("action_playing_notification");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return PendingIntent.getActivity(context, ViewUtils.generateViewId(), i,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only title and artist are filled; a null value leaves the text that the layout already has.
     */
    private RemoteViews createSimpleRemoteViews(String title, String tickerText, String artistName, boolean pauseShown, String postId) {
        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.layout_remote_view_play_notification_simple);

        if (title != null) {
            view.setTextViewText(R.id.title, title);
        }

        if (artistName != null) {
            view.setTextViewText(R.id.content, artistName);
        }

        return view;
    }

    /**
     * Expanded layout: replay, play/pause and close each send their own action to
     * AudioPlayService, and it also shows the album image.
     */
    private RemoteViews createBigRemoteViews(String title, String tickerText, String artistName, boolean pauseShown,
                                             boolean forceDeleteBitmap, Bitmap bm, String postId) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.layout_remote_view_play_notification_big);

        Intent replayIntent = new Intent("me.papa.AudioPlayService.ACTION_REPLAY", null, context, AudioPlayService.class);
        view.setOnClickPendingIntent(R.id.play_notification_replay,
                PendingIntent.getService(context, ViewUtils.generateViewId(), replayIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // pause/play
        Intent playPauseIntent = new Intent("me.papa.AudioPlayService.ACTION_PLAY_PAUSE", null, context, AudioPlayService.class);
        view.setOnClickPendingIntent(R.id.play_notification_play_pause,
                PendingIntent.getService(context, ViewUtils.generateViewId(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // closeIntent
        Intent closeIntent = new Intent("me.papa.AudioPlayService.ACTION_CLEAR", null, context, AudioPlayService.class);
        view.setOnClickPendingIntent(R.id.close,
                PendingIntent.getService(context, ViewUtils.generateViewId(), closeIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        if (title != null) {
            view.setTextViewText(R.id.title, title);
        }

        if (artistName != null) {
            view.setTextViewText(R.id.content, artistName);
        }

        // The play/pause view id carries both the click intent and the icon; pauseShown true shows
        // the pause icon, false the play icon, while the sent action is the same either way.
        view.setImageViewResource(R.id.play_notification_play_pause, pauseShown
                ? R.drawable.notification_icon_pause : R.drawable.notification_icon_play);

        // The image is chosen in three cases. A new bitmap replaces the cache and is shown. No
        // bitmap without forceDeleteBitmap shows the cached one. Otherwise the image is cleared.
        // Example: update(bm=A) shows A; update(null, force=false) still shows A; update(null,
        // force=true) empties both the cache and the view.
        if (forceDeleteBitmap) {
            cachedBitmap = null;
        }

        if (bm != null) {
            cachedBitmap = bm;
            view.setImageViewBitmap(R.id.image, cachedBitmap);

        } else if (!forceDeleteBitmap && cachedBitmap != null) {
            view.setImageViewBitmap(R.id.image, cachedBitmap);

        } else {
            view.setImageViewBitmap(R.id.image, null);
        }

        return view;
    }

    /**
     * Compact layout for the normal notification height: play/pause and close buttons plus title
     * and artist, with no image.
     */
    private RemoteViews createRemoteViews(String title, String tickerText, String artistName, boolean pauseShown,
                                          boolean forceDeleteBitmap, Bitmap bm, String postId) {
        RemoteViews view;
        view = new RemoteViews(context.getPackageName(), R.layout.layout_remote_view_play_notification);

        // pause/play
        Intent playPauseIntent = new Intent("me.papa.AudioPlayService.ACTION_PLAY_PAUSE", null, context, AudioPlayService.class);
        view.setOnClickPendingIntent(R.id.play_notification_play_pause,
                PendingIntent.getService(context, ViewUtils.generateViewId(), playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        // closeIntent
        Intent closeIntent = new Intent("me.papa.AudioPlayService.ACTION_CLEAR", null, context, AudioPlayService.class);
        view.setOnClickPendingIntent(R.id.close,
                PendingIntent.getService(context, ViewUtils.generateViewId(), closeIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        if (title != null) {
            view.setTextViewText(R.id.title, title);
        }

        if (artistName != null) {
            view.setTextViewText(R.id.content, artistName);
        }

        view.setImageViewResource(R.id.play_notification_play_pause, pauseShown
                ? R.drawable.notification_icon_pause : R.drawable.notification_icon_play);

        return view;
    }

    /**
     * 取消播放音樂的通知列
     */
    public void dismissPlayNotification() {
        // The manager is only stored by updatePlayNotification, so before the first update this
        // call does nothing and the shown flag stays as it was.
        if (notificationManager != null) {
            notificationManager.cancel(PLAY_NOTIFICATON_ID_NORMAL);
            setPlayNotificationShown(false);
        }
    }

    public Notification getNotification() {
        return notification;
    }

    public boolean isPlayNotificationShown() {
        return playNotificationShown;
    }

    public void setPlayNotificationShown(boolean playNotificationShown) {
        this.playNotificationShown = playNotificationShown;
    }

    /**
     * 顯示正在播放的通知列
     *
     * @param forceDeleteBitmap 是否強制清除bitmap
     */
    public Notification updatePlayNotification(String trackName, String tickerText, String artistName, Bitmap bm, boolean pauseShown,
                                               boolean forceDeleteBitmap, String postId) {
        // Each call rebuilds every view and intent from the arguments, so a caller must pass the
        // full current state (track, artist, pause icon), not just what changed.
        Object service = context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (service != null) {
            // 顯示通知列
            notificationManager = (NotificationManager) service;
            setPlayNotificationShown(true);

            // An empty ticker becomes null, so the notification gets no ticker at all rather than
            // an empty one.
            if (TextUtils.isEmpty(tickerText)) {
                tickerText = null;
            }

            notification = buildNotification(trackName, tickerText, artistName, bm,
                    pauseShown, forceDeleteBitmap, postId);
            notificationManager.notify(PLAY_NOTIFICATON_ID_NORMAL, notification);
            return notification;
        }

        // If there is no notification service, nothing is posted, the shown flag is unchanged and
        // the caller gets null.
        return null;
    }
}
