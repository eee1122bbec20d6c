/*
 * Callback delivering the chosen image as a Bitmap together with its Uri.
 */
package me.papa.listener;

import android.graphics.Bitmap;
import android.net.Uri;

public interface OnSelectImageResultCallback {
	public void onResult(Bitmap bitmap, Uri uri);
}
