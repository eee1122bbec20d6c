/*
 * Opens a system image chooser, turns its result into a URI and hands that URI to CropUtil's crop
 * intents, and separately decodes a local image file, downsampled toward a target width and
 * rotated upright from its EXIF orientation. Callers first call show with a request code and an
 * optional output file, then pass the returned Intent and the same file to a handle or import
 * method, which starts the crop activity. Sample sizes come from calculateSampleSize, whose first
 * guess computeSampleSize then raises until both sides fit.
 */
package me.papa.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.IOException;

import me.papa.AppContext;
import me.papa.R;
import me.papa.model.LocalImageSize;

public class GalleryUtil {
	
	/**
	 * Raises the factor until both w and h divided by it are at most maxSize, doubling in
	 * power-of-two mode and otherwise adding one. Example: w=4000, h=3000, maxSize=1000, starting
	 * at 3: 4000/3=1333 is too big, so it becomes 4, and 4000/4=1000 stops the loop, returning 4.
	 */
	private static int computeSampleSize(int maxSize, int w, int h, int inSampleSize, boolean powerOf2SampleSize) {
		while (w / inSampleSize > maxSize || h / inSampleSize > maxSize) {
			if (powerOf2SampleSize) {
				inSampleSize *= 2;
			} else {
				++inSampleSize;
			}
		}
		
		return inSampleSize;
	}
	
	/**
	 * Makes a first guess at the factor, clamps it to at least 1, and lets computeSampleSize raise
	 * it until both sides fit.
	 */
	private static int calculateSampleSize(LocalImageSize size, boolean powerOf2SampleSize, int maxSize) {
		int w = size.getWidth();
		int h = size.getHeight();
		
		int inSampleSize = 1;
		if (powerOf2SampleSize) {
			int halfWidth = w / 2;
			int halfHeight = h / 2;
			while (halfWidth / inSampleSize > maxSize && halfHeight / inSampleSize > maxSize) {
				inSampleSize *= 2;
			}
		} else {
			// Example: 4000x3000 with maxSize 1000 gives min(4,3)=3, which computeSampleSize then
			// raises to 4.
			inSampleSize = Math.min(w/maxSize, h/maxSize);
		}
		
		if (inSampleSize < 1) {
			inSampleSize = 1;
		}
		
		return computeSampleSize(maxSize, w, h, inSampleSize, powerOf2SampleSize);
	}
	
	private static Intent buildGetContentIntent(final File outputFile) {
		
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		intent.setType("image/*");
		// With a null file the intent is a bare image picker; a file adds the output URI and JPEG
		// format extras.
		if (outputFile != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
		}
		
		return intent;
	}
	
	/**
	 * data must be non-null; if both its URI and outputFile are null, this returns null.
	 */
	private static Uri getResultUri(Intent data, File outputFile) {
		Uri uri = data.getData();
		// Fall back to the output file when the result carries no usable URI
		if ((outputFile != null && uri == null) || (uri != null && uri.toString().length() == 0)) {
			uri = Uri.fromFile(outputFile);
		}

		return uri;
	}
	
	/**
	 * Returns null when the file is missing.
	 */
	public static Bitmap getBitmap(String picturePath, int width) {
		Bitmap originalBitmap = null;

		// Check to see if file actually exists
		if (new File(picturePath).exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// This first decode only fills outWidth and outHeight, without allocating pixels.
			options.inJustDecodeBounds = true;
			
			BitmapFactory.decodeFile(picturePath, options);
			// The target is capped at the real width, so smaller images decode at factor 1;
			// 4000x3000 with width 1000 decodes to 1000x750.
			options.inSampleSize = calculateSampleSize(new LocalImageSize(options.outWidth, options.outHeight), false, (width > options.outWidth) ? options.outWidth : width);
			
			options.inJustDecodeBounds = false;
			originalBitmap = BitmapFactory.decodeFile(picturePath, options);
			
			try {
				ExifInterface ei = new ExifInterface(picturePath);
				int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

				// -1 means no rotation, so normal or flipped orientations keep the bitmap as
				// decoded.
				int degree = -1;
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
				}
				
				if (degree != -1) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					// For 90 or 270 degrees the new bitmap has its width and height swapped.
					originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), matrix, true);
				}
				
			} catch (IOException e) {
				// If the EXIF data can't be read, the unrotated bitmap is still returned.
				e.printStackTrace();
			}
		}

		return originalBitmap;
	}
	
	public static Uri handleActivityResult(Intent data, File outputFile) {
		return getResultUri(data, outputFile);
	}
	
	public static void handleActivityResult(Activity fragmentActivity, Intent data, File outputFile, int cropHandler) {
		Uri uri = getResultUri(data, outputFile);

		// cropHandler is both passed to the crop intent and used as the request code.
		fragmentActivity.startActivityForResult(CropUtil.constructCropIntent(fragmentActivity, uri,
				cropHandler), cropHandler);
	}
	
	public static void handleFragmentResult(Fragment fragment, Intent data, File outputFile, int cropHandler) {
		try {
			Uri uri = getResultUri(data, outputFile);

			fragment.startActivityForResult(CropUtil.constructCropIntent(fragment.getActivity(), uri,
					cropHandler), cropHandler);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void handleFragmentResult(Fragment fragment, Intent data, File outputFile, final int cropHandler, int width, int height) {
		try {
			Uri uri = getResultUri(data, outputFile);

			// Here cropHandler is only the request code; width and height shape the crop, and any
			// exception is printed, so no crop starts.
			fragment.startActivityForResult(CropUtil.constructCropIntentForImage(fragment.getActivity(), uri,
					width, height), cropHandler);
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	public static void handlePickImageResult(Fragment fragment, Intent data, String picturePath, int cropHandler) {
        Uri uri = Uri.parse(picturePath);

        fragment.startActivityForResult(CropUtil.constructCropIntent(fragment.getActivity(), uri,
                cropHandler), cropHandler);
    }
	
	public static void show(Activity activity, int captureHandler, File outputFile) {
		activity.startActivityForResult(Intent.createChooser(buildGetContentIntent(outputFile), AppContext.getString(R.string.capture_source)), captureHandler);
	}
	
	public static void show(Fragment fragment, int captureHandler, File outputFile) {
		// Unlike the Activity variant, nothing opens when this check fails, and the caller gets no
		// signal.
		if (FileUtils.isSdcardValid(fragment.getActivity())) {
			fragment.startActivityForResult(Intent.createChooser(buildGetContentIntent(outputFile), fragment.getResources().getString(R.string.capture_source)), captureHandler);
		}
	}
	

	public static void importFromIntent(Fragment fragment, Intent data, File outputFile, int cropHandler) {
		// Uses the four-argument fragment variant, so the crop is built from cropHandler, not from
		// a size.
		handleFragmentResult(fragment, data, outputFile, cropHandler);
	}
}
