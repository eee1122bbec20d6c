/*
 * Shows a user's avatar as a screen-wide square in a dialog, animating it out from the tapped
 * view's position and back again on close. Callers use show(location, animationType), which
 * records the offsets and mode before the show animation; when that ends, the large avatar URL is
 * loaded with progress feedback. Tapping the background or pressing back runs the hide animation,
 * and isClosed keeps it from starting twice or before the dialog is fully open. The source view is
 * hidden while the expanded copy is on screen, shown again shortly before the hide animation ends,
 * and again on dismiss.
 */
package me.papa.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import me.papa.model.UserInfo;
import me.papa.utils.ViewUtils;
import me.papa.widget.image.PaImageView;
import me.papa.widget.PaPerLoadImageView;

public class AvatarPreviewDialog extends BaseDialog {

    /**
     * Modes for show(): ALPHA only fades the photo, EXPAND scales and moves it from the source
     * view; any other value leaves the photo unanimated while the background still fades.
     */
    public static final int ANIMATION_TYPE_ALPHA = 1;
    public static final int ANIMATION_TYPE_EXPAND = 2;

    private PaPerLoadImageView photoView;
    private ViewGroup container;
    /**
     * Start position of the photo relative to the screen centre, in fractions of the screen width;
     * since the photo is a width-by-width square, RELATIVE_TO_SELF translations move it by that
     * many photo sizes.
     */
    private float offsetX;
    private float offsetY;
    /**
     * True until the show animation ends and again once hiding starts, so playHideAnimation
     * ignores taps and back presses outside the open state.
     */
    private boolean isClosed = true;
    private ImageView logoView;
    private ProgressBar progressBar;
    private int animationType;
    private View sourceView;
    private String avatarHugeUrl;
    private String avatarSmallUrl;
    private Bitmap placeholderBitmap;
    private Handler handler;
    /**
     * Ratio the expand animation scales from and back to: the preview_logo_height dimension in
     * pixels over the screen width, e.g. 180 / 1080 ≈ 0.167.
     */
    private float scale;

    public AvatarPreviewDialog(Context context, View sourceView, Bitmap placeholder, UserInfo userInfo, Handler handler) {
        super(context, R.style.previewDialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_avatar_preview_dialog, null);
        setContentView(view);
        this.placeholderBitmap = placeholder;
        this.handler = handler;
        avatarSmallUrl = userInfo.avatarSmall();
        avatarHugeUrl = userInfo.avatarHuge();
        this.sourceView = sourceView;
        if (this.sourceView != null) {
            // Registered only when there is a source view; dismissing then restores its visibility
            // whatever path led to the dismiss.
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    AvatarPreviewDialog.this.sourceView.setVisibility(View.VISIBLE);
                }
            });
        }

        container = (ViewGroup) findViewById(R.id.dialog_container);
        // The container stays gone until playShowAnimation makes it visible.
        container.setVisibility(View.GONE);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playHideAnimation();
            }
        });

        logoView = (ImageView) findViewById(R.id.preview_logo);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        photoView = (PaPerLoadImageView) findViewById(R.id.photo);
        photoView.setImageBitmap(placeholder);
        scale = (float) ViewUtils.getDimenPx(R.dimen.preview_logo_height)  / PapaApplication.getScreenWidth();
        photoView.setReportProgress(true);
    }

    /**
     * Fades the background in while the photo animates by mode over 400 ms, with fillAfter keeping
     * the final frame. The container is not clickable during the animation, and in EXPAND mode the
     * source view is hidden at its start. When it ends the dialog counts as open and the huge
     * avatar is requested if its URL is not empty.
     */
    private void playShowAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(400);
        container.setVisibility(View.VISIBLE);
        container.startAnimation(alphaAnimation);

        AnimationSet animationSet = new AnimationSet(true);
        if (animationType == ANIMATION_TYPE_ALPHA) {
            AlphaAnimation alphaAnimationInner = new AlphaAnimation(0, 1);
            animationSet.addAnimation(alphaAnimationInner);
        } else if (animationType == ANIMATION_TYPE_EXPAND) {
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, offsetX,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, offsetY,
                    Animation.RELATIVE_TO_SELF, 0);
            // Scales from scale to full size around the centre while translating from the offsets
            // to zero.
            ScaleAnimation scaleAnimation1 = new ScaleAnimation(scale, 1,
                    scale, 1, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            animationSet.addAnimation(scaleAnimation1);
            animationSet.addAnimation(translateAnimation);
        }

        animationSet.setFillAfter(true);
        animationSet.setDuration(400);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                container.setClickable(false);
                // Hide the partner source view
                if (sourceView != null && animationType == ANIMATION_TYPE_EXPAND) {
                    sourceView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isClosed = false;
                container.setClickable(true);
                if (!TextUtils.isEmpty(avatarHugeUrl)) {
                    photoView.setUrl(avatarHugeUrl, placeholderBitmap, new PaImageView.OnProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            // Each progress report puts back the placeholder, or an empty drawable
                            // without one. The bar replaces the logo from 1 to 99, the logo
                            // returns at 100, and 0 leaves both unchanged.
                            if (placeholderBitmap != null) {
                                photoView.setImageBitmap(placeholderBitmap);
                            } else {
                                photoView.setImageDrawable(new BitmapDrawable(AppContext.getResources()));
                            }
                            progressBar.setProgress(progress);
                            if (progress > 0 && progress < 100) {
                                logoView.setVisibility(View.GONE);
                                progressBar.setVisibility(View.VISIBLE);
                            } else if (progress == 100) {
                                progressBar.setVisibility(View.GONE);
                                logoView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        photoView.startAnimation(animationSet);
    }

    /**
     * Fades the container, logo and, if visible, progress bar with one shared animation, and
     * reverses the show transforms on the photo. At the end the views are hidden and their
     * animations cleared before dismiss, since fillAfter would otherwise keep the last frame.
     */
    private void playHideAnimation() {
        if (isClosed) {
            return;
        } else {
            isClosed = true;
        }
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setDuration(400);
        container.startAnimation(alphaAnimation);
        logoView.startAnimation(alphaAnimation);
        if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.startAnimation(alphaAnimation);
        }

        AnimationSet animationSet = new AnimationSet(true);
        if (animationType == ANIMATION_TYPE_ALPHA) {
            AlphaAnimation alphaAnimationInner = new AlphaAnimation(1, 0);
            animationSet.addAnimation(alphaAnimationInner);
        } else if (animationType == ANIMATION_TYPE_EXPAND) {
            ScaleAnimation scaleAnimation    = new ScaleAnimation(1,  scale,
                    1, scale,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            TranslateAnimation translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, offsetX,
                    Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, offsetY);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(translateAnimation);
        }
        animationSet.setFillAfter(true);
        animationSet.setDuration(400);
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                container.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                container.setVisibility(View.GONE);
                photoView.setVisibility(View.GONE);
                logoView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                container.clearAnimation();
                photoView.clearAnimation();
                container.setClickable(true);
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        photoView.startAnimation(animationSet);
        // The source view is shown again after 350 ms, just before the 400 ms animation ends, as
        // the shrinking copy reaches it.
        if (handler != null && sourceView != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sourceView.setVisibility(View.VISIBLE);
                }
            }, 350);
        }
    }

    /**
     * Back presses run the hide animation and are consumed instead of dismissing at once; other
     * keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            playHideAnimation();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Treats location[0] and location[1] as the source's screen x and y. With a 1080 by 1920
     * screen and location (100, 300), the centre is (540, 960), so offsetX = -440 / 1080 ≈ -0.41
     * and offsetY = -660 / 1080 ≈ -0.61; both divide by the width because the photo is sized to a
     * width-by-width square below.
     */
    public void show(int[] location, int animationType) {
        super.show();
        int centerX = PapaApplication.getScreenWidth() / 2;
        int centerY = PapaApplication.getScreenHeight() / 2;

        offsetX = (float) (location[0] - centerX) / PapaApplication.getScreenWidth();
        offsetY = (float) (location[1] - centerY) / PapaApplication.getScreenWidth();

        photoView.getLayoutParams().width = PapaApplication.getScreenWidth();
        photoView.getLayoutParams().height = PapaApplication.getScreenWidth();
        photoView.requestLayout();

        logoView.setVisibility(View.VISIBLE);

        this.animationType = animationType;
        playShowAnimation();
    }
}
