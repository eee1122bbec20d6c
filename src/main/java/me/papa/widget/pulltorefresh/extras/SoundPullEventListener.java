package me.papa.widget.pulltorefresh.extras;

import android.media.MediaPlayer;
import android.view.View;

import java.util.HashMap;

import me.papa.AppContext;
import me.papa.widget.pulltorefresh.PullToRefreshBase;

/**
 * Plays a short raw sound when the pull-to-refresh view enters a state that has one registered,
 * e.g. R.raw.pull on PULL_TO_REFRESH and R.raw.release on RESET.
 */
public class SoundPullEventListener<V extends View> implements PullToRefreshBase.OnPullEventListener<V> {

	private final HashMap<PullToRefreshBase.State, Integer> soundMap = new HashMap<PullToRefreshBase.State, Integer>();

	private MediaPlayer currentMediaPlayer;

	public SoundPullEventListener() {
	}

	@Override
	public final void onPullEvent(PullToRefreshBase<V> refreshView, PullToRefreshBase.State state) {
		Integer soundResId = soundMap.get(state);
		if (soundResId != null) {
			playSound(soundResId);
		}
	}

	public void addSoundEvent(PullToRefreshBase.State event, int resId) {
		soundMap.put(event, resId);
	}

	/**
	 * Stops the sound still playing, if any, and plays the raw resource.
	 */
	public void playSound(int resId) {
		if (currentMediaPlayer != null) {
			currentMediaPlayer.stop();
			currentMediaPlayer.release();
			currentMediaPlayer = null;
		}
		MediaPlayer mediaPlayer = MediaPlayer.create(AppContext.getContext(), resId);
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
					if (currentMediaPlayer == mp) {
						currentMediaPlayer = null;
					}
				}
			});
			currentMediaPlayer = mediaPlayer;
			mediaPlayer.start();
		}
	}
}
