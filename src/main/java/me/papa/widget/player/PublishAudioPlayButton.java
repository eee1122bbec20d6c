/*
 * Audio button on the small layout with publish icons. Its preparing state hides the image and
 * shows only the spinner.
 */
package me.papa.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import me.papa.R;

public class PublishAudioPlayButton extends AudioPlayButton {

    public PublishAudioPlayButton(Context context) {
        super(context);
    }

    public PublishAudioPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PublishAudioPlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.layout_small_audio_play;
    }

    @Override
    protected int getPauseResource() {
        return R.drawable.publish_music_pause_icon;
    }

    @Override
    protected int getPlayingResource() {
        return R.drawable.publish_music_play_icon;
    }

    @Override
    public void setButtonPreparing() {
        // The image is hidden instead of set, so getPreparingResource is never read here and the
        // spinner appears alone.
        playButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

}
