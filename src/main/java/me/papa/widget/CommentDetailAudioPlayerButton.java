/*
 * Supplies the layout, play icon and loading animation that the AudioPlayerButton base class asks
 * for through three overridden hooks. Each hook is final, so further subclasses cannot swap them,
 * and every constructor passes straight to the base.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import me.papa.R;

public class CommentDetailAudioPlayerButton extends AudioPlayerButton {

	public CommentDetailAudioPlayerButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public CommentDetailAudioPlayerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommentDetailAudioPlayerButton(Context context) {
		super(context);
	}

	@Override
	protected final int getLayoutResId() {
		return R.layout.comment_detail_audio_player_button_content;
	}

	@Override
	protected final int getIconResId() {
		return R.drawable.read_play_icon;
	}
	
	@Override
	protected final Drawable getAnimationDrawable() {
		// The cast requires the detail_loading_animator resource to be an animation list; any
		// other drawable type throws ClassCastException here.
		return (AnimationDrawable) getResources().getDrawable(R.drawable.detail_loading_animator);
	}
}
