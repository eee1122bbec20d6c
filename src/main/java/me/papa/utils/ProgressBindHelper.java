package me.papa.utils;

import android.widget.ProgressBar;

import java.lang.ref.WeakReference;

import me.papa.controller.MediaController;
import me.papa.listener.BindSeekBarListener;
import me.papa.model.AudioInfo;

/**
 * Carries playback progress to the progress bar of the list row that plays. Rows bind their bar
 * tagged with the id of their audio; progress reaches the bar only while that audio is the one
 * reported. As a fragment's seek bar listener, it takes the bar that a row binds.
 */
public class ProgressBindHelper implements BindSeekBarListener {
    private WeakReference<ProgressBar> boundBar;

    public void bindAdapterSeekBar(ProgressBar progressBar) {
        boundBar = progressBar == null ? null : new WeakReference<ProgressBar>(progressBar);
    }

    @Override
    public void bind(ProgressBar progressBar) {
        bindAdapterSeekBar(progressBar);
    }

    public void onProgress(AudioInfo audioInfo, int progress) {
        ProgressBar bar = boundBar == null ? null : boundBar.get();
        if (bar == null || audioInfo == null) {
            return;
        }
        if (StringUtils.equals(String.valueOf(bar.getTag()), audioInfo.getId())) {
            // the bar's scale is the playing audio's length, as a paused row's is (TimelinePostRowAdapter)
            bar.setMax(MediaController.getInstance().getActiveAudioDuration());
            bar.setProgress(progress);
        }
    }
}
