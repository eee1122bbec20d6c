/*
 * Callbacks a detector sends: drag deltas, fling start point with velocity, and scale factor with
 * its focus point.
 */
package me.papa.widget.photo.gesture;

public interface OnGestureListener {

    void onDrag(float dx, float dy);

    void onFling(float startX, float startY, float velocityX, float velocityY);

    void onScale(float scaleFactor, float focusX, float focusY);

}
