/*
 * Briefly pops a like image in the middle of the screen. onCreate builds a centered ImageView as
 * the whole content, and each show() plays the pop_like animation on it and dismisses the dialog
 * when the animation ends.
 */
package me.papa.widget.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import me.papa.R;

public class LikeDialog extends BaseDialog {

    private View likeView;

    public LikeDialog(Context context) {
        super(context, R.style.likeDialog);
    }

    private View createLikeView() {
        ImageView likeView = new ImageView(getContext());
        likeView.setBackgroundResource(R.drawable.pop_like);
        return likeView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        likeView = createLikeView();
        // Wrap-content size with center gravity keeps the image at its own size in the middle of
        // the window.
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        frameParams.gravity = Gravity.CENTER;
        setContentView(likeView, frameParams);
    }

    @Override
    public void show() {
        // BaseDialog.show() skips showing while visible, but the animation below still starts, so
        // a second call restarts it.
        super.show();

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.pop_like);
        anim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }
        });
        likeView.startAnimation(anim);
    }
}
