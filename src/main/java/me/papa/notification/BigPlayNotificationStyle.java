package me.papa.notification;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import me.papa.service.AudioPlayService;

/**
 * Notification.Style and bigContentView need API 16, hence the target annotation.
 */
@TargetApi(16)
public class BigPlayNotificationStyle extends Notification.Style {
	private RemoteViews collapsedView;
	private Context context;
	private RemoteViews expandedView;
	private boolean playing;
	private CharSequence subtitle;
	private CharSequence title;

	public BigPlayNotificationStyle(Context paramContext,
			Notification.Builder paramBuilder) {
		setBuilder(paramBuilder);
		this.context = paramContext;
	}

	/**
	 * Abstract in the platform's own build of Notification.Style: a style of another kind always
	 * differs.
	 */
	public boolean areNotificationsVisiblyDifferent(Notification.Style other) {
		return other == null || other.getClass() != getClass();
	}

	/**
	 * A null title or subtitle keeps the previous value. The playing flag is always overwritten.
	 */
	public final void setPlayInfo(String paramString1, String paramString2,
			boolean paramBoolean) {
		if (paramString1 != null)
			this.title = paramString1;
		if (paramString2 != null)
			this.subtitle = paramString2;
		this.playing = paramBoolean;
	}

	@Override
	public Notification build() {
		// Fails fast with IllegalArgumentException when no builder is attached.
		checkBuilder();
		Notification localNotification = new Notification();
		localNotification.icon = 2130837942;
		localNotification.contentView = new RemoteViews(this.context
				.getPackageName(), 2130903194);
		this.collapsedView = localNotification.contentView;
		Intent localIntent1 = new Intent(
				"me.papa.AudioPlayService.ACTION_PLAY_PAUSE", null,
				this.context, AudioPlayService.class);
		// All PendingIntents share request code 0. Their differing actions keep them distinct, and
		// 134217728 is FLAG_UPDATE_CURRENT.
		localNotification.contentView.setOnClickPendingIntent(2131231545,
				PendingIntent.getService(this.context, 0, localIntent1,
						134217728));
		// The expanded view adds replay and clear buttons to the collapsed play/pause button.
		RemoteViews localRemoteViews = new RemoteViews(this.context
				.getPackageName(), 2130903195);
		Intent localIntent2 = new Intent(
				"me.papa.AudioPlayService.ACTION_REPLAY", null, this.context,
				AudioPlayService.class);
		localRemoteViews.setOnClickPendingIntent(2131231544, PendingIntent
				.getService(this.context, 0, localIntent2, 134217728));
		Intent localIntent3 = new Intent(
				"me.papa.AudioPlayService.ACTION_PLAY_PAUSE", null,
				this.context, AudioPlayService.class);
		localRemoteViews.setOnClickPendingIntent(2131231545, PendingIntent
				.getService(this.context, 0, localIntent3, 134217728));
		Intent localIntent4 = new Intent(
				"me.papa.AudioPlayService.ACTION_CLEAR", null, this.context,
				AudioPlayService.class);
		localRemoteViews.setOnClickPendingIntent(2131231638, PendingIntent
				.getService(this.context, 0, localIntent4, 134217728));
		localNotification.bigContentView = localRemoteViews;
		this.expandedView = localNotification.bigContentView;
		// Both views get the same text and play-state icon, so the collapsed and expanded forms
		// always agree.
		this.collapsedView.setTextViewText(2131231301, this.title);
		this.collapsedView.setTextViewText(2131230827, this.subtitle);
		this.collapsedView.setImageViewResource(2131231545, this.playing ? 2130837924 : 2130837925);
		this.expandedView.setTextViewText(2131231301, this.title);
		this.expandedView.setTextViewText(2131230827, this.subtitle);
		this.expandedView.setImageViewResource(2131231545, this.playing ? 2130837924 : 2130837925);
		return localNotification;
	}

	@Override
	protected void checkBuilder() {
		if (this.mBuilder == null)
			throw new IllegalArgumentException(
					"Style requires a valid Builder object");
	}
}
