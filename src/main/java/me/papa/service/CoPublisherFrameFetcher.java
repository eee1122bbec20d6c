/*
 * Keeps a locally cached list of photo frames fresh. loadPhotoFrames reads the cached JSON file
 * when it exists and its expiry time has not passed, and otherwise downloads the list on the
 * calling thread. startService starts this IntentService only when the cache is stale, and the
 * service downloads the list again if the user is logged in. A download writes the response body
 * to the cache file, then stores a new expiry time in Variables, and staleness is judged from that
 * file and that time.
 */
package me.papa.service;

import android.app.IntentService;
import android.content.Intent;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import me.papa.AppContext;
import me.papa.Variables;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.model.response.PhotoFrameResponse;
import me.papa.utils.InputStreamWrapper;

public class CoPublisherFrameFetcher extends IntentService {

    /**
     * Name of the cache file in the app's private files directory; fetching, the staleness check
     * and loading all build the same path from it.
     */
    public static final String PHOTO_FRAME_CACHED_FILENAME = "photo_frame.json";
    
    public CoPublisherFrameFetcher() {
        super("CoPublisherFrameFetcher");
    }
    
    /**
     * Returns null when there is no response, when the status is not 200, or when any exception
     * occurs. The expiry time moves forward only after a full parse succeeds.
     */
    private static final PhotoFrameResponse fetchPhotoFrames() {
        final String url =
                ApiUrlHelper.expandPath("photo/frame", false, true, "/api/v2/");
        final HttpResponse response = ApiHttpClient.getInstance(AppContext.getContext()).get(url);
        if (response != null) {
            InputStream inputStream = null;
            PhotoFrameResponse photoFrames = null;
            try {
                if (response.getStatusLine() != null && response.getStatusLine()
                                    .getStatusCode() != HttpURLConnection.HTTP_OK) {
                    // Consuming the body before returning frees the connection. A missing status
                    // line is not rejected here and falls through to parsing.
                    EntityUtils.consume(response.getEntity());
                    return null;
                }
                inputStream = response.getEntity().getContent();
                // the wrapper copies the response body into the cache file while it is parsed
                inputStream =
                        new InputStreamWrapper(inputStream, new File(AppContext.getContext()
                                        .getFilesDir(), PHOTO_FRAME_CACHED_FILENAME));
                final JsonParser jsonParser =
                        new JsonFactory().createJsonParser(inputStream);
                photoFrames = new PhotoFrameResponse();
                photoFrames.parseCache(jsonParser);
                jsonParser.close();
                // The TTL is read as minutes and turned into milliseconds: a TTL of 30 sets the
                // expiry to now plus 1,800,000 ms.
                Variables.setPhotoFrameTimeStamp(System.currentTimeMillis()
                                + photoFrames.getTtl() * 60 * 1000);
                return photoFrames;
            } catch (final Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (final IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return null;
    }
    
    private static final boolean isFrameCacheStale(final long timestamp) {
        return !new File(AppContext.getContext().getFilesDir(), PHOTO_FRAME_CACHED_FILENAME)
                            .exists() || timestamp > Variables.getPhotoFrameTimeStamp();
    }
    
    public static final PhotoFrameResponse loadPhotoFrames() {
        final File cacheFile =
                new File(AppContext.getContext().getFilesDir(), PHOTO_FRAME_CACHED_FILENAME);
        // A missing file or a passed expiry falls back to a blocking network fetch, so this can
        // wait on the network and can return null.
        return (cacheFile.exists() && System.currentTimeMillis() <= Variables
                            .getPhotoFrameTimeStamp()) ? PhotoFrameResponse
                            .loadSerializedList(cacheFile) : fetchPhotoFrames();
    }
    
    public static final void startService() {
        // Staleness is judged at the current time, so a cache expiring at 1,000 ms is stale when
        // checked at 1,001 but not at 1,000.
        if (isFrameCacheStale(System.currentTimeMillis())) {
            AppContext.getContext().startService(
                    new Intent(AppContext.getContext(), CoPublisherFrameFetcher.class));
        }
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the service's worker thread. The parsed result is dropped because only the cache
        // file and expiry time matter here.
        if (AuthHelper.getInstance().isLogined()) {
            fetchPhotoFrames();
        }
    }

}
