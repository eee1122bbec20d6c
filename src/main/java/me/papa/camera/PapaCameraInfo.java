/*
 * Carries the preview size, rotation and mirror flag that the view finders and PictureCapturer
 * read; only rotate and flip have setters here.
 */
package me.papa.camera;

public class PapaCameraInfo {
	private int previewHeight;
	private int previewWidth;
	private int rotate;
	private boolean flip;
	
	public int getPreviewHeight() {
		return previewHeight;
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	public int getRotate() {
		return rotate;
	}

	public boolean isFlip() {
		return flip;
	}

	public void setFlip(boolean flip) {
		this.flip = flip;
	}

	public void setRotate(int rotate) {
		this.rotate = rotate;
	}

}
