package me.papa.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import me.papa.widget.image.PaImageView;

/**
 * PaImageView drawn with bitmap filtering and anti-aliasing, so it stays smooth inside rotated
 * photo frames. It can also show a local photo, by file path or content/file uri, scaled down to
 * the screen size.
 */
public class AntiAliasImageView extends PaImageView {

	private final PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
			Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

	private boolean playGradientAnimation = true;

	public AntiAliasImageView(Context context) {
		super(context);
	}

	public AntiAliasImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AntiAliasImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(drawFilter);
		super.onDraw(canvas);
	}

	/**
	 * Whether a local photo fades in (the default) or appears at once.
	 */
	public void setPlayGradientAnimation(boolean playGradientAnimation) {
		this.playGradientAnimation = playGradientAnimation;
	}

	/**
	 * Shows a local photo and reports it to the load listener once laid out. The path may be a
	 * plain file path or a file:// or content:// uri.
	 */
	public void setLocalImage(String path) {
		url = path;
		Bitmap bitmap = decodeLocalImage(path);
		if (bitmap == null) {
			return;
		}
		loaded = true;
		if (playGradientAnimation) {
			TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(android.graphics.Color.TRANSPARENT),
					new BitmapDrawable(getResources(), bitmap)});
			setImageDrawable(transitionDrawable);
			transitionDrawable.startTransition(200);
		} else {
			setImageBitmap(bitmap);
		}
		final OnLoadListener listener = loadListener;
		if (listener == null) {
			return;
		}
		// A caller may draw this view from onLoad, so the load is reported once the view shows the
		// photo at its size: at once if laid out with no layout pending, else after the next layout.
		if (ViewCompat.isLaidOut(this) && !isLayoutRequested()) {
			listener.onLoad(bitmap, path);
		} else {
			addOnLayoutChangeListener(new OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom,
						int oldLeft, int oldTop, int oldRight, int oldBottom) {
					removeOnLayoutChangeListener(this);
					listener.onLoad(bitmap, path);
				}
			});
			requestLayout();
		}
	}

	private Bitmap decodeLocalImage(String path) {
		if (path == null) {
			return null;
		}
		int maxSize = Math.max(getResources().getDisplayMetrics().widthPixels,
				getResources().getDisplayMetrics().heightPixels);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(path, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= maxSize || options.outHeight / (sampleSize * 2) >= maxSize) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return decode(path, options);
	}

	private Bitmap decode(String path, BitmapFactory.Options options) {
		if (path.startsWith("content://") || path.startsWith("file://")) {
			InputStream in = null;
			try {
				in = getContext().getContentResolver().openInputStream(Uri.parse(path));
				return BitmapFactory.decodeStream(in, null, options);
			} catch (IOException e) {
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// closed anyway
					}
				}
			}
		}
		return BitmapFactory.decodeFile(path, options);
	}
}
