package me.papa.listener;

/**
 * The image-selection callback under the name the inbox and the publish image page implement.
 */
public interface OnImageSelectedCallback extends OnSelectImageResultCallback {
}
