/*
 * Shows one audio clip as a compact button. It inflates widget_audio_button into itself and keeps
 * the icon, duration text and progress views, and bindAudioInfo redraws them from an AudioInfo.
 * The duration is always shown in whole seconds. The play state chooses between a loading spinner,
 * an animated playing icon and a static play icon.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.R;
import me.papa.model.AudioInfo;
import me.papa.utils.Utils;

public class CommentFeedAudioPlayerButton extends LinearLayout {
	private Context context;
	private ImageView iconView;
	private TextView durationView;
	private View loadingView;

	public CommentFeedAudioPlayerButton(Context context) {
		super(context);
		initView(context);
	}

	public CommentFeedAudioPlayerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CommentFeedAudioPlayerButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		View layoutView = inflater.inflate(R.layout.widget_audio_button, this);
		this.iconView = (ImageView) layoutView
				.findViewById(R.id.audio_button_icon_view);
		this.durationView = (TextView) layoutView
				.findViewById(R.id.audio_button_duration_view);
		this.loadingView = layoutView
				.findViewById(R.id.audio_button_progress_view);
	}

	/**
	 * A null audioInfo leaves every view as it was. A play state other than the four handled here
	 * updates only the duration.
	 */
	public final void bindAudioInfo(AudioInfo audioInfo) {
		if (audioInfo != null) {
			// Lengths in milliseconds are cut to whole seconds by integer division, so 65400 ms
			// becomes 65. Other lengths are taken as seconds already.
			long length = audioInfo.isLengthInMillis() ? audioInfo.getLength() / 1000 : audioInfo.getLength();
			this.durationView.setText(Utils.formatDuration(length));
			int playState = audioInfo.getPlayState();
			if (playState == AudioInfo.PREPARE) {
				this.iconView.setVisibility(View.GONE);
				this.loadingView.setVisibility(View.VISIBLE);
			} else if (playState == AudioInfo.PLAYING) {
				// A fresh animation drawable is set first, because start is then called on
				// whatever drawable the icon holds, and that must be this AnimationDrawable.
				this.iconView
						.setImageDrawable((AnimationDrawable) this
								.getResources().getDrawable(
										R.drawable.anim_audio_network));
				this.iconView.setVisibility(View.VISIBLE);
				this.loadingView.setVisibility(View.GONE);
				((AnimationDrawable) this.iconView.getDrawable()).start();
				this.invalidate();
			} else if (playState == AudioInfo.PAUSED) {
				// Paused and stopped look the same: the static play icon with the spinner hidden.
				this.iconView.setImageResource(R.drawable.mini_play);
				this.iconView.setVisibility(View.VISIBLE);
				this.loadingView.setVisibility(View.GONE);
			} else if (playState == AudioInfo.STOPPED) {
				this.iconView.setImageResource(R.drawable.mini_play);
				this.iconView.setVisibility(View.VISIBLE);
				this.loadingView.setVisibility(View.GONE);
			}
		}
	}
}
