/*
 * Builds a playback notification by hand from two RemoteViews layouts, a collapsed one and an
 * expanded one. setPlayInfo stores the title, subtitle and playing flag, and build() writes them
 * into both views, so setPlayInfo must run before build() for its values to show. Each button
 * sends a service Intent with an action string to AudioPlayService: play/pause appears in both
 * views, while replay and clear appear only in the expanded view.
 */
package me.papa.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import me.papa.R;
import me.papa.service.AudioPlayService;

/**
 * API 16 is the level where Notification.Style and bigContentView are available. The annotation
 * keeps lint from flagging their use below that level.
 */
@TargetApi(16)
public class BigPlayNotificationStyle extends Notification.Style {
	private RemoteViews collapsedView;
	private Context context;
	private RemoteViews expandedView;
	private boolean playing;
	private CharSequence subtitle;
	private CharSequence title;

	/**
	 * setBuilder ties the style to the builder. The context supplies the package name for both
	 * layouts and the source of every PendingIntent.
	 */
	public BigPlayNotificationStyle(Context context,
			Notification.Builder builder) {
		setBuilder(builder);
		this.context = context;
	}

	/**
	 * Abstract in the platform's own build of Notification.Style: a style of another kind always
	 * differs.
	 */
	public boolean areNotificationsVisiblyDifferent(Notification.Style other) {
		// Two instances of this class therefore never count as visibly different, whatever their
		// titles.
		return other == null || other.getClass() != getClass();
	}

	/**
	 * A null title or subtitle keeps the previous value, while playing is always replaced. For
	 * example, setPlayInfo(null, "b", true) keeps the old title.
	 */
	public final void setPlayInfo(String title, String subtitle,
			boolean playing) {
		if (title != null)
			this.title = title;
		if (subtitle != null)
			this.subtitle = subtitle;
		this.playing = playing;
	}

	@Override
	public Notification build() {
		// Only the builder's presence is checked; none of its settings reach the notification
		// built here.
		checkBuilder();
		Notification notification = new Notification();
		notification.icon = R.drawable.papa_push_icon;
		notification.contentView = new RemoteViews(this.context
				.getPackageName(), R.layout.layout_remote_view_play_notification);
		this.collapsedView = notification.contentView;
		Intent playPauseIntent = new Intent(
				"me.papa.AudioPlayService.ACTION_PLAY_PAUSE", null,
				this.context, AudioPlayService.class);
		// All PendingIntents share request code 0. Their differing actions keep them distinct.
		notification.contentView.setOnClickPendingIntent(R.id.play_notification_play_pause,
				PendingIntent.getService(this.context, 0, playPauseIntent,
						PendingIntent.FLAG_UPDATE_CURRENT));
		RemoteViews bigView = new RemoteViews(this.context
				.getPackageName(), R.layout.layout_remote_view_play_notification_big);
		Intent replayIntent = new Intent(
				"me.papa.AudioPlayService.ACTION_REPLAY", null, this.context,
				AudioPlayService.class);
		bigView.setOnClickPendingIntent(R.id.play_notification_replay, PendingIntent
				.getService(this.context, 0, replayIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent expandedPlayPauseIntent = new Intent(
				"me.papa.AudioPlayService.ACTION_PLAY_PAUSE", null,
				this.context, AudioPlayService.class);
		bigView.setOnClickPendingIntent(R.id.play_notification_play_pause, PendingIntent
				.getService(this.context, 0, expandedPlayPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		Intent clearIntent = new Intent(
				"me.papa.AudioPlayService.ACTION_CLEAR", null, this.context,
				AudioPlayService.class);
		bigView.setOnClickPendingIntent(R.id.close, PendingIntent
				.getService(this.context, 0, clearIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		notification.bigContentView = bigView;
		this.expandedView = notification.bigContentView;
		this.collapsedView.setTextViewText(R.id.title, this.title);
		this.collapsedView.setTextViewText(R.id.content, this.subtitle);
		// Playing shows the pause icon; otherwise the play icon is shown. The expanded view below
		// does the same.
		this.collapsedView.setImageViewResource(R.id.play_notification_play_pause, this.playing ? R.drawable.notification_icon_pause : R.drawable.notification_icon_play);
		this.expandedView.setTextViewText(R.id.title, this.title);
		this.expandedView.setTextViewText(R.id.content, this.subtitle);
		this.expandedView.setImageViewResource(R.id.play_notification_play_pause, this.playing ? R.drawable.notification_icon_pause : R.drawable.notification_icon_play);
		return notification;
	}

	@Override
	protected void checkBuilder() {
		if (this.mBuilder == null)
			throw new IllegalArgumentException(
					"Style requires a valid Builder object");
	}
}
