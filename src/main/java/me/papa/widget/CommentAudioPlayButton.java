package me.papa.widget;

import android.content.Context;
import android.util.AttributeSet;

import me.papa.widget.player.SmallAudioPlayButton;

/**
 * Play button of an audio comment row; update(AudioInfo) shows preparing, playing or paused.
 */
public class CommentAudioPlayButton extends SmallAudioPlayButton {

    public CommentAudioPlayButton(Context context) {
        super(context);
    }

    public CommentAudioPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentAudioPlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
