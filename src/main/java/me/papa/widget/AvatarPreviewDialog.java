/*
 * Full-screen avatar preview that grows the image out of the avatar's place on screen and shrinks
 * it back on close. The constructor turns the avatar's screen position and size into start offsets
 * and a start scale. show() plays the grow animation, then loads the full image at imageUrl with
 * progress. A tap on the background or Back runs dismissWithAnimation, which plays the reverse and
 * then dismisses. The source avatar view is hidden while the preview is up and made visible again
 * on close.
 */
package me.papa.widget;

import me.papa.widget.image.PaImageView;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.R;

public class AvatarPreviewDialog extends Dialog {
    ViewGroup container;
    ImageView placeholderView;
    ProgressBar progressBar;
    PaPerLoadImageView imageView;
    Bitmap bitmap;
    String imageUrl;
    /**
     * Starts true, so closing is ignored until the open animation ends. It is set again on close,
     * so a second close request is ignored.
     */
    boolean animating = true;
    /**
     * Avatar view on the calling screen, hidden during the preview; may be null.
     */
    View sourceView;
    /**
     * Start state of the image relative to its full-screen size and centre, shared by the open and
     * close animations.
     */
    private float startScale;
    private float startOffsetX;
    private float startOffsetY;
    private Handler handler;

    public AvatarPreviewDialog(Context context, View sourceView, Bitmap avatar,
                               String avatarUrl, Handler handler1, int[] avatarLocation) {
        super(context, R.style.simple_dialog_no_title);
        this.setContentView(R.layout.avatar_preview_layout);
        this.bitmap = avatar;
        this.handler = handler1;
        this.imageUrl = avatarUrl;
        this.sourceView = sourceView;
        // Makes the source avatar visible on any dismissal, including ones that skip
        // dismissWithAnimation.
        if (this.sourceView != null) {
            this.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AvatarPreviewDialog.this.sourceView.setVisibility(View.VISIBLE);
                }
            });
        }
        container = (ViewGroup) findViewById(R.id.rootContainer);
        container.setVisibility(View.GONE);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissWithAnimation();
            }
        });
        placeholderView = (ImageView) findViewById(R.id.avatarPlaceholder);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        imageView = (PaPerLoadImageView) findViewById(R.id.image);
        imageView.setImageBitmap(avatar);
        int offX = PapaApplication.getScreenWidth() / 2;
        int offY = PapaApplication.getScreenHeight() / 2;
        // Offsets are fractions of the image's own size, for RELATIVE_TO_SELF translations. The
        // image is a screen-width square, so both axes divide by screen width. Example: with width
        // 1080 and avatar x 140, (140 - 540) / 1080 gives about -0.37, roughly 400 px left of
        // centre.
        startOffsetX = (float) (avatarLocation[0] - offX) / PapaApplication.getScreenWidth();
        startOffsetY = (float) (avatarLocation[1] - offY) / PapaApplication.getScreenWidth();
        // Ratio of the avatar size to the full width, e.g. 120 px on a 1080 px screen gives about
        // 0.11.
        startScale = context.getResources().getDimensionPixelSize(R.dimen.avatar_size)
                / (float) PapaApplication.getScreenWidth();
        imageView.setReportProgress(true);
    }

    /**
     * Fades the background, the placeholder and, if shown, the progress bar, while the image
     * shrinks and moves back to the start values over 400 ms. At the end every part is hidden and
     * the dialog dismissed.
     */
    final void dismissWithAnimation() {
        if (!animating) {
            animating = true;
            AlphaAnimation animation1 = new AlphaAnimation(1, 0);
            animation1.setFillAfter(true);
            animation1.setDuration(400);

            container.startAnimation(animation1);
            placeholderView.startAnimation(animation1);
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.startAnimation(animation1);
            }
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(new ScaleAnimation(1, startScale, 1, startScale,
                    Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F));
            animationSet.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, startOffsetX, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, startOffsetY));
            animationSet.setFillAfter(true);
            animationSet.setDuration(400);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    container.setClickable(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    container.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    placeholderView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    container.clearAnimation();
                    imageView.clearAnimation();
                    container.setClickable(true);
                    AvatarPreviewDialog.this.dismiss();
                }
            });
            imageView.startAnimation(animationSet);
            // Shows the source avatar at 350 ms, shortly before the 400 ms shrink ends.
            if (handler != null && sourceView != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sourceView.setVisibility(View.VISIBLE);
                    }
                }, 350);
            }
        }
    }

    /**
     * Back on key-down closes with the animation and is consumed; other keys get the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction()
                == KeyEvent.ACTION_DOWN) {
            dismissWithAnimation();
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    public void show() {
        // Size is set after super.show(), so the image is a screen-width square before the grow
        // animation starts.
        super.show();
        imageView.getLayoutParams().width = PapaApplication.getScreenWidth();
        imageView.getLayoutParams().height = PapaApplication.getScreenWidth();
        imageView.requestLayout();
        AlphaAnimation animation1 = new AlphaAnimation(0, 1);
        animation1.setFillAfter(true);
        animation1.setDuration(400);
        container.setVisibility(View.VISIBLE);
        container.startAnimation(animation1);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(
                new ScaleAnimation(startScale, 1, startScale, 1, Animation.RELATIVE_TO_SELF,
                        0.5F, Animation.RELATIVE_TO_SELF, 0.5F));
        animationSet.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, startOffsetX,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, startOffsetY,
                Animation.RELATIVE_TO_SELF, 0));
        animationSet.setFillAfter(true);
        animationSet.setDuration(400);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The source avatar is hidden as the copy starts growing from its place, and the
                // background ignores taps until the animation ends.
                container.setClickable(false);
                if (sourceView != null) {
                    sourceView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Closing becomes possible only from here. The full image is fetched only when
                // imageUrl is non-empty.
                animating = false;
                container.setClickable(true);
                if (!TextUtils.isEmpty(imageUrl)) {
                    imageView.loadImageWithBitmap(imageUrl, bitmap, new PaImageView.OnProgressListener() {
                        @Override
                        public final void onProgress(int progress) {
                            // Each progress callback puts the thumbnail back, or an empty drawable
                            // when there is none.
                            if (bitmap != null) {
                                imageView.imageBitmap = bitmap;
                                imageView.setImageBitmap(bitmap);
                            } else {
                                imageView.setImageDrawable(
                                        new BitmapDrawable(AppContext.getContext().getResources()));
                            }
                            progressBar.setProgress(progress);
                            // From 1 to 99 the progress bar replaces the placeholder; at 100 the
                            // bar hides and the placeholder shows; 0 changes neither.
                            if (progress > 0 && progress < 100) {
                                placeholderView.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                            } else if (progress == 100) {
                                progressBar.setVisibility(View.GONE);
                                placeholderView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        });
        imageView.startAnimation(animationSet);
    }
}
