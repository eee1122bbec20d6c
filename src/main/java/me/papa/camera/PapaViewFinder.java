/*
 * Contract for preview views. getPreviewCallback receives frames, getView gives the widget to
 * show, and View's own getWidth/getHeight satisfy those two methods in both implementations.
 */
package me.papa.camera;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

public interface PapaViewFinder {
	public Camera.PreviewCallback getPreviewCallback();
	public View getView();
	public void setCameraInfo(PapaCameraInfo camera);
	public void setSurfaceHolderCallback(SurfaceHolder.Callback callback);
	public int getHeight();
	public int getWidth();
	public void setEffect(String effect);
}
