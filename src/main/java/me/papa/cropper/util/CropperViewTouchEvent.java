/*
 * Listener with one callback for a touch going down and one for it lifting.
 */
package me.papa.cropper.util;

public interface CropperViewTouchEvent {

    void onTouchEventDown();

    void onTouchEventUp();
}
