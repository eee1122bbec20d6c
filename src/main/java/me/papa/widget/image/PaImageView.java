/*
 * ImageView that loads its bitmap by URL through the shared PaImageCache. load detaches any
 * earlier task's callback, records the url and asks the cache for the bitmap. The cache reports
 * through callback, which applies a bitmap only if its url is still the current one, so a late
 * result for an earlier url is ignored. onTaskStarted keeps the running task, so a later load,
 * initOriginalDrawable or detaching from the window can remove the callback from it. Load and
 * progress events are passed on to optional listeners.
 */
package me.papa.widget.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import me.papa.AppContext;
import me.papa.cache.PaImageCache;
import me.papa.cache.PaImageCache.BitmapCallback;
import me.papa.cache.PaImageCache.LoadBitmapTask;
import me.papa.utils.StringUtils;

public class PaImageView extends ImageView {
	protected String url;
	protected OnLoadListener loadListener;
	/**
	 * The default shows originalDrawable on each progress report, so the previous image gives way
	 * to the placeholder while a new one downloads.
	 */
	protected OnProgressListener progressListener = new OnProgressListener() {
		@Override
		public void onProgress(int progress) {
			if (originalDrawable != null) {
				setImageDrawable(originalDrawable);
			}
		}
	};
	
	private BitmapCallback callback = new BitmapCallback() {
		@Override
		public void onBitmapLoaded(String url, Bitmap bitmap, boolean animate) {
			if (StringUtils.equals(PaImageView.this.url, url)) {
				loaded = true;
				// With animate, the bitmap fades in from transparent over 200 ms through a
				// TransitionDrawable; otherwise it is set at once.
				if (animate) {
					Resources res = getContext().getResources();
	    			TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[] {
	    				new ColorDrawable(android.graphics.Color.TRANSPARENT),
	    				new BitmapDrawable(res, bitmap)
	    			});
	    			setImageDrawable(transitionDrawable);
	    			transitionDrawable.startTransition(200);
				} else {
					setImageBitmap(bitmap);
				}
				// The finished task is dropped so cancelLoad will not detach from it.
				loadTask = null;
				if (loadListener != null) {
					loadListener.onLoad(bitmap, url);
				}
			}
		}

		@Override
		public void onTaskStarted(LoadBitmapTask task) {
			// Here url is the view's current url, so tasks for other urls are not kept.
			if (StringUtils.equals(url, task.getUrl())) {
				loadTask = task;
			}
		}

		@Override
		public void onProgress(String url, int progress) {
			// Reports stop once loaded and are ignored for other urls.
			if (!loaded && PaImageView.this.url.equals(url)
					&& progressListener != null) {
				progressListener.onProgress(progress);
			}
		}

		@Override
		public void onFinished() {
			// Unlike onBitmapLoaded, this does not check the url. No bitmap comes with it.
			loaded = true;
			if (loadListener != null) {
				loadListener.onLoad(null, url);
			}
		}
	};

	private Drawable originalDrawable;
	protected LoadBitmapTask loadTask;
	protected boolean loaded = false;
	protected boolean reportProgress = false;
	
	public void setUrl(String url) {
		// Animates the fade-in by default.
		load(url, true);;
	}

	public void setUrl(String url, boolean animate) {
		load(url, animate);
	}

	/**
	 * Shows the first cached image of placeholderKeys (e.g. a smaller size of the same picture)
	 * while url loads.
	 */
	public void setUrl(String url, String[] placeholderKeys) {
		Bitmap cached = placeholderKeys == null ? null
				: PaImageCache.getInstance(getContext()).getBitmap(placeholderKeys);
		if (cached != null) {
			setImageBitmap(cached);
		}
		// Fades in only when no cached placeholder was shown, because the transition starts from
		// transparent and would blank the placeholder first.
		load(url, cached == null);
	}

	public PaImageView(Context context) {
		super(context);
		initPlaceholder();
	}
	
	public PaImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPlaceholder();
	}
	
	public PaImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPlaceholder();
	}
	
	protected void initPlaceholder() {
		// A BitmapDrawable with no bitmap, serving as a blank placeholder.
		originalDrawable = new BitmapDrawable(AppContext.getContext().getResources());
	}

	/**
	 * Drops the url and any running load and shows the placeholder drawable.
	 */
	public void initOriginalDrawable() {
		cancelLoad();
		url = null;
		loaded = false;
		setImageDrawable(originalDrawable);
	}
	
	private void cancelLoad() {
		if (loadTask != null) {
			loadTask.removeCallback(callback);
			loadTask = null;
		}
	}
	
	
	public final void load(String url, boolean animate) {
		cancelLoad();
		loaded = false;
		this.url = url;
		// reportProgress is read here, so a change to it applies from the next load on.
		PaImageCache.getInstance(getContext()).loadBitmap(url, callback, reportProgress, animate);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Detaching from the window stops the cache from calling back into this view.
		cancelLoad();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setCallback(BitmapCallback callback) {
		// cancelLoad removes whichever callback is current, so replace it only while no load is
		// running.
		this.callback = callback;
	}
	
	public void setOnLoadListener(OnLoadListener listener) {
		this.loadListener = listener;
	}
	
	public void setBitmap(Bitmap bitmap) {
		if (bitmap != null){
			setImageBitmap(bitmap);
		}
	}
	
	public String getUrl() {
		return url;
	}

	public void setReportProgress(boolean reportProgress) {
		this.reportProgress = reportProgress;
	}

	public void setProgressListener(OnProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	public void setOriginalDrawable(Drawable originalDrawable) {
		this.originalDrawable = originalDrawable;
	}

	public interface OnLoadListener {
		void onLoad(Bitmap bitmap, String url);
	}
	
	public interface OnProgressListener {
		void onProgress(int progress);
	}
}
