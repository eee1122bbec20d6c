/*
 * Audio button on the small layout with small icons for all three states, including preparing, so
 * the spinner sits over a small prepare icon.
 */
package me.papa.widget.player;

import android.content.Context;
import android.util.AttributeSet;

import me.papa.R;

public class SmallAudioPlayButton extends AudioPlayButton {

    public SmallAudioPlayButton(Context context) {
        super(context);
    }

    public SmallAudioPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmallAudioPlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.layout_small_audio_play;
    }

    @Override
    protected int getPauseResource() {
        return R.drawable.small_audio_pause_icon;
    }

    @Override
    protected int getPlayingResource() {
        return R.drawable.small_audio_play_icon;
    }

    @Override
    protected int getPreparingResource() {
        return R.drawable.small_audio_prepare_icon;
    }

}
