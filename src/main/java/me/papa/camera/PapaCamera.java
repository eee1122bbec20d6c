/*
 * Exposes a camera preview's width and height through read-only getters.
 */
package me.papa.camera;

public class PapaCamera {

	private int previewHeight;
	private int previewWidth;


	public int getPreviewHeight() {
		return previewHeight;
	}

	public int getPreviewWidth() {
		return previewWidth;
	}

	
}
