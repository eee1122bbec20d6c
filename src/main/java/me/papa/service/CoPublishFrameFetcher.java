/*
 * Downloads the photo frame list from the photo/frame API path, keeps a copy in photo_frame.json
 * in the files directory and records an expiry time in Variables. loadPhotoFrames returns the
 * cached file while it is fresh and otherwise fetches on the calling thread. startService launches
 * the background fetch only when the cache is missing or expired, and onHandleIntent skips the
 * fetch when no user is logged in.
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

public class CoPublishFrameFetcher extends IntentService {
  public static final String PHOTO_FRAME_CACHED_FILENAME = "photo_frame.json";

  public CoPublishFrameFetcher() {
    super("CoPublishFrameFetcher");
  }

  /**
   * Returns null when there is no response, on a non-200 status (after consuming the body) or on
   * any exception; a missing status line is treated as success.
   */
  private static PhotoFrameResponse fetchPhotoFrame() {
    PhotoFrameResponse result = null;
    String url = ApiUrlHelper.expandPath("photo/frame", false, true, "/api/v2/");
    HttpResponse httpResponse = ApiHttpClient.getInstance().get(url);
    if (httpResponse != null) {
      InputStream inputStream = null;
      try {
        if ((httpResponse.getStatusLine() != null) && (httpResponse.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK)) {
          EntityUtils.consume(httpResponse.getEntity());
          return result;
        } else {
          // the wrapper copies the response body into the cache file while it is parsed
          inputStream = new InputStreamWrapper(httpResponse.getEntity().getContent(), new File(AppContext.getContext().getFilesDir(), PHOTO_FRAME_CACHED_FILENAME));
          JsonParser jsonParser = new JsonFactory().createJsonParser(inputStream);
          PhotoFrameResponse photoFrameResponse = new PhotoFrameResponse();
          photoFrameResponse.parseCache(jsonParser);
          jsonParser.close();
          // ttl is in minutes and becomes an absolute expiry in ms; for example, a ttl of 30 gives
          // 30 * 60 * 1000 = 1,800,000 ms from now.
          int ttl = photoFrameResponse.getTtl() * 60 * 1000;
          Variables.setPhotoFrameTimeStamp(System.currentTimeMillis() + ttl);
          result = photoFrameResponse;
          return result;
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return result;
  }

  /**
   * Expired when the file is gone or time is strictly past the stored expiry; a time equal to the
   * expiry still counts as fresh, matching the <= test in loadPhotoFrames.
   */
  private static boolean isPhotoFrameExpired(long time) {
    File file = new File(AppContext.getContext().getFilesDir(), PHOTO_FRAME_CACHED_FILENAME);
    if (!file.exists()) {
      return true;
    }
    if (time > Variables.getPhotoFrameTimeStamp()) {
      return true;
    }
    return false;
  }

  public static PhotoFrameResponse loadPhotoFrames() {
    PhotoFrameResponse photoFrameRequest = null;
    File file = new File(AppContext.getContext().getFilesDir(), PHOTO_FRAME_CACHED_FILENAME);
    long curTime = System.currentTimeMillis();
    if ((file.exists()) && (curTime <= Variables.getPhotoFrameTimeStamp())) {
      photoFrameRequest = PhotoFrameResponse.loadSerializedList(file);
    } else {
      photoFrameRequest = fetchPhotoFrame();
    }
    return photoFrameRequest;
  }

  public static void startService() {
    if (isPhotoFrameExpired(System.currentTimeMillis())) {
      AppContext.getContext().startService(new Intent(AppContext.getContext(), CoPublishFrameFetcher.class));
    }
  }

  /**
   * The result is dropped because fetchPhotoFrame already writes the cache file and the expiry
   * that later loads rely on.
   */
  protected void onHandleIntent(Intent intent) {
    if (AuthHelper.getInstance().isLogined()) {
      fetchPhotoFrame();
    }
  }
}
