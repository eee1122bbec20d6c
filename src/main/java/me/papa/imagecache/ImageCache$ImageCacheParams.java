package me.papa.imagecache;

/**
 * Settings of one ImageCache: the folder name under the cache path and the two size limits in
 * bytes.
 */
public class ImageCache$ImageCacheParams {
    public String uniqueName;
    public int memCacheSize = 5 * 1024 * 1024;
    public int diskCacheSize = 10 * 1024 * 1024;

    public ImageCache$ImageCacheParams(String uniqueName) {
        this.uniqueName = uniqueName;
    }
}
