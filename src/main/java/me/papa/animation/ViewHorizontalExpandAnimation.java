/*
 * Horizontal counterpart of the height animation. On each frame it sets the LinearLayout width to
 * startSize plus or minus the stored delta scaled by interpolatedTime, then requests layout; alpha
 * is left untouched.
 */
package me.papa.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * the class use to apply animation to denote expand or collapse is occurring.
 */
public class ViewHorizontalExpandAnimation extends Animation {

    private View view;

    private int startSize;

    private LinearLayout.LayoutParams layoutParams;

    private int sizeDelta;

    private boolean expanding;

    public ViewHorizontalExpandAnimation(View ep, int startSize, int endSize, int duration, boolean expand) {
        this.configure(ep, startSize, endSize, duration, expand);
    }

    private void configure(View ep, int startSize, int endSize, int duration, boolean expand) {
        this.setDuration(duration);

        this.view = ep;

        // Requires LinearLayout.LayoutParams, or the cast throws ClassCastException; this one
        // object is changed in place on every frame.
        this.layoutParams = (LinearLayout.LayoutParams) ep.getLayoutParams();

        // The endSize argument is kept as the amount of change, so the final width is startSize +
        // endSize when expanding and startSize - endSize when collapsing.
        this.sizeDelta = endSize;

        this.expanding = expand;
        
        this.startSize = startSize;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
    	
        super.applyTransformation(interpolatedTime, t);
        
        if (interpolatedTime < 1.0f) {

            if (expanding) {
            	// Example: startSize 240, delta 200 and interpolatedTime 0.25 give (int)(240 + 50)
            	// = 290 when expanding, or 190 when collapsing.
            	layoutParams.width = (int) ((float)startSize+ sizeDelta * interpolatedTime);
            	
            } else {
            	layoutParams.width = (int)((float)startSize - sizeDelta * interpolatedTime);
            	
            }
            
            view.requestLayout();
            
        }
        else {
            // The final frame uses integer arithmetic, so the width ends exactly on startSize ±
            // delta.
            if(expanding)
            	layoutParams.width =startSize + sizeDelta;
            else
            	layoutParams.width =startSize - sizeDelta;
            
            view.requestLayout();
        }
    }

}
