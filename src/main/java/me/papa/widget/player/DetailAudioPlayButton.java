/*
 * Audio button for the detail view, with its own layout and play and pause icons.
 */
package me.papa.widget.player;

import android.content.Context;
import android.util.AttributeSet;

import me.papa.R;

public class DetailAudioPlayButton extends AudioPlayButton {

    public DetailAudioPlayButton(Context context) {
        super(context);
    }

    public DetailAudioPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetailAudioPlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.layout_detail_audio_play;
    }

    @Override
    protected int getPauseResource() {
        return R.drawable.detail_audio_pause_icon;
    }

    @Override
    protected int getPlayingResource() {
        return R.drawable.detail_audio_play_icon;
    }

    @Override
    protected int getPreparingResource() {
        // Resource 0 gives setImageResource no drawable, so the preparing state shows only the
        // spinner in this variant.
        return 0;
    }

}
