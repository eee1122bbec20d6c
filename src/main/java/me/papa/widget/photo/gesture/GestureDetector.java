/*
 * Contract for photo touch handling: callers feed it MotionEvents, can ask whether a pinch is
 * under way, and set the listener that receives the gestures.
 */
package me.papa.widget.photo.gesture;

import android.view.MotionEvent;

public interface GestureDetector {

    boolean onTouchEvent(MotionEvent ev);

    boolean isScaling();

    void setOnGestureListener(OnGestureListener listener);

}
