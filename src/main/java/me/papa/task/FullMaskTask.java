/*
 * Blurs a bitmap on a background thread and sets the result as the background of a target view
 * group on the UI thread. The blurred bitmap is kept in a field, exposed through getBitmap, and
 * recycled before a new one replaces it.
 */
package me.papa.task;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.utils.BitmapUtil;

public class FullMaskTask extends BaseAsyncTask<Bitmap, Bitmap, Bitmap> {
	private ViewGroup target;
	private boolean keepSize;
	private Bitmap blurred;

	public FullMaskTask(ViewGroup target) {
		this.target = target;
	}

	public FullMaskTask(ViewGroup target, boolean keepSize) {
		this.target = target;
		this.keepSize = keepSize;
	}

	protected Bitmap blurBitmap(Bitmap... params) {
		if (this.isCancelled()) {
			return null;
		}
		Bitmap original = params[0];
		int screenWidth = 0, screenHeight = 0;
		// keepSize keeps the source size; otherwise the height is kept and the width follows the
		// screen's aspect ratio. For example, 800 tall on a 1080x1920 screen gives 800*1080/1920 =
		// 450 wide, and multiplying first avoids integer rounding to zero.
		if (keepSize) {
			screenWidth = original.getWidth();
			screenHeight = original.getHeight();
		} else {
			screenHeight = original.getHeight();
			screenWidth = screenHeight * PapaApplication.getScreenWidth()
					/ PapaApplication.getScreenHeight();
		}
		if (blurred != null && !blurred.isRecycled()) {
			blurred.recycle();
		}
		blurred = BitmapUtil.fullBlur(original, screenWidth, screenHeight);

		return blurred;
	}

	protected void applyBackground(Bitmap result) {
		// A null result, which a cancelled task returns, leaves the background unchanged.
		if (target != null && result != null) {
			target.setBackgroundDrawable(new BitmapDrawable(AppContext
					.getResources(), result));
		}

	}

	@Override
	protected Bitmap doInBackground(Bitmap... params) {
		return blurBitmap(params);
	}

	public Bitmap getBitmap() {
		return blurred;
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		applyBackground(result);
	}
}
