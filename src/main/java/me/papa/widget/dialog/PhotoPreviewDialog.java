/*
 * Shows a photo as a preview that animates in from a given top offset and animates back out before
 * dismissing. The constructor computes slideOffset, the distance that moves a screen-width square
 * from topMargin to the vertical middle of the area below the status bar. show() fades in the
 * container and photo, slides the photo down by slideOffset, pins it there by relayout, then
 * starts loading imageUrl while a progress bar and logo track the load. animateClose() reverses
 * the slide, fades everything out and dismisses; tapping the container or pressing back reaches
 * it, and the hidden flag gates it.
 */
package me.papa.widget.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.PaImageView;
import me.papa.widget.PaPerLoadImageView;

public class PhotoPreviewDialog extends BaseDialog {
	
	/**
	 * True until the slide-in in show() ends, and again once closing starts; animateClose()
	 * returns early while it is true, so taps or back presses during the opening animation do
	 * nothing.
	 */
	private boolean hidden = true;
	
	/**
	 * Set once the load reports 100 percent.
	 */
	private boolean imageLoaded;
	
	private Bitmap previewBitmap;
	
	private ViewGroup container;
	
	private int topMargin;
	
	private int slideOffset;
	
	private PaPerLoadImageView photoView;
	
	private ImageView logoView;
	
	private ProgressBar progressBar;
	
	private String imageUrl;
	
	public PhotoPreviewDialog(Context context, Bitmap previewBitmap
			, String originalSource, int topMargin) {		
		super(context, R.style.previewDialog);
		LayoutInflater inflater = LayoutInflater.from(context);
		setContentView(inflater.inflate(R.layout.layout_photo_preview_dialog, null));
		
		this.topMargin = topMargin;
		this.imageUrl = originalSource;
		this.previewBitmap = previewBitmap;
		
		// Example: a 1280 px high, 720 px wide screen with a 50 px status bar and topMargin 100
		// gives (1280 - 720) / 2 - 100 - 50 = 130, so the photo moves down 130 px; a topMargin
		// below the centre makes it negative and the slide goes up.
		slideOffset = (PapaApplication.getScreenHeight() - PapaApplication.getScreenWidth()) / 2 - this.topMargin - ViewUtils.getDimenPx(R.dimen.status_bar_height);
		
		container = (ViewGroup) findViewById(R.id.dialog_container);
		logoView = (ImageView) findViewById(R.id.preview_logo);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		photoView = (PaPerLoadImageView) findViewById(R.id.photo);
		
		// Container and photo start GONE, so nothing is visible until show() fades them in.
		container.setVisibility(View.GONE);
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateClose();
			}
		});
		photoView.setVisibility(View.GONE);
		
		// The preview bitmap is the placeholder until the full image loads; with null the photo
		// starts empty.
		if (this.previewBitmap != null) {
			photoView.setImageBitmap(this.previewBitmap);
		}
		// The slide-in starts from this caller-given position.
		setPhotoTopMargin(this.topMargin);
	}
	
	/**
	 * Two stages: a 300 ms slide back by slideOffset, then one shared 300 ms fade over photo,
	 * container and logo whose end hides every view and dismisses.
	 */
	private void animateClose() {
		if (hidden) {
			return;
		}
		hidden = true;
		
		final AlphaAnimation alphaAnimation = 
				new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(300);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation arg0) {
				container.setClickable(true);
				container.setVisibility(View.GONE);
				photoView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				logoView.setVisibility(View.GONE);
				container.clearAnimation();
				photoView.clearAnimation();
				dismiss();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		Animation slideAnim = new TranslateAnimation(0, 0, 0, -slideOffset);
		slideAnim.setDuration(300);
		slideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		slideAnim.setAnimationListener(new Animation.AnimationListener() { 
			@Override
			public void onAnimationEnd(Animation animation) {
				// TranslateAnimation only moves the drawing, so the view is relaid out by the same
				// amount; without this the photo would jump back to its slid-down spot during the
				// fade.
				offsetPhoto(- slideOffset);
				photoView.startAnimation(alphaAnimation);
				container.startAnimation(alphaAnimation);
				logoView.startAnimation(alphaAnimation);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationStart(Animation arg0) {
				// Blocks container taps while the slide runs.
				container.setClickable(false);
			}
		});
		// 开始执行动画
		photoView.startAnimation(slideAnim);
	}
	
	/**
	 * Sizes the photo as a screen-width square pinned to the top of its FrameLayout with the given
	 * top margin.
	 */
	private void setPhotoTopMargin(int top) {
		FrameLayout.LayoutParams fl = 
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		fl.width = PapaApplication.getScreenWidth();
		fl.height = PapaApplication.getScreenWidth();
		fl.setMargins(0, top, 0, 0);
		fl.gravity = Gravity.TOP;
		photoView.setLayoutParams(fl);
	}
	
	/**
	 * Shifts the view's current bounds vertically by offset with layout(), keeping width and
	 * height; the animation is cleared first so the finished translation is not drawn on top of
	 * the new position.
	 */
	private void offsetPhoto(int offset) {
		final int l = photoView.getLeft();
		final int t = photoView.getTop() + offset;
        final int r = photoView.getWidth() + l;
        final int b = photoView.getHeight() + t;
        photoView.clearAnimation();
        photoView.layout(l, t, r, b);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed even while hidden, so the dialog's default back handling never runs and
		// closing only happens through animateClose().
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			animateClose();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void show() {
		super.show();
		
		// A positive slideOffset moves the photo down.
		final Animation slideAnim = new TranslateAnimation(0, 0, 0, slideOffset);
		slideAnim.setDuration(300);
		slideAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		slideAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				container.setClickable(true);
				hidden = false;
				// Both steps are needed: the layout params hold the new position on later layout
				// passes, and offsetPhoto moves the view for the current frame.
				setPhotoTopMargin(topMargin + slideOffset);
				offsetPhoto(slideOffset);
				
				photoView.setReportProgress(true);
				photoView.setUrl(imageUrl, previewBitmap, new PaImageView.OnProgressListener() {
					@Override
					public void onProgress(int progress) {
						// Every progress callback re-applies the preview bitmap, or clears the
						// image with resource 0 when there is none.
						if (previewBitmap != null) {
							photoView.setImageBitmap(previewBitmap);
						} else {
							photoView.setImageResource(0);
						}
						progressBar.setProgress(progress);
						// 1 to 99 shows the progress bar and hides the logo; 100 swaps them back;
						// 0 only updates the bar's value.
						if (progress > 0 && progress < 100) {
							logoView.setVisibility(View.GONE);
							progressBar.setVisibility(View.VISIBLE);
						} else if (progress == 100) {
							progressBar.setVisibility(View.GONE);
							logoView.setVisibility(View.VISIBLE);
							imageLoaded = true;
						}
					}
				});
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		
		// The container and photo fades run in parallel; the slide starts only when the photo fade
		// ends, so the load begins about 600 ms after show().
		final Animation fadeInContainer = new AlphaAnimation(0.0f, 1.0f);
		fadeInContainer.setDuration(300);
		container.startAnimation(fadeInContainer);
		container.setVisibility(View.VISIBLE);
		
		final Animation fadeInPhoto = new AlphaAnimation(0.0f, 1.0f);
		fadeInPhoto.setDuration(300);
		fadeInPhoto.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				photoView.startAnimation(slideAnim);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {
				container.setClickable(false);
			}
		});
		photoView.setVisibility(View.VISIBLE);
		photoView.startAnimation(fadeInPhoto);
		photoView.setVisibility(View.VISIBLE);
	}
}
