package me.papa.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.papa.R;

/**
 * Small spectrum icon that bounces while audio plays. start and stop follow the player; pause and
 * resume follow the page, and resume restarts the bouncing only if it was running.
 */
public class SpectrumView extends ImageView {

	private boolean running;

	public SpectrumView(Context context) {
		super(context);
		setImageResource(R.drawable.spectrum_small_1);
	}

	public SpectrumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageResource(R.drawable.spectrum_small_1);
	}

	public void start() {
		running = true;
		animateSpectrum();
	}

	public void stop() {
		running = false;
		showStill();
	}

	public void pause() {
		showStill();
	}

	public void resume() {
		if (running) {
			animateSpectrum();
		}
	}

	private void animateSpectrum() {
		AnimationDrawable animation = (AnimationDrawable) getResources().getDrawable(R.anim.spectrum_anim_small);
		setImageDrawable(animation);
		animation.start();
	}

	private void showStill() {
		if (getDrawable() instanceof AnimationDrawable) {
			((AnimationDrawable) getDrawable()).stop();
		}
		setImageResource(R.drawable.spectrum_small_1);
	}
}
