/*
 * Shows a photo preview whose square image first fades in at the caller's topMargin, then slides
 * to a fixed position, and only then starts loading the full image from url. In show, the backdrop
 * and image fade in together; the image fade's end starts the slide, and the slide's end commits
 * the new position and calls loadImageWithBitmap with a listener driving the progress bar and
 * check icon. dismissAnimated reverses this: slide back by the same distance, then fade out and
 * dismiss. The shared entering flag blocks dismissal until the entry slide ends and blocks
 * repeated dismissals.
 */
package me.papa.widget;

import me.papa.widget.image.PaImageView;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;

public class PhotoPreviewDialog extends Dialog {
    /**
     * Preview image shown at once and passed to the loader; may be null.
     */
    Bitmap bitmap;
    ViewGroup container;
    ImageView checkIcon;
    boolean downloadComplete;
    /**
     * 进入动画未结束或正在关闭时为true，此时忽略关闭请求
     */
    boolean entering = true;
    PaPerLoadImageView imageView;
    ProgressBar progressBar;
    /**
     * Pixels the image slides down on entry and back up on exit.
     */
    int slideDistance;
    int topMargin;
    String url;

    public PhotoPreviewDialog(Context context, Bitmap bitmap, String url, int topMargin) {
        super(context, R.style.previewDialog);
        setContentView(R.layout.layout_photo_preview_dialog);
        this.topMargin = topMargin;
        this.url = url;
        this.bitmap = bitmap;
        // topMargin + slideDistance always ends at (screenHeight - screenWidth) / 2 minus the
        // status bar height. Example: a 1080x1920 screen, a 75 px status bar and topMargin 200
        // give 840 / 2 - 200 - 75 = 145, so the image moves from top 200 to 345. A topMargin above
        // 345 there makes slideDistance negative, so the image slides up instead.
        slideDistance = PapaApplication.getScreenHeight() - PapaApplication.getScreenWidth();
        slideDistance = slideDistance / 2 - this.topMargin - AppContext.getContext().getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        container = (ViewGroup) findViewById(R.id.dialog_container);
        checkIcon = (ImageView) findViewById(R.id.preview_logo);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        imageView = (PaPerLoadImageView) findViewById(R.id.photo);

        // Both views stay hidden until show makes them visible as their animations start.
        container.setVisibility(View.GONE);
        // Tapping the backdrop closes the preview, but dismissAnimated does nothing while entering
        // is true.
        container.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                dismissAnimated();
            }
        });
        imageView.setVisibility(View.GONE);
        if (this.bitmap != null) {
            imageView.setImageBitmap(this.bitmap);
        }
        setImageTop(this.topMargin);
    }

    final void dismissAnimated() {
        if (!entering) {
            // Set first so further taps or back presses during the exit animation are ignored.
            entering = true;
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0);
            alphaAnimation.setDuration(300L);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public final void onAnimationEnd(Animation animation) {
                    // Restores the click state that the slide's start turned off.
                    container.setClickable(true);
                    container.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    checkIcon.setVisibility(View.GONE);

                    container.clearAnimation();
                    imageView.clearAnimation();
                    dismiss();
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationStart(Animation animation) {
                }

            });
            TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -slideDistance);
            translateAnimation.setDuration(300L);
            translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public final void onAnimationEnd(Animation animation) {
                    int left = imageView.getLeft();
                    // A TranslateAnimation only moves the drawing, so the view is laid out at the
                    // slid position before the fade; otherwise it would jump back once the
                    // animation is cleared.
                    int top = imageView.getTop() + -slideDistance;
                    int right = imageView.getWidth();
                    int height = imageView.getHeight();
                    imageView.clearAnimation();
                    imageView.layout(left, top, right + left, top + height);
                    // One fade instance runs on the image, backdrop and check icon so they fade
                    // out together; its end hides every view and dismisses the dialog.
                    imageView.startAnimation(alphaAnimation);
                    container.startAnimation(alphaAnimation);
                    checkIcon.startAnimation(alphaAnimation);
                }

                @Override
                public final void onAnimationRepeat(Animation animation) {
                }

                @Override
                public final void onAnimationStart(Animation animation) {
                    container.setClickable(false);
                }
            });
            imageView.startAnimation(translateAnimation);
        }
    }

    /**
     * 设置imageView位置
     */
    final void setImageTop(int topMargin) {
        // Sizes the image as a square of screen width and pins its top edge topMargin pixels below
        // the container's top.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.width = PapaApplication.getScreenWidth();
        layoutParams.height = PapaApplication.getScreenWidth();
        layoutParams.setMargins(0, topMargin, 0, 0);
        layoutParams.gravity = Gravity.TOP;
        imageView.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Returning true skips the dialog's default cancel so the exit animation runs instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            dismissAnimated();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }


    @Override
    public void show() {
        super.show();
        // Backdrop fade, run in parallel with the image's own fade.
        final AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1.0f);
        alphaAnimation.setDuration(300L);

        final TranslateAnimation translateAnimation = new TranslateAnimation(0,
                0, 0, slideDistance);
        translateAnimation.setDuration(300L);
        translateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public final void onAnimationEnd(Animation animation) {
                container.setClickable(true);
                // Only from here on can the dialog be dismissed.
                entering = false;
                // The new margin keeps later layout passes at the slid position, while the
                // explicit layout call below moves the view right away once the animation is
                // cleared.
                setImageTop(topMargin + slideDistance);
                int left = imageView.getLeft();
                int top = imageView.getTop() + slideDistance;
                int width = imageView.getWidth();
                int height = imageView.getHeight();
                imageView.clearAnimation();
                imageView.layout(left, top, width + left, height + top);
                imageView.setReportProgress(true);
                // Loading the full image starts only after the slide, with the preview bitmap
                // passed along so the view is marked as already holding an image.
                imageView.loadImageWithBitmap(url, bitmap, new PaImageView.OnProgressListener() {
                    @Override
                    public final void onProgress(int progress) {
                        // Each progress event puts the preview bitmap, or an empty drawable, back
                        // on screen while the download runs.
                        if (bitmap != null) {
                            imageView.imageBitmap = bitmap;
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setImageDrawable(new BitmapDrawable(AppContext.getContext().getResources()));
                        }
                        progressBar.setProgress(progress);
                        // From 1 to 99 the bar replaces the check icon; at 100 the icon replaces
                        // the bar and downloadComplete is set; other values only update the bar.
                        if (progress > 0 && progress < 100) {
                            checkIcon.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                        } else if (progress == 100) {
                            progressBar.setVisibility(View.GONE);
                            checkIcon.setVisibility(View.VISIBLE);
                            downloadComplete = true;
                        }
                    }
                });
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {

            }

            @Override
            public final void onAnimationStart(Animation animation) {

            }
        });

        final AlphaAnimation alphaAnimation1 = new AlphaAnimation(0, 1f);
        alphaAnimation1.setDuration(300L);
				alphaAnimation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationEnd(Animation animation) {
                // The slide waits for the image fade, so the whole entry takes 600 ms before
                // dismissal is possible.
                imageView.startAnimation(translateAnimation);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {

            }

            @Override
            public final void onAnimationStart(Animation animation) {
                // Backdrop taps stay disabled through the entry and are re-enabled when the slide
                // ends.
                container.setClickable(false);
            }
        });
        container.startAnimation(alphaAnimation);
        container.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        imageView.startAnimation(alphaAnimation1);
        imageView.setVisibility(View.VISIBLE);
    }
}
