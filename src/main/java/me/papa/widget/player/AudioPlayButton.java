/*
 * Audio play control made of a FrameLayout that inflates an image and a progress bar, and switches
 * the icon and spinner visibility to match an AudioInfo state. Subclasses change the look by
 * overriding the layout and drawable hooks. initViews reads the layout hook from inside the
 * constructor, so an override must not depend on fields set in its own constructor. update and
 * process map the same states to different views, and both ignore a null info.
 */
package me.papa.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import me.papa.R;
import me.papa.model.AudioInfo;

public class AudioPlayButton extends FrameLayout {

    protected ImageView playButton;

    protected ProgressBar progressBar;

    public AudioPlayButton(Context context) {
        super(context);
        initViews(context);
    }

    public AudioPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public AudioPlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    /**
     * Runs in every constructor before any subclass constructor body, so overridden hooks see
     * subclass fields still at their defaults.
     */
    protected void initViews(Context context) {
        final LayoutInflater inflater = LayoutInflater.from(context);

        // Inflating with this as parent attaches the layout and returns this view, so the lookups
        // below search the new children.
        View root = inflater.inflate(getLayoutResource(), this);

        // The inflated layout must contain play_button and play_progress, or these fields stay
        // null and every setButton method throws.
        playButton = (ImageView)root.findViewById(R.id.play_button);
        progressBar = (ProgressBar)root.findViewById(R.id.play_progress);
    }

    protected int getLayoutResource() {
        return R.layout.layout_audio_play;
    }

    protected int getPauseResource() {
        return R.drawable.large_audio_pause_icon;
    }

    protected int getPlayingResource() {
        return R.drawable.large_audio_play_icon;
    }

    protected int getPreparingResource() {
        return R.drawable.large_audio_prepare_icon;
    }

    /**
     * PREPARE and PLAYING show the setButtonPaused look, and PAUSED and STOPPED show the preparing
     * look; any other state leaves the views unchanged.
     */
    public void process(AudioInfo info) {
        if (info == null)
            return;

        switch (info.getState()) {
        case AudioInfo.PREPARE:
        case AudioInfo.PLAYING:
            setButtonPaused();
            break;

        case AudioInfo.PAUSED:
        case AudioInfo.STOPPED:
            setButtonPreparing();
            break;
        }
    }

    /**
     * Shows the getPlayingResource icon and hides the spinner.
     */
    public void setButtonPaused() {
        playButton.setImageResource(getPlayingResource());
        playButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows the getPauseResource icon and hides the spinner.
     */
    public void setButtonPlaying() {
        playButton.setImageResource(getPauseResource());
        playButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Image and spinner are both visible, so the spinner overlays the preparing icon.
     */
    public void setButtonPreparing() {
        playButton.setImageResource(getPreparingResource());
        playButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Only the image view follows the enabled flag; the progress bar keeps its own state.
        playButton.setEnabled(enabled);
    }

    /**
     * Maps states directly: PREPARE to preparing, PLAYING to the pause icon, and PAUSED or STOPPED
     * to the play icon.
     */
    public void update(AudioInfo info) {
        if (info == null)
            return;

        switch (info.getState()) {
        case AudioInfo.PREPARE:
            setButtonPreparing();
            break;

        case AudioInfo.PLAYING:
            setButtonPlaying();
            break;

        case AudioInfo.PAUSED:
        case AudioInfo.STOPPED:
            setButtonPaused();
            break;
        }
    }

    /**
     * Does nothing; it is a hook a subclass can override.
     */
    public void updateUI(AudioInfo info) {

    }

}
