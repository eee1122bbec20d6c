/*
 * Callback for single and double clicks on a photo in a pager.
 */
package me.papa.listener;

public interface PhotoPagerListener {
	public void onPhotoSingleClick();

	public void onPhotoDoubleClick();
}
