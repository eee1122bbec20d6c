/*
 * Displays an image that may already be on hand while a url is loaded through PaImageCache,
 * routing load events through one shared BitmapCallback. Both load methods install that callback
 * and a progress listener, may report an already-held bitmap to loadListener at once, and only
 * then call setUrl. The callback keeps only results whose url equals the view's current url,
 * stores the bitmap in imageBitmap, and either fades it in or sets it directly depending on
 * bitmapLoaded. bitmapLoaded is set by the load methods and read by the callback; the shown code
 * never clears it.
 */
package me.papa.widget;

import me.papa.widget.image.PaImageView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import me.papa.AppContext;
import me.papa.cache.PaImageCache;
import me.papa.utils.StringUtils;

/**
 * 可先显示已缓存图片、再按url加载的图片控件
 */
public class PaPerLoadImageView extends ClickablePaImageView {
    /**
     * True once a ready bitmap was passed in or found in the cache; a later result for the url is
     * then set directly instead of fading in.
     */
    boolean bitmapLoaded;
    /**
     * Last bitmap delivered for the current url, or the cached bitmap assigned by a progress
     * listener; returned by getImageBitmap and reported by onFinished.
     */
    public Bitmap imageBitmap;
    /**
     * 图片加载回调
     */
    private PaImageCache.BitmapCallback bitmapCallback = new PaImageCache.BitmapCallback() {

        @Override
        public final void onFinished() {
            // Reports whatever imageBitmap holds at this point, which is still null if no bitmap
            // has arrived yet.
            loaded = true;
            if (loadListener != null) {
                loadListener.onLoad(imageBitmap, url);
            }
        }

        @Override
        public final void onBitmapLoaded(String url, Bitmap bitmap, boolean isCallback) {
            // Results for any url other than the view's current one leave the stored bitmap,
            // displayed image and listener untouched.
            if (StringUtils.equals(PaPerLoadImageView.this.url, url)) {
                imageBitmap = bitmap;
                loaded = true;
								// Fades from transparent to the bitmap over 200 ms only when the
								// result comes as a callback and no bitmap was supplied up front;
								// isCallback true with bitmapLoaded false gives the fade, while
								// bitmapLoaded true swaps the bitmap in at once.
								if (isCallback && !bitmapLoaded) {
                    Drawable[] color = {
                            new ColorDrawable(Color.TRANSPARENT),
                            new BitmapDrawable(getContext().getResources(), bitmap)};
                    TransitionDrawable transitionDrawable = new TransitionDrawable(color);
                    setImageDrawable(transitionDrawable);
                    transitionDrawable.startTransition(200);
                } else {
                    setImageBitmap(bitmap);
                }
                // The task for this url has delivered its bitmap, so the reference kept by
                // onTaskStarted is dropped.
                loadTask = null;
                if (loadListener != null) {
                    loadListener.onLoad(bitmap, url);
                }
            }
        }

        @Override
        public final void onTaskStarted(PaImageCache.LoadBitmapTask task) {
            // A task started for a url the view has since moved away from is not kept.
            if (StringUtils.equals(url, task.getUrl())) {
                loadTask = task;
            }
        }

        @Override
        public final void onProgress(String url, int progress) {
            // Progress stops being forwarded once onBitmapLoaded or onFinished has set loaded.
            if (!loaded && PaPerLoadImageView.this.url.equals(url) && progressListener != null) {
                progressListener.onProgress(progress);
            }
        }
    };


    public PaPerLoadImageView(Context context) {
        super(context);
    }

    public PaPerLoadImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaPerLoadImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 通过图片url、已经缓存好的bitmap、下载监听对象加载图片
     */
    public final void loadImageWithBitmap(String url, Bitmap bitmap,
                                          PaImageView.OnProgressListener progressListener) {
        setCallback(bitmapCallback);
        setProgressListener(progressListener);
        // The supplied bitmap is not drawn here; it only marks the view as already holding an
        // image and is reported to loadListener before setUrl runs.
        if (bitmap != null) {
						bitmapLoaded = true;
            if (loadListener != null) {
                loadListener.onLoad(bitmap, url);
            }
        }
        setUrl(url);
    }

    public final void loadImageFromCache(String url, String[] imageKeys) {
        setCallback(bitmapCallback);
        if (imageKeys != null) {
            final Bitmap bitmap = PaImageCache.getInstance(getContext()).getBitmap(imageKeys);
            // With a cached bitmap, each progress event puts it back on screen and stores it in
            // imageBitmap; without one an empty BitmapDrawable is shown.
            setProgressListener(new PaImageView.OnProgressListener() {

                @Override
                public final void onProgress(int progress) {
                    if (bitmap != null) {
                        imageBitmap = bitmap;
                        setImageBitmap(bitmap);
                    } else {
                        setImageDrawable(new BitmapDrawable(AppContext.getContext()
                            .getResources()));
                    }
                }
            });
            if (bitmap != null) {
								bitmapLoaded = true;
                if (loadListener != null) {
                    loadListener.onLoad(bitmap, url);
                }
            }
        } else {
            setProgressListener(new PaImageView.OnProgressListener() {
                @Override
                public final void onProgress(int progress) {
                    setImageDrawable(new BitmapDrawable(AppContext.getContext().getResources()));
                }
            });
        }
        setUrl(url);
    }

    public final void setUrl(String url, Bitmap bitmap, PaImageView.OnProgressListener progressListener) {
        loadImageWithBitmap(url, bitmap, progressListener);
    }

    /**
     * 获取加载的bitmap对象
     */
    public Bitmap getImageBitmap() {
        return imageBitmap;
    }
}
