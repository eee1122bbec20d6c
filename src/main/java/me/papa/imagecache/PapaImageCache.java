/*
 * Loads remote images into ImageViews through one process-wide instance that tries a memory cache,
 * then a disk cache, then an HTTP download. On a miss, displayImage puts an AsyncDrawable into the
 * view that holds a weak reference to a new BitmapWorkerTask, then starts the task;
 * cancelPotentialWork later reads that drawable back to cancel or keep earlier work for the same
 * view. Background loading enters through loadBitmap, which downloads the URL into a separate
 * "http" disk cache file and decodes it at screen size. Every decode shares one static
 * BitmapFactory.Options, which is why decoding is synchronized.
 */
package me.papa.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.widget.ImageView;

import ch.boye.httpclientandroidlib.HttpEntity;
import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.HttpStatus;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.impl.conn.tsccm.ThreadSafeClientConnManager;
import ch.boye.httpclientandroidlib.params.BasicHttpParams;
import ch.boye.httpclientandroidlib.params.HttpConnectionParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import me.papa.AppContext;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.ViewUtils;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import java.lang.ref.WeakReference;

public class PapaImageCache {
    private static final String TAG = "PapaImageCache";

    boolean                 paused = false;

    private boolean         enabled = true;

    private Bitmap          placeholder;

    // Reference to the ImageCache object
    ImageCache              imageCache;

    protected Context       context;
    /**
     * Shared by every decode on every thread; its flags are changed per call in
     * decodeSampledBitmapFromFile, so access to it must stay inside that synchronized method.
     */
    static             final BitmapFactory.Options               decodeOptions = new BitmapFactory.Options();

    static {
        decodeOptions.inPurgeable = true; // Tell to gc that whether it needs free memory, the Bitmap can be cleared
        decodeOptions.inInputShareable = false; // Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
    }

    /**
     * Created lazily by getInstance; holds the Context of the first caller for the life of the
     * process.
     */
    private static PapaImageCache instance;

    /**
     * If the constructor throws, the exception is only printed and instance stays null, so
     * getInstance returns null and the next call tries again.
     */
    private static synchronized void initInstance(Context context) {
        try {
            instance = new PapaImageCache(context);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check runs outside the lock, so two threads arriving together can each build an
     * instance and the later assignment wins.
     */
    public static PapaImageCache getInstance(Context context) {
        if(instance == null) {
            initInstance(context);
        }
        return instance;
    }

    /**
     * One client shared by all downloads; its connection manager lets several threads download at
     * once.
     */
    private DefaultHttpClient httpClient;

    private PapaImageCache(Context context) {
        this.context = context;
        ThreadSafeClientConnManager tscm = new ThreadSafeClientConnManager();
        // Pool caps are equal, so at most 10 connections are open at once, all of which may go to
        // the same host.
        tscm.setDefaultMaxPerRoute(10);
        tscm.setMaxTotal(10);

        BasicHttpParams basicHttpParams = new BasicHttpParams();
        HttpConnectionParams.setTcpNoDelay(basicHttpParams, true);
        // Both the connect and read timeouts are 10 seconds, so a stalled server fails the
        // download with an IOException instead of blocking a worker indefinitely.
        HttpConnectionParams.setConnectionTimeout(basicHttpParams, 10000);
        HttpConnectionParams.setSoTimeout(basicHttpParams, 10000);

        httpClient = new DefaultHttpClient(tscm, basicHttpParams);
        // Network type 1 goes through the host proxy
        if(NetworkUtil.getNetworkType(AppContext.getContext()) == 1) {
            HttpHost httpHost=new HttpHost(NetworkUtil.getHostIp(),NetworkUtil.getHostPort());
            httpClient.getParams().setParameter("http.route.default-proxy",httpHost);
        }

        // Decoded bitmaps live in this "images" cache, separate from the "http" directory where
        // downloadBitmapToFile keeps raw response bodies.
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams("images");
        cacheParams.memCacheSize  = 30 * 1024 * 1024; // 30MB
        cacheParams.diskCacheSize = 30 * 1024 * 1024;
        imageCache = new ImageCache(context, cacheParams);;
    }


    /**
     * Picks a power-free sample factor: a rounded ratio of one side, then raised until the sampled
     * pixel count is at most twice the requested area. Example: 2000x1000 with a request of
     * 480x800 gives round(1000/800)=1; 2,000,000 pixels exceeds the cap of 768,000, so it rises to
     * 2, where 500,000 fits, and 2 is returned.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the request on both sides keeps a factor of 1 and is decoded at
        // full size.
        if (height > reqHeight || width > reqWidth) {

            if (width > height) {
                inSampleSize = Math.round((float)height / (float)reqHeight);
            } else {
                inSampleSize = Math.round((float)width / (float)reqWidth);
            }

            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while ((totalPixels / (inSampleSize * inSampleSize)) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns null on any failure, since every exception is caught and only logged.
     */
    private static synchronized Bitmap decodeSampledBitmapFromFile(String filename, int width, int height) {
        Bitmap bitmap = null;
        InputStream is = null;
        byte[] data;


        try {
            is = new FileInputStream(filename);
            // The whole file is held in memory as one array before decoding.
            data = readStreamToBytes(is);

            // Below API 11 the bitmap is decoded with a sample size fitted to the requested size
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On API 11 and above the requested width and height are ignored and the shared
                // options, including inPurgeable, are not applied.
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } else {
                decodeOptions.inJustDecodeBounds = true;
                // Bounds-only pass reads the file a second time just to fill outWidth and
                // outHeight without allocating pixels.
                BitmapFactory.decodeFile(filename, decodeOptions);
                decodeOptions.inSampleSize = calculateInSampleSize(decodeOptions, width, height);
                // Must be reset before the real decode; left true, the decode would return no
                // bitmap and the next caller would inherit bounds-only mode.
                decodeOptions.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, decodeOptions);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "filename=" + filename);
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

    /**
     * Copies in 4096-byte chunks until end of stream; an empty stream yields a zero-length array.
     */
    private static byte[] readStreamToBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 4096;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    /**
     * The key is treated as a URL: the file comes from the download cache, fetching it over the
     * network if needed, and is decoded against the screen dimensions.
     */
    private Bitmap loadBitmapFromDisk(String key) {
        Bitmap bitmap = null;
        try {
            File file = downloadBitmapToFile(context,key);
            if(file!=null)
                bitmap= decodeSampledBitmapFromFile(file.toString(), ViewUtils.getScreenWidth(context), ViewUtils.getScreenHeight(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Returns null when the view is null, shows something other than an AsyncDrawable, or the task
     * has already been garbage collected.
     */
    static BitmapWorkerTask getBitmapWorkerTask2(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    static void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    // Whether a network connection is available or being established
    static boolean checkConnection() {
        final NetworkInfo networkInfo = ((ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        Log.d(TAG, "checkConnection - no connection found");
        return false;
    }

    /**
     * Returns true when the caller should start a new task. A running task for equal data is left
     * alone and false is returned, so the same image is not loaded twice; a task for different or
     * null data is cancelled first.
     */
    private static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask2(imageView);
        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel();
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * Both lookups use String.valueOf(data), so a null data becomes the key "null". The disk
     * lookup runs in the caller's thread.
     */
    public final Bitmap getBitmap(Object data) {
        Bitmap bitmap = null;
        if (imageCache != null) {
            bitmap = imageCache.getBitmapFromMemCache(String.valueOf(data));
            if(bitmap!=null){
                return bitmap;
            }
        }
        if(bitmap==null)
            bitmap = imageCache.getBitmapFromDiskCache(String.valueOf(data));
        return bitmap;

    }

    /**
     * Memory cache only; never touches disk or the network.
     */
    public final Bitmap getCachedBitmap(String key){
        if (imageCache != null) {
            return imageCache.getBitmapFromMemCache(String.valueOf(key));
        }
        return null;
    }

    /**
     * Returns the cached file without any request when the key is already present, and null when
     * the cache cannot be opened, the status is not 200, the body is empty or an IOException
     * occurs.
     */
    public final File downloadBitmapToFile(Context context, String urlString) {
        HttpGet  getRequest = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        HttpResponse response = null;
        HttpEntity entity = null;
        File f=null;
        // The "http" cache is opened again with a 10MB limit on every call.
        DiskLruCache diskLruCache=DiskLruCache.openCache(DiskLruCache.getDiskCacheDir(context,"http"),10*1024*1024);
        if(diskLruCache==null)
            return f;
        // The file path is derived from the URL, so repeated downloads of one URL overwrite the
        // same file.
        File file=new File(diskLruCache.createFilePath(urlString));
        try {
            if(diskLruCache.containsKey(urlString))
                return file;

            getRequest = new HttpGet(urlString);
            response = httpClient.execute(getRequest);

            // Error handling
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Log.e(TAG, "Error " + statusCode + " while retrieving bitmap from " + urlString);
                getRequest.abort();
                return null;
            }

            entity = response.getEntity();
            if (entity == null) {
                return null;
            }

            inputStream = new BufferedInputStream(entity.getContent(), 8 * 1024);
            outputStream = new BufferedOutputStream(new FileOutputStream(file), 8 * 1024);

            int inlineData;
            // Copies byte by byte; the 8KB buffers on both sides keep this from becoming one
            // system call per byte.
            while ((inlineData = inputStream.read()) != -1) {
                outputStream.write(inlineData);
            }
            if(inputStream!=null)
                inputStream.close();
            f=file;
        } catch (IOException e) {
            Log.d(TAG, "Error in downloadBitmap - " + e);
            // Removes the partial file so a truncated body is not found by a later containsKey
            // check.
            file.delete();
        } finally {
            if(outputStream!=null)
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.d(TAG, "Error in downloadBitmap - " + e);
                }
        }
        return f;
    }

    public final void clearCache() {
        imageCache.clearCaches();
    }


    /**
     * The AsyncDrawable is set on the view before the task starts, so a later call for the same
     * view can find and cancel this task.
     */
    public final void displayImage(Object data, ImageView imageView) {
        Bitmap bitmap = null;
        if (imageCache != null) {
            bitmap = imageCache.getBitmapFromMemCache(String.valueOf(data));
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(this, imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), placeholder, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(data);
        }
    }

    public final void displayImage(Object data, ImageView imageView, LoadImageListener listener) {
        Bitmap bitmap = null;
        if (imageCache != null) {
            bitmap = imageCache.getBitmapFromMemCache(String.valueOf(data));
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // On a memory hit the listener fires immediately in the calling thread.
            listener.onImageLoaded();
        } else if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(this, imageView, listener);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), placeholder, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(data);
        }
    }

    /**
     * The subdata bitmap, possibly null, becomes the image inside the AsyncDrawable, so the view
     * keeps showing it while data loads. Lookups here include the disk cache and run in the
     * calling thread.
     */
    public final void displayImage(Object data, Object subdata,  ImageView imageView) {
        Bitmap bitmap = getBitmap(data);
        if (bitmap == null) {
            Bitmap b=getBitmap(subdata);
            if(b!=null)
                imageView.setImageBitmap(b);
            final BitmapWorkerTask task = new BitmapWorkerTask(this, imageView);
            final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), b, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute(data);
        } else {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * The first hit among cacheData, subData and data is shown and the listener told. Unless
     * cacheData itself was found, a task still loads cacheData, with that fallback bitmap as the
     * interim image.
     */
    public final void displayImage(Object data, Object subData, Object cacheData ,ImageView imageView, LoadImageListener listener) {
        Bitmap bitmap = getBitmap(cacheData);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            listener.onImageLoaded();
        } else {
            Bitmap b= getBitmap(subData);
            if(b!=null){
                imageView.setImageBitmap(b);
                listener.onImageLoaded();
            }else {
                b=getBitmap(data);
                if(b!=null){
                    imageView.setImageBitmap(b);
                    listener.onImageLoaded();
                }
            }
            if (cancelPotentialWork(cacheData, imageView)) {
                final BitmapWorkerTask task = new BitmapWorkerTask(this, imageView, listener);
                final AsyncDrawable asyncDrawable = new AsyncDrawable(context.getResources(), b, task);
                imageView.setImageDrawable(asyncDrawable);
                task.execute(cacheData);
            }
            
        }
    }

    /**
     * Null bitmaps are ignored, as is every call made while no cache exists.
     */
    public final void addBitmapToCache(String data, Bitmap bitmap) {
        if (bitmap != null && imageCache != null) {
            imageCache.addBitmapToCache(data, bitmap);
        }
    }

    /**
     * Downloads and decodes in the calling thread, so it blocks for the full network and decode
     * time.
     */
    protected final Bitmap loadBitmap(Object data) {
        return loadBitmapFromDisk(String.valueOf(data));
    }

    /**
     * Keeps the worker task reachable from the view only through a weak reference, so the drawable
     * alone does not keep a finished or abandoned task alive.
     */
    public static class AsyncDrawable  extends BitmapDrawable
    {
            private final WeakReference bitmapWorkerTaskRef;

            public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
            {
                super(res, bitmap);
                bitmapWorkerTaskRef = new WeakReference(bitmapWorkerTask);
            }

            public BitmapWorkerTask getBitmapWorkerTask()
            {
                return (BitmapWorkerTask)bitmapWorkerTaskRef.get();
            }
    }

    /**
     * Called when an image is set from the caches inside displayImage; the BitmapWorkerTask also
     * receives it.
     */
    public interface LoadImageListener {
        public abstract void onImageLoaded();

    }
}
