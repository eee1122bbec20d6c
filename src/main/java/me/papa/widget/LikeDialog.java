/*
 * Dialog in the LikeDialog style that shows a single centred animated image. show() plays the
 * heart_pulses animation on that image, and the dialog dismisses itself when the animation ends,
 * so callers only need to call show().
 */
package me.papa.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.papa.R;

public class LikeDialog extends Dialog {
	private View animatedView;
	
	public LikeDialog(Context context) {
		super(context, R.style.LikeDialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ImageView imageView = new ImageView(getContext());
		imageView.setBackgroundResource(R.drawable.anim_likedialog);
		animatedView = imageView;

		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.CENTER;
		setContentView(animatedView, layoutParams);
	}

	@Override
	public void show() {
		// super.show() must run first, because on the first show it calls onCreate, which creates
		// animatedView; starting the animation earlier would find animatedView null.
		super.show();
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.heart_pulses);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// nothing to do
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing to do
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The dialog stays open until the animation ends and closes itself here.
				LikeDialog.this.dismiss();
			}
		});
		animatedView.startAnimation(animation);
	}
	
	
}
