package me.papa.imagecache;

/**
 * Called after a bitmap has been set on the view; on a cache hit it runs synchronously.
 */
public interface PapaImageCache$LoadImageListener {
    public abstract void onImageLoaded();

}
