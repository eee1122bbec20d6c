/*
 * Holds a progress value and applies it to a SeekBar when run. setProgress only stores the value,
 * so the bar changes only when the runnable is executed.
 */
package me.papa.runnable;

import android.widget.SeekBar;

public class ProgressRunnable implements Runnable {
    private SeekBar seekBar;
    private int progress;

    public ProgressRunnable() {

    }

    public ProgressRunnable(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void run() {
        // Without a SeekBar, running does nothing.
        if (seekBar != null) {
            seekBar.setProgress(progress);
        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setSeekBar(SeekBar seekBar) {
        this.seekBar = seekBar;
    }

}
