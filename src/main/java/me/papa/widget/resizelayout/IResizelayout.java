package me.papa.widget.resizelayout;

/**
 * Told of a ResizeFrameLayout's height change, e.g. when the soft keyboard opens or closes.
 */
public interface IResizelayout {
	void onResize(int oldHeight, int newHeight);
}
