/*
 * Checks that PaImageView loads a local picture path through the image cache, passes the decoded
 * bitmap and its url to the load listener, shows it in a transition, and that the cache then
 * returns the same bitmap from memory; a missing file reports a null bitmap. Async tasks run
 * inline and the main looper is idled, so each load ends before the assertions.
 */
package me.papa.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;

import me.papa.AppContext;
import me.papa.widget.image.PaImageView;

/**
 * A picture file shown by url in a PaImageView through the image cache, and served from memory
 * afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class PaImageCacheTest {
    /**
     * Set by the load listener; the assertions read them only after the looper has been idled.
     */
    private Bitmap loaded;
    private String loadedUrl;

    @Before
    public void setUp() {
        AppContext.setContext(RuntimeEnvironment.getApplication());
        // Runs every AsyncTask on the calling thread, so decoding happens within setUrl and idle
        // instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Writes a blank ARGB PNG of the given size into the app's cache dir and returns its path,
     * which the tests pass as the url.
     */
    private static String writePicture(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void fileUrlIsLoadedIntoTheViewAndThenServedFromMemory() throws Exception {
        String path = writePicture("cover.png", 64, 48);
        PaImageView view = new PaImageView(RuntimeEnvironment.getApplication());
        view.setOnLoadListener(new PaImageView.OnLoadListener() {
            @Override
            public void onLoad(Bitmap bitmap, String url) {
                loaded = bitmap;
                loadedUrl = url;
            }
        });

        view.setUrl(path);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(path, loadedUrl);
        assertEquals(64, loaded.getWidth());
        assertEquals(48, loaded.getHeight());
        // The view shows a TransitionDrawable whose layer 1 holds the loaded bitmap.
        TransitionDrawable shown = (TransitionDrawable) view.getDrawable();
        assertSame(loaded, ((BitmapDrawable) shown.getDrawable(1)).getBitmap());
        // The first argument is a url nothing serves, so the same instance can only come from
        // memory under the file path.
        assertSame(loaded, PaImageCache.getInstance().preLoadBitmapFromMemory("http://nowhere/x.png", path));
    }

    @Test
    public void missingFileEndsTheLoadWithoutBitmap() {
        PaImageView view = new PaImageView(RuntimeEnvironment.getApplication());
        view.setOnLoadListener(new PaImageView.OnLoadListener() {
            @Override
            public void onLoad(Bitmap bitmap, String url) {
                loaded = bitmap;
                loadedUrl = url;
            }
        });
        // A path in the cache dir that is never written.
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png").getPath();

        view.setUrl(path);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(path, loadedUrl);
        assertNull(loaded);
    }
}
