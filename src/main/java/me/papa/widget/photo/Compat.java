package me.papa.widget.photo;

import android.view.MotionEvent;

/**
 * Helpers for MotionEvent values.
 */
public class Compat {

    /**
     * The index of the pointer that an ACTION_POINTER_DOWN / ACTION_POINTER_UP action refers to.
     */
    public static int getPointerIndex(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
