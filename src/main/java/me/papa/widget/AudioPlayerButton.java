/*
 * A play button that shows an audio item's duration and switches between play icon, stop icon and
 * loading state according to its play state. bind converts the length to seconds and picks the
 * view state. Subclasses may swap the layout, idle icon or loading animation through the three
 * protected hooks. getLayoutResId is called from the constructors, before a subclass's own fields
 * are initialised.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.R;
import me.papa.model.AudioInfo;
import me.papa.utils.Utils;

public class AudioPlayerButton extends LinearLayout {
    private Context context;
    private ImageView playIcon;
    private TextView durationText;
    private View loadingView;

    public AudioPlayerButton(Context context) {
        super(context);
        this.init(context);
    }

    public AudioPlayerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public AudioPlayerButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    private void init(Context context) {
        this.context = context;
        View playerView = LayoutInflater.from(context).inflate(getLayoutResId(), this);
        this.playIcon = (ImageView) playerView.findViewById(R.id.playIcon);
        this.durationText = (TextView) playerView.findViewById(R.id.muiscDuration);
        this.loadingView = playerView.findViewById(R.id.playerLoading);
    }

    /**
     * Layout holding playIcon, playerLoading and muiscDuration.
     */
    protected int getLayoutResId() {
        return R.layout.audio_player_button;
    }

    /**
     * Icon shown while not playing.
     */
    protected int getIconResId() {
        return R.drawable.audio_play_icon_play;
    }

    /**
     * Animation shown in the icon's place while loading; null shows the loading view instead.
     */
    protected Drawable getAnimationDrawable() {
        return null;
    }

    /**
     * With an animation from getAnimationDrawable, it plays in the icon's slot and the loading
     * view is hidden. Otherwise the icon goes INVISIBLE, keeping its space, and the loading view
     * appears.
     */
    public final void showLoading() {
        Drawable animation = getAnimationDrawable();
        if (animation != null) {
            playIcon.setImageDrawable(animation);
            playIcon.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            if (animation instanceof AnimationDrawable) {
                ((AnimationDrawable) animation).start();
            }
            return;
        }
        playIcon.setVisibility(View.INVISIBLE);
        if (loadingView.getVisibility()!=View.VISIBLE) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    public final void showPlaying() {
        // The stop icon is fixed here and not taken from a hook.
        playIcon.setImageResource(R.drawable.audio_play_icon_stop);
        playIcon.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Same as bind.
     */
    public final void bindAudio(AudioInfo audio) {
        bind(audio);
    }

    public final void bind(AudioInfo audio) {
        if (audio != null) {
            // Lengths flagged as milliseconds are rounded to whole seconds, e.g. 65400 ms becomes
            // 65; other lengths are taken as seconds already.
            long length = audio.isLengthInMillis()? Math.round(audio.getLength() / 1000f) : audio.getLength();
            durationText.setText(Utils.getAudioTimeStr(length, true));

            // A null audio leaves the view untouched. A state outside the four handled ones
            // updates only the duration text.
            int state = audio.getPlayState();
            if (state == AudioInfo.PREPARE) {
                showLoading();
            } else if (state == AudioInfo.PLAYING) {
                showPlaying();
            } else if (state == AudioInfo.PAUSED) {
                // Paused and stopped look alike: the idle icon, with the loading view hidden.
                playIcon.setImageResource(getIconResId());
                playIcon.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            } else if (state == AudioInfo.STOPPED) {
                playIcon.setImageResource(getIconResId());
                playIcon.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.GONE);
            }
        }
    }
}
