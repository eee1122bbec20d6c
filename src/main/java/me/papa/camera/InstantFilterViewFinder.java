/*
 * Turns camera preview frames into OpenGL ES 2.0 textures. Each frame is decoded from YUV and
 * cropped to a square of the shorter side. It is then flipped and rotated per cameraInfo and
 * resized to the power of two nearest that side. The result is handed to the renderer as a bitmap,
 * followed by requestRender. setCameraInfo must come before the first frame, and setEffect passes
 * the effect name to the renderer.
 */
package me.papa.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import me.papa.camera.util.ImageCodec;
import me.papa.camera.view.ES20SquareWithTextureRenderer;

public class InstantFilterViewFinder extends GLSurfaceView implements
		Camera.PreviewCallback, PapaViewFinder {
	private int[] sourcePixels;
	private int[] croppedPixels;
	private int[] scaledPixels;

	private PapaCameraInfo cameraInfo;

	private ES20SquareWithTextureRenderer renderer;

	protected InstantFilterViewFinder(Context context) {
		super(context);
		// The ES version must be chosen before setRenderer.
		setEGLContextClientVersion(2);
		renderer = new ES20SquareWithTextureRenderer();
		setRenderer(renderer);
		// The view redraws only when requestRender is called, which happens once per handled
		// frame.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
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
		// A zero dimension would give empty buffers, so the frame is dropped.
		if (cameraInfo.getPreviewWidth() == 0
				|| cameraInfo.getPreviewHeight() == 0) {
			Log.w("InstantFilterViewFinder",
					"no preview size, call setPreviewSize first!");
			return;
		}

		// create buffer for image
		if (sourcePixels == null) {
			synchronized (this) {
				if (sourcePixels == null) {
					// A YUV420SP frame holds 1.5 bytes per pixel, so data.length ints leave room
					// for one int per pixel.
					sourcePixels = new int[data.length];
				}
			}
		}
		synchronized (renderer) {
			ImageCodec.decodeYUV420SP(data, sourcePixels,
					cameraInfo.getPreviewWidth(), cameraInfo.getPreviewHeight());
			int previewSize = Math.min(cameraInfo.getPreviewWidth(),
					cameraInfo.getPreviewHeight());
			// pick the power of two closest to the preview size as texture size
			int diff = Integer.MAX_VALUE;
			int bestPow = 256;
			int pow;
			// Tries 2 to 512; for a 480 side, 256 is off by 224 and 512 by 32, so 512 wins. A
			// strict < keeps the smaller power on a tie, and any side above 512 still gets 512.
			for (int i = 1; i < 10; i++) {
				pow = (int) java.lang.Math.pow(2, i);
				int d = Math.abs(previewSize - pow);
				if (d < diff) {
					diff = d;
					bestPow = pow;
				}
			}

			int textureSize = bestPow;

			// alloc buffer for processing
			if (croppedPixels == null) {
				// Allocated once, so the preview size must not change between frames.
				croppedPixels = new int[previewSize * previewSize];
				scaledPixels = new int[textureSize * textureSize];
			}

			Log.v("InstantFilterViewFinder",
					"previewSize: " + previewSize + ", textureSize: "
							+ textureSize);

			ImageCodec.crop(sourcePixels, croppedPixels,
					cameraInfo.getPreviewWidth(),
					cameraInfo.getPreviewHeight(), previewSize, previewSize);

			int[] outputPixels = croppedPixels;

			if (cameraInfo.isFlip()) {
				ImageCodec.flip(outputPixels, previewSize, previewSize);
			}

			if (cameraInfo.getRotate() != 0) {
				ImageCodec.rotate(outputPixels, cameraInfo.getRotate(),
						previewSize, previewSize);
			}

			// E.g. a 480 square is scaled to 512 here; an exact power of two skips the resize.
			if (textureSize != previewSize) {
				ImageCodec.resize(outputPixels, scaledPixels, previewSize,
						previewSize, textureSize, textureSize);
				outputPixels = scaledPixels;
			}

			Bitmap bitmap = Bitmap.createBitmap(textureSize, textureSize,
					Bitmap.Config.ARGB_8888);
			bitmap.setPixels(outputPixels, 0, textureSize, 0, 0, textureSize,
					textureSize);

			// A new bitmap is built for every frame and passed to the renderer while its monitor
			// is held.
			renderer.setTexture(bitmap);
		}
		requestRender();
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
		renderer.setCurveEffectName(effect);
	}
}
