package me.papa.widget;

import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import me.papa.audio.controller.MixedWavPlayerController;
import me.papa.audio.controller.WavPlayController;
import me.papa.filter.PaPaAudioFilter;
import me.papa.fragment.BaseFragment;
import me.papa.publisher.widget.PublishPreviewDialog;

/**
 * Preview of a recording before it is published (no filter info, magic audio or uploaded audio
 * yet). Playback follows the page: pause stops it while the page is away, resume goes on where it
 * stopped.
 */
public class PublisherPreviewDialog extends PublishPreviewDialog {

	private final String musicUrl;
	private final String wavPath;
	private final String filterName;

	public PublisherPreviewDialog(FragmentActivity activity, BaseFragment fragment, View anchorView, Bitmap bitmap,
			Handler handler, String musicUrl, String musicPath, String wavPath, long durationMs, String filterName,
			float backgroundVolume) {
		super(activity, fragment, anchorView, bitmap, handler, musicUrl, musicPath, null, wavPath, durationMs,
				filterName, backgroundVolume, false, null, null);
		this.musicUrl = musicUrl;
		this.wavPath = wavPath;
		this.filterName = filterName;
	}

	private boolean withBackgroundMusic() {
		return filterName != null && PaPaAudioFilter.isAddBackGroundMusic(filterName);
	}

	public void pause() {
		if (withBackgroundMusic()) {
			MixedWavPlayerController.getInstance().pause();
		} else {
			WavPlayController.getInstance().pause();
		}
	}

	public void resume() {
		if (!isShowing()) {
			return;
		}
		if (withBackgroundMusic()) {
			if (MixedWavPlayerController.getInstance().isPaused()) {
				MixedWavPlayerController.getInstance().start(musicUrl);
			}
		} else if (WavPlayController.getInstance().isPaused()) {
			WavPlayController.getInstance().start(wavPath);
		}
	}
}
