/*
 * Draws camera preview frames onto a SurfaceView from a separate loop thread. onPreviewFrame
 * copies each frame into previewData and notifies the monitor. run() waits on that same monitor,
 * then decodes the YUV data and crops it to a square of the shorter side. It then flips and
 * rotates the square per cameraInfo, scales it if needed, and draws the bitmap outside the lock.
 * setCameraInfo must be called before frames arrive, and run must be on its own thread because it
 * blocks.
 */
package me.papa.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import me.papa.camera.util.ImageCodec;

public class GeneralViewFinder extends SurfaceView implements
		Camera.PreviewCallback, Runnable, PapaViewFinder {
	private boolean running;
	private byte[] previewData;
	private int[] previewPixels, croppedPixels, scaledPixels;
	private PapaCameraInfo cameraInfo;

	private int outputWidth;
	private int outputHeight;
	
	protected GeneralViewFinder() {
		super(null);
		
	}

	@Override
	public Camera.PreviewCallback getPreviewCallback() {
		return this;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Copies under the monitor so run never reads a half-written buffer. The buffer is sized
		// from the first frame, so every later frame must have the same length.
		synchronized (this) {
			if (previewData == null)
				previewData = new byte[data.length];
			System.arraycopy(data, 0, previewData, 0, data.length);
			// Wakes run if it is waiting. A notify with no waiter is lost, so that frame is only
			// picked up if another notify follows.
			notify();
		}
	}

	@Override
	public void run() {
		running = true;
		while (running) {
			Bitmap bitmap = null;
			synchronized (this) {
				try {
					// wait releases the monitor, letting onPreviewFrame enter, and returns once a
					// frame has been copied.
					wait();

					int previewWidth = cameraInfo.getPreviewWidth();
					int previewHeight = cameraInfo.getPreviewHeight();

					// Side of the square crop, e.g. a 640x480 preview gives 480.
					int previewSize = Math.min(previewWidth, previewHeight);

					// Allocated once from the first frame's sizes and reused, so the preview size
					// must stay fixed afterwards.
					if (previewPixels == null) {
						previewPixels = new int[previewWidth * previewHeight];
						croppedPixels = new int[previewSize * previewSize];
						scaledPixels = new int[outputWidth * outputHeight];
					}

					ImageCodec.decodeYUV420SP(previewData, previewPixels,
							previewWidth, previewHeight);
					
					ImageCodec.crop(previewPixels, croppedPixels, previewWidth,
							previewHeight, previewSize, previewSize);
					
					// flip and rotate work in place on croppedPixels, so returnPixels still refers
					// to the final pixels unless scaling replaces it.
					int[] returnPixels = croppedPixels;
					if(cameraInfo.isFlip()) {
						ImageCodec.flip(croppedPixels, previewSize, previewSize);
					}
					
					if(cameraInfo.getRotate() != 0) {
						ImageCodec.rotate(returnPixels, cameraInfo.getRotate(), previewSize, previewSize);	
					}
					
					if(previewSize != outputWidth) {
						Log.d("GeneralViewFinder",
								"scale image: " + previewSize + "->" + outputWidth);
						ImageCodec.resize(croppedPixels, scaledPixels,
								previewSize, previewSize, outputWidth,
								outputHeight);
						returnPixels = scaledPixels;
						// The scaled square has side outputWidth, which the bitmap then uses for
						// both dimensions.
						previewSize = outputWidth;
					}

					bitmap = Bitmap.createBitmap(previewSize,previewSize, Bitmap.Config.ARGB_8888);
					bitmap.setPixels(returnPixels, 0, previewSize, 0, 0, previewSize,
							previewSize);

				} catch (InterruptedException e) {
					// The frame is dropped and the loop ends.
					bitmap = null;
					running = false;
					e.printStackTrace();
				}
			}
			// Drawing happens outside the lock, so the camera callback is not blocked while the
			// canvas is posted.
			if (bitmap != null) {
				Canvas canvas = getHolder().lockCanvas();
				// lockCanvas yields null when the surface is not available, and the frame is then
				// skipped.
				if (canvas != null) {
					canvas.drawBitmap(bitmap, 0, 0, null);
					this.getHolder().unlockCanvasAndPost(canvas);
				}
			}
		}

		Log.i("GeneralViewFinder", "");
	}

	@Override
	public void setCameraInfo(PapaCameraInfo camera) {
		this.cameraInfo = camera;
	}

	@Override
	public void setSurfaceHolderCallback(SurfaceHolder.Callback callback) {
		this.getHolder().addCallback(callback);
	}

	@Override
	public void setEffect(String effect) {
	}
}
