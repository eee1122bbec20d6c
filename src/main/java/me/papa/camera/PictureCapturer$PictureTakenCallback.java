package me.papa.camera;

/**
 * Signals that the captured JPEG was written and flushed, so getPicture can read it.
 */
public interface PictureCapturer$PictureTakenCallback {
	public void onPictureSaved();
}
