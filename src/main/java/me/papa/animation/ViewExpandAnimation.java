/*
 * Animates a view's LinearLayout height and alpha together. On each frame, applyTransformation
 * moves the height linearly from startSize by the stored delta, up when expanding and down
 * otherwise, fades alpha the same way, and calls requestLayout so the new height takes effect.
 */
package me.papa.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * the class use to apply animation to denote expand or collapse is occurring.
 */
public class ViewExpandAnimation extends Animation {

    private View view;

    private int startSize;

    private LinearLayout.LayoutParams layoutParams;

    private int sizeDelta;

    private boolean expanding;

    public ViewExpandAnimation(View ep, int startSize, int endSize, int duration, boolean expand) {
        this.configure(ep, startSize, endSize, duration, expand);
    }

    private void configure(View ep, int startSize, int endSize, int duration, boolean expand) {
        this.setDuration(duration);

        this.view = ep;

        // The view must already have LinearLayout.LayoutParams, or this cast throws
        // ClassCastException; every frame then edits this same params object in place.
        this.layoutParams = (LinearLayout.LayoutParams) ep.getLayoutParams();

        // The value passed as endSize is used as a change in size, not a target: startSize 100
        // with endSize 50 expands to 150 or collapses to 50.
        this.sizeDelta = endSize;

        this.expanding = expand;
        
        this.startSize = startSize;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        
        if (interpolatedTime < 1.0f) {

            if (expanding) {
                // Example: startSize 0, delta 200 and interpolatedTime 0.5 give height (int)(0 +
                // 100) = 100 and alpha 0.5.
                layoutParams.height = (int) ((float)startSize+ sizeDelta * interpolatedTime);
                t.setAlpha(interpolatedTime);
            } else {
                layoutParams.height = (int)((float)startSize - sizeDelta * interpolatedTime);
                t.setAlpha(1.0f - interpolatedTime);
            }
            
            view.requestLayout();
            
        }
        else {
            
            // At or past 1.0, integer arithmetic lands exactly on startSize ± delta, with alpha
            // fully on or off, so the float truncation of earlier frames leaves no remainder.
            if(expanding)
            {
                layoutParams.height = startSize + sizeDelta;
                t.setAlpha(1.0f);
            }
            else
            {
                layoutParams.height = startSize - sizeDelta;
                t.setAlpha(0.0f);
            }
            
            view.requestLayout();
        }
    }

}
