/*
 * Receives JPEG bytes from the camera and writes them to a file, either under
 * baseDirectory/folderName with a timestamped name or in app-private storage with a random name.
 * It remembers the path and then calls the callback. getPicture later reads that file and crops it
 * to a square of the shorter side. It rotates the square by 90 degrees when rotate is positive,
 * then flips it if asked. getPicture returns null until a picture has been saved or if reading
 * fails.
 */
package me.papa.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Random;

import me.papa.camera.util.ImageCodec;

public class PictureCapturer implements Camera.PictureCallback {
	private Context context;
	private boolean saveToExternal;
	private String folderName, baseDirectory;
	private String filePath;

	private PapaCameraInfo cameraInfo;
	
	private PictureTakenCallback callback;

	public PictureCapturer(Context context, PapaCameraInfo cameraInfo,
			boolean saveToExternal, String baseDirectory, String folderName,
			PictureTakenCallback callback) {
		this.context = context;
		this.cameraInfo = cameraInfo;
		this.saveToExternal = saveToExternal;
		this.baseDirectory = baseDirectory;
		this.folderName = folderName;
		this.callback = callback;
	}

	public Bitmap getPicture() {
		if (filePath != null) {
			// log the image orientation
			{
				String file = filePath;
				int orientation = 1;
				try {
					ExifInterface exif = new ExifInterface(file);
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);

					Log.i("PictureCapturer",
							"image orentation: " + orientation);

				} catch (IOException e) {
					Log.w("PictureCapturer",
							"read exif error: " + file, e);
				}
			}

			// read image from file
			FileInputStream in = null;
			try {
				// Private files are opened by bare name, matching how onPictureTaken wrote them
				// with openFileOutput.
				if (saveToExternal) {
					in = new FileInputStream(filePath);
				} else {
					in = context.openFileInput(filePath);
				}
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				// crop to square
				if (width != height || cameraInfo.getRotate() > 0 || cameraInfo.isFlip()) {
					int[] pixels = new int[width * height];
					bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
					// The original is recycled once its pixels are copied, freeing it before the
					// square copy is built.
					bitmap.recycle();

					// E.g. a 3264x2448 photo is cropped to 2448x2448.
					int croppedSize = Math.min(width, height);

					int[] returnPixels = new int[croppedSize * croppedSize];

					Log.i("PictureCapturer",
							"crop image to: " + croppedSize + "x"
									+ croppedSize);
					ImageCodec.crop(pixels, returnPixels, width, height,
							croppedSize, croppedSize);

					// Any positive rotate turns the square by exactly 90 degrees, and rotation
					// happens before the flip, unlike the view finders.
					if (cameraInfo.getRotate() > 0) {
						ImageCodec.rotate(returnPixels, 90, croppedSize, croppedSize);
					}
					
					if(cameraInfo.isFlip()) {
						ImageCodec.flip(returnPixels, croppedSize, croppedSize);
					}
					bitmap = Bitmap.createBitmap(croppedSize, croppedSize,
							Bitmap.Config.ARGB_8888);
					bitmap.setPixels(returnPixels, 0, croppedSize, 0, 0, croppedSize,
							croppedSize);
				}

				return bitmap;
			} catch (IOException e) {
				Log.w("PictureCapturer",
						"read fail fail: " + this.filePath, e);
				// Only IOException is caught here; the finally block still closes the stream.
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		} else {
			return null;
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		FileOutputStream out = null;
		try {
			if (saveToExternal) {
				String timeStamp = DateFormat.format("yyyyMMdd-HHmmss",
						new Date()).toString();
		
				// find a file name that is not taken yet
				int index = 1;
				// Appends -1, -2 and so on until the name is free, e.g. a second shot within the
				// same second becomes -2.
				while (true) {
					this.filePath = baseDirectory + "/" + this.folderName + "/"
							+ timeStamp + "-" + index + ".jpg";
		
					if (!new File(this.filePath).exists())
						break;
					index++;
				}
		
				// The folder must already exist; otherwise a FileNotFoundException is logged and
				// the callback is not called.
				out = new FileOutputStream(this.filePath);
	
				Log.d("PictureCapturer",
						"save file to sd card: " + this.filePath);
		
			} else {
		
				// Yields papa_img0.jpg to papa_img9999.jpg with no existence check, so
				// MODE_PRIVATE truncates and replaces an earlier file of the same name.
				this.filePath = "papa_img"
						+ new Random(System.currentTimeMillis()).nextInt(10000)
						+ ".jpg";
		
				out = context.openFileOutput(filePath, Context.MODE_PRIVATE);
	
				Log.d("PictureCapturer",
						"save file to internal storage: " + this.filePath);
			}
	
			if (out != null) {
				out.write(data);
				out.flush();
			}
			// Runs only after the bytes are written and flushed. On an IOException it is skipped,
			// but filePath may already be set.
			callback.onPictureSaved();
		} catch (IOException e) {
			Log.w("PictureCapturer",
					"save file fail: " + this.filePath, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Notified once a captured picture has been written, so getPicture can then read it.
	 */
	public interface PictureTakenCallback {
		public void onPictureSaved();
	}
}
