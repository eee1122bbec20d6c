/*
 * Audio button that keeps the base layout but swaps in player-specific icons for the pause, play
 * and preparing states.
 */
package me.papa.widget.player;

import android.content.Context;
import android.util.AttributeSet;

import me.papa.R;

public class PlayerAudioPlayButton extends AudioPlayButton {

    public PlayerAudioPlayButton(Context context) {
        super(context);
    }

    public PlayerAudioPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerAudioPlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getPauseResource() {
        return R.drawable.player_audio_pause_icon;
    }

    @Override
    protected int getPlayingResource() {
        return R.drawable.player_audio_play_icon;
    }

    @Override
    protected int getPreparingResource() {
        return R.drawable.player_audio_prepare_icon;
    }

}
