package me.papa.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

/**
 * AnimationSet that can be paused and resumed.
 * While paused, the start time is shifted forward so the animation
 * keeps the progress it had when pause was called.
 *
 */
public class PausableAnimationSet extends AnimationSet{

    /**
     * Elapsed time at the moment of pausing; 0 means it has not been captured yet, so pause()
     * resets it.
     */
    private long pauseOffset = 0;   
    private boolean paused = false;   

    public PausableAnimationSet(Context context, AttributeSet attr) {
        super(context, attr);        
    }

    public PausableAnimationSet(boolean shareInterpolator) {
        super(shareInterpolator);        
    }
    
    @Override
    public boolean getTransformation(long currentTime, Transformation t) {
        // The offset is captured on the first frame after pause(), since only then is the current
        // animation time known.
        if(paused && pauseOffset == 0) {
            pauseOffset = currentTime - getStartTime();
        }
        
        // Example: start 1000, pause seen at 1600 gives offset 600; at frame 2000 the start
        // becomes 1400, so elapsed time stays 600.
        if(paused) {
            setStartTime(currentTime - pauseOffset);
        }
        
        return super.getTransformation(currentTime, t);
    }

    /**
     * Pauses the animation which wil allow for getTransformation to set
     * the appropriate pause offset
     */
    public void pause() {
        pauseOffset = 0;
        paused = true;
    }

    /**
     * The shifted start time is kept, so the animation continues from where it stopped.
     */
    public void resume() {
        paused = false;
    }
}
