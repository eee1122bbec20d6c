/*
 * Fetches location-dependent resources in the background: weather templates, watermark ads, and a
 * report of the user's position. startService first checks whether the matching cache file is
 * missing or expired, then asks LocationService for a location; its onFetched callback starts this
 * IntentService with the fetch type and coordinates as extras, and onHandleIntent dispatches to
 * the fetch or report method on the service's worker thread. The fetch methods wrap the response
 * stream together with a cache file in the app's files dir and record an expiry time in Variables.
 * loadWeatherTemplates reads that file back and the shared Variables values.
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
import me.papa.PapaApplication;
import me.papa.Variables;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.location.LocationFetcher;
import me.papa.location.LocationService;
import me.papa.model.LocationInfo;
import me.papa.model.response.WaterMarkAdResponse;
import me.papa.model.response.WebTemplateResponse;
import me.papa.utils.InputStreamWrapper;
import me.papa.utils.PublisherHelper;

public class LocationResourceFetcher extends IntentService {

    /**
     * Fetch types carried in the ARGUMENTS_KEY_EXTRA_FETCH_TYPE extra; onHandleIntent reads 0 when
     * the extra is absent, which matches no case and does nothing.
     */
    public static final int FETCH_TYPE_WEATHER_PLACE = 100;
    public static final int FETCH_TYPE_WATER_MARK = 101;
    public static final int FETCH_TYPE_RECORD_ME = 103;
    public static final String WEATHER_PLACE_CACHED_FILENAME = "weather_template_v2.json";
    public static final String WATER_MARK_CACHED_FILENAME = "water_mark_ad_v2.json";
    public static final String ARGUMENTS_KEY_EXTRA_LATITUDE = "latitude";
    public static final String ARGUMENTS_KEY_EXTRA_LONGITUDE = "longitude";
    public static final String ARGUMENTS_KEY_EXTRA_FETCH_TYPE = "fetch_type";

    public LocationResourceFetcher() {
        super("LocationResourceFetcher");
    }

    /**
     * Returns fresh templates from the server when a refetch is needed, otherwise the parsed cache
     * file; a failed fetch returns null rather than falling back to the file.
     */
    public static WebTemplateResponse loadWeatherTemplates(LocationInfo location) {
        File file = new File(AppContext.getContext().getFilesDir(),
                WEATHER_PLACE_CACHED_FILENAME);
        long timeStamp = System.currentTimeMillis();
        // For gallery images, only a missing file or a move beyond the distance threshold with
        // valid coordinates triggers a refetch; expiry is ignored on this branch.
        if (PublisherHelper.imageFromGallery()) {
            if ((LocationService.distance(location) > Variables.getWeatherPlaceDistance()
                    && locationVailed(location)) || !file.exists()) {
                return LocationResourceFetcher.fetchWeatherTemplate(buildParams(location));
            }
        } else if ((!file.exists())
                || timeStamp > Variables.getWeatherPlaceTimeStamp()
                || LocationService.distance(location) > Variables.getWeatherPlaceDistance()) {
            // Invalid coordinates, such as a latitude of 91, are replaced by LocationService's own
            // location before the request.
            LocationInfo current = locationVailed(location) ? location : LocationService.getLocation();
            return LocationResourceFetcher.fetchWeatherTemplate(buildParams(current));
        }
        return WebTemplateResponse.loadSerializedList(file);
    }

    /**
     * Accepts latitude within ±90 and longitude within ±180 inclusive, so (-90, 180) passes and
     * (91, 0) fails; NaN fails both comparisons and is rejected.
     */
    public static boolean locationVailed(LocationInfo location){
         return Math.abs(location.getLat())<=90&&Math.abs(location.getLon())<=180;
    }

    private static RequestParams buildParams(LocationInfo location) {
        RequestParams params = new RequestParams();
        params.put("latitude", Double.toString(location.getLat()));
        params.put("longitude", Double.toString(location.getLon()));
        params.put("width", Integer.toString(PapaApplication.getScreenWidth()));
        params.put("height", Integer.toString(PapaApplication.getScreenWidth()));
        return params;
    }

    /**
     * Returns null on a missing response, a non-200 status or any exception while reading or
     * parsing. A missing status line is treated as success.
     */
    private static WebTemplateResponse fetchWeatherTemplate(RequestParams params) {
        String url = ApiUrlHelper.expandPath("weather", false, true, "/api/v2/");
        HttpResponse rsp = ApiHttpClient.getInstance().get(url, params);
        if (rsp == null) {
            return null;
        }
        InputStream inputStream = null;
        try {
            if (rsp.getStatusLine() != null) {
                if (rsp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                    // Consuming the entity releases the underlying connection even though the body
                    // is unused.
                    EntityUtils.consume(rsp.getEntity());
                    return null;
                }
            }
            inputStream = rsp.getEntity().getContent();
            // The stream is wrapped with the weather cache file that loadWeatherTemplates later
            // reads with loadSerializedList.
            inputStream = new InputStreamWrapper(inputStream, new File(AppContext.getContext().getFilesDir(),
                    WEATHER_PLACE_CACHED_FILENAME));
            JsonParser parser = new JsonFactory().createJsonParser(inputStream);
            WebTemplateResponse cacheResponse =  new WebTemplateResponse();
            cacheResponse.parseCache(parser);
            parser.close();
            // The TTL is taken as minutes: a TTL of 30 sets expiry to now plus 1,800,000 ms.
            long timeStamp = System.currentTimeMillis() + cacheResponse.getTtl() * 60 * 1000;
            Variables.setWeatherPlaceTimeStamp(timeStamp);
            // A zero distance keeps the previous threshold; otherwise it is scaled by 1000, so 5
            // becomes 5000.
            if (cacheResponse.getDistance() != 0) {
                Variables.setWeatherPlaceDistance(cacheResponse.getDistance() * 1000);
            }
            return cacheResponse;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing the wrapper in finally runs on success, error and early return alike.
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }

    }

    /**
     * Checks only the file and the expiry time. Distance is not considered here, unlike in
     * loadWeatherTemplates.
     */
    private static boolean isWeatherCacheStale(long timeStamp) {
        File file = new File(AppContext.getContext().getFilesDir(),
                WEATHER_PLACE_CACHED_FILENAME);
        return (!file.exists()) || (timeStamp > Variables.getWeatherPlaceTimeStamp());
    }

    /**
     * Same flow as fetchWeatherTemplate but for the watermark ad cache. Only the expiry time is
     * updated, because no distance is stored for ads.
     */
    private static WaterMarkAdResponse fetchWaterMarkAd(RequestParams params) {
        String url = ApiUrlHelper.expandPath("act/watermarkad", false, true, "/api/v2/");
        HttpResponse rsp = ApiHttpClient.getInstance().get(url, params);
        InputStream inputStream = null;
        if (rsp == null) {
            return null;
        }
        try {
            if (rsp.getStatusLine() != null) {
                if (rsp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                    EntityUtils.consume(rsp.getEntity());
                    return null;
                }
            }
            inputStream = rsp.getEntity().getContent();
            inputStream = new InputStreamWrapper(inputStream, new File(AppContext.getContext().getFilesDir(),
                    WATER_MARK_CACHED_FILENAME));
            JsonParser parser = new JsonFactory().createJsonParser(inputStream);
            WaterMarkAdResponse cacheResponse = new WaterMarkAdResponse();
            cacheResponse.parseCache(parser);
            parser.close();
            long timeStamp = System.currentTimeMillis() + cacheResponse.getTtl() * 60 * 1000;
            Variables.setWaterMarkTimeStamp(timeStamp);
            return cacheResponse;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Posts the coordinates and ignores the outcome. The body is consumed on every path that has a
     * response, so the connection is released.
     */
    private static void reportRecordMe(LocationInfo location) {
        RequestParams params = new RequestParams();
        params.put("latitude", Double.toString(location.getLat()));
        params.put("longitude", Double.toString(location.getLon()));
        String url = ApiUrlHelper.expandPath("user/nearby/recordme");
        HttpResponse rsp = ApiHttpClient.getInstance().post(url, params);
        if (rsp == null) {
            return;
        }
        try {
            if (rsp.getStatusLine() != null) {
                if (rsp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                    EntityUtils.consume(rsp.getEntity());
                    return;
                }
            }
            EntityUtils.consume(rsp.getEntity());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean isWaterMarkCacheStale(long timeStamp) {
        File file = new File(AppContext.getContext().getFilesDir(),
                WATER_MARK_CACHED_FILENAME);
        if ((!file.exists()) || timeStamp > Variables.getWaterMarkTimeStamp()) {
            return true;
        }
        return false;
    }

    /**
     * Decides whether a location request is worth making before asking for one, so fresh caches
     * cost no location fix. An unknown type leaves shouldStart false and does nothing.
     */
    public static void startService(int fetchType) {
        long timeStamp = System.currentTimeMillis();
        boolean shouldStart = false;
        boolean shouldLocationProvideHiPower = false;
        switch (fetchType) {
            case FETCH_TYPE_WEATHER_PLACE:
                if (isWeatherCacheStale(timeStamp)) {
                    shouldStart = true;
                }
                break;
            case FETCH_TYPE_WATER_MARK:
                if (isWaterMarkCacheStale(timeStamp)) {
                    shouldStart = true;
                }
                break;
            case FETCH_TYPE_RECORD_ME:
                // always reported, with a high-accuracy location
                shouldStart = true;
                shouldLocationProvideHiPower = true;
                break;
        }
        if (shouldStart) {
            // The intent is built only once a location arrives. fetchType is captured by the
            // anonymous callback, and the boolean selects high-power location for record-me only.
            LocationService.startFetchLocation(new LocationFetcher() {
                @Override
                public void onFetched(LocationInfo info) {
                    Intent intent = new Intent(AppContext.getContext(),
                            LocationResourceFetcher.class);
                    intent.putExtra(ARGUMENTS_KEY_EXTRA_FETCH_TYPE, fetchType);
                    intent.putExtra(ARGUMENTS_KEY_EXTRA_LATITUDE, info.getLat());
                    intent.putExtra(ARGUMENTS_KEY_EXTRA_LONGITUDE, info.getLon());
                    AppContext.getContext().startService(intent);
                }
            }, shouldLocationProvideHiPower);
        }
    }

    public static void recordMe() {
        startService(FETCH_TYPE_RECORD_ME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Signed-out users get no requests at all; the intent is dropped without retry.
        if (!AuthHelper.getInstance().isLogined()) {
            return;
        }
        int fetchType = intent.getIntExtra(ARGUMENTS_KEY_EXTRA_FETCH_TYPE, 0);
        // Missing coordinate extras default to 0.0, which passes locationVailed.
        double lat = intent.getDoubleExtra(ARGUMENTS_KEY_EXTRA_LATITUDE, 0.0);
        double lon = intent.getDoubleExtra(ARGUMENTS_KEY_EXTRA_LONGITUDE, 0.0);
        LocationInfo location = new LocationInfo(lat, lon);
        switch (fetchType) {
            case FETCH_TYPE_WEATHER_PLACE:
                // Return values are discarded; the effect is the written cache file and the
                // updated Variables values.
                fetchWeatherTemplate(buildParams(location));
                break;
            case FETCH_TYPE_WATER_MARK:
                fetchWaterMarkAd(buildParams(location));
                break;
            case FETCH_TYPE_RECORD_ME:
                reportRecordMe(location);
                break;
            default:
        }
    }
}
