/*
 * Header for pull-to-refresh lists that inflates loading_head and switches between a pull arrow
 * and a progress spinner. flipUp and flipDown turn the arrow half a turn around its centre in 150
 * ms, and fill-after holds it at the end angle until the animation is cleared. disable hides both
 * views and turns the arrow and progress methods into no-ops until enable is called. hide and show
 * act on the whole header instead. The three labels come from the constructor and the setters.
 */
package me.papa.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import me.papa.R;

public class LoadingLayout extends FrameLayout {
	private final ImageView arrowView;
	private final ProgressBar progressBar;
	
	private final Animation flipUpAnimation;
	private final Animation flipDownAnimation;
	
	private String pullLabel;
	private String refreshingLabel;
	private String releaseLabel;
	
	private boolean disabled;

	public LoadingLayout(Context context, String releaseLabel, String pullLabel, String refreshingLabel) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup container = (ViewGroup) inflater.inflate(R.layout.loading_head, this);
		
		arrowView = (ImageView) container.findViewById(R.id.arrow);
		progressBar = (ProgressBar) container.findViewById(R.id.progress);

		final Interpolator interpolator = new LinearInterpolator();
		// Rotates from 0 to -180 degrees around half the view's width and height, so the arrow
		// turns to point the other way; flipDownAnimation runs the same path back.
		flipUpAnimation = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		flipUpAnimation.setInterpolator(interpolator);
		flipUpAnimation.setDuration(150);
		flipUpAnimation.setFillAfter(true);

		flipDownAnimation = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		flipDownAnimation.setInterpolator(interpolator);
		flipDownAnimation.setDuration(150);
		flipDownAnimation.setFillAfter(true);

		this.pullLabel = pullLabel;
		this.refreshingLabel = refreshingLabel;
		this.releaseLabel = releaseLabel;

		arrowView.setImageResource(R.drawable.ic_pulltorefresh_arrow);
		
		if (!disabled) {
			arrowView.setVisibility(View.VISIBLE);
		}
	}

	public final void flipUp() {
		if (!disabled) {
			// Clearing first restarts the rotation from its start angle, even while the other flip
			// is still running or holding its end angle.
			arrowView.clearAnimation();
			arrowView.startAnimation(flipUpAnimation);
		}
	}

	public final void flipDown() {
		if (!disabled) {
			arrowView.clearAnimation();
			arrowView.startAnimation(flipDownAnimation);
		}
	}

	public final void disable() {
		// INVISIBLE keeps both views' space, whereas enable hides the spinner with GONE.
		arrowView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		disabled = true;
	}

	public final void enable() {
		arrowView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
		disabled = false;
	}

	/**
	 * Hides the arrow and the spinner; the header keeps its space.
	 */
	public final void hideAllViews() {
		// The arrow keeps its filled-after rotation until cleared, so clearing here resets it to 0
		// degrees.
		arrowView.clearAnimation();
		arrowView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}

	public final void hide() {
		setVisibility(View.GONE);
	}

	public final void show() {
		setVisibility(View.VISIBLE);
	}

	public final void showArrow() {
		if (!disabled) {
			arrowView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}

	public final void showProgress() {
		if (!disabled) {
			// Same reset as hideAllViews, so the arrow is unrotated when showArrow brings it back.
			arrowView.clearAnimation();
			arrowView.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void setTextColor(int color) {
	    // No-op.
	}
	
	public void setPullLabel(String pullLabel) {
		this.pullLabel = pullLabel;
	}
	
	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}
	
	public void setReleaseLabel(String releaseLabel) {
		this.releaseLabel = releaseLabel;
	}
}
