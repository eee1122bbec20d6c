/*
 * Gets two location-dependent JSON templates, weather and watermark, from the v2 API and keeps
 * copies in the app's files directory. getWeatherTemplate and getWaterMarkTemplate decide whether
 * to fetch at once or read the cached file. They base this on whether the file exists, on expiry
 * timestamps and on the distance moved, all kept in Variables. prefetchTemplates checks expiry,
 * asks for a location and starts this service with fetch_type 102. onHandleIntent then fetches
 * both templates in the background and reports the location to user/nearby/recordme. A successful
 * fetch parses the body with Jackson and stores its expiry as the current time plus ttl minutes.
 */
package me.papa.service;

import android.app.IntentService;
import android.content.Context;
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
import me.papa.location.LocationFetcher.LocationFetchListener;
import me.papa.model.LocationInfo;
import me.papa.model.response.WebTemplateResponse;
import me.papa.utils.InputStreamWrapper;
import me.papa.utils.PublisherHelper;

public class WebTemplateFetcherService extends IntentService {

    public WebTemplateFetcherService() {
        super("WebTemplateFetcherService");
    }

    /**
     * Returns null for a null response, a non-200 status or any exception during reading. Only a
     * parsed response updates the expiry time and distance.
     */
    private static WebTemplateResponse fetchWeatherTemplate(RequestParams p) {
        final String url = ApiUrlHelper.expandPath("weather", false, true, "/api/v2/");

        ApiHttpClient httpClient = ApiHttpClient.getInstance(AppContext.getContext());

        HttpResponse resp = httpClient.get(url, p);

        InputStream is = null;
        if (resp != null) {

            try {
                // The entity is consumed so the connection is released. A response without a
                // status line is read as if it were 200.
                if (resp.getStatusLine() != null && resp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                    EntityUtils.consume(resp.getEntity());
                    return null;
                }

                is = resp.getEntity().getContent();

                // Unless caching is disabled, the body is wrapped together with
                // weather_template_v2.json, the file that getWeatherTemplate later reads with
                // fromFile.
                if (!PublisherHelper.isCacheDisabled())
                    is = new InputStreamWrapper(is,
                            new File(AppContext.getContext().getFilesDir(), "weather_template_v2.json"));

                JsonFactory f = new JsonFactory();
                JsonParser jp = f.createJsonParser(is);

                WebTemplateResponse webTemplateResponse = new WebTemplateResponse();
                webTemplateResponse.parse(jp);

                // The parser is closed before the results are read; the stream itself is closed
                // again in the finally block.
                jp.close();

                // ttl is in minutes. For example, a ttl of 30 sets the expiry to now + 1,800,000
                // ms.
                long timeStamp = System.currentTimeMillis()
                        + webTemplateResponse.getTtl() * 60 * 1000;

                Variables.setWeatherPlaceTimeStamp(timeStamp);
                // A distance of 0 keeps the previous threshold. Any other value is scaled by 1000,
                // so a reported 5 is stored as 5000.
                if (webTemplateResponse.getDistance() != 0)
                    Variables.setWeatherPlaceDistance(webTemplateResponse
                            .getDistance() * 1000);
                
                return webTemplateResponse;

            } catch (Exception e) {
                // Failures are only printed and then fall through to return null.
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

        }
        return null;
    }

    /**
     * A fetch that fails returns null to the caller and does not fall back to the cached file.
     */
    public static WebTemplateResponse getWeatherTemplate(LocationInfo location) {
        
        File cacheFile = new File(AppContext.getContext().getFilesDir(), "weather_template_v2.json");

        long now = System.currentTimeMillis();

        if (PublisherHelper.isCacheDisabled()) {
            // With caching disabled, a fetch happens only if the location is valid and has moved
            // beyond the stored distance, or if no file exists yet. These fetches do not pass
            // through the cache file, so later reads still return the older file.
            if ((LocationFetcher.getDistance(location) > Variables.getWeatherPlaceDistance()) && isValidLocation(location)) {
                return fetchWeatherTemplate(buildLocationParams(location));
                
            } else {
                if (!cacheFile.exists()) {
                    return fetchWeatherTemplate(buildLocationParams(location));
                }
            }
        } else {
            // With caching on, a missing file, an expired timestamp or moving beyond the stored
            // distance each trigger a fetch. An out-of-range location is replaced by
            // LocationFetcher.getLocation() for the request.
            if (!cacheFile.exists() || now > Variables.getWeatherPlaceTimeStamp() || (LocationFetcher.getDistance(location) > Variables.getWeatherPlaceDistance())) {
                return fetchWeatherTemplate(buildLocationParams(!isValidLocation(location) ? LocationFetcher
                        .getLocation() : location));
            }
        }
        // Reached only when no fetch condition matched.
        return WebTemplateResponse.fromFile(cacheFile);
        
        
    }


    public static void prefetchTemplates() {
        
        File waterMarkCacheFile = new File(AppContext.getContext().getFilesDir(), "water_mark_template_v2.json");
        File weatherCacheFile = new File(AppContext.getContext().getFilesDir(), "weather_template_v2.json");
        long now = System.currentTimeMillis();                
                
        boolean shouldFetch = false;
        
        // One missing or expired template is enough; the service started below then fetches both.
        if (!waterMarkCacheFile.exists() || now > Variables.getWaterMarkTimeStamp()) {
            shouldFetch = true;
            
        } 
        
        if (!weatherCacheFile.exists() || now > Variables.getWeatherPlaceTimeStamp()) {
            shouldFetch = true;
            
        }
        
        
        if (shouldFetch) {
            LocationFetcher.fetchLocation(new LocationFetchListener() {
                // In onHandleIntent, 100 fetches weather only, 101 fetches watermark only and 102
                // fetches both.
                final int fetchType = 102;

                @Override
                public void onLocationReceived(LocationInfo location) {
                    final Context context = AppContext.getContext();
                    final Intent intent = new Intent(context, WebTemplateFetcherService.class);
                    intent.putExtra("fetch_type", fetchType);
                    intent.putExtra("latitude", location.getLat());
                    intent.putExtra("longitude", location.getLon());
                    context.startService(intent);

                }

                // When the location cannot be found, nothing is fetched and the stale caches stay
                // in place until the next call.
                @Override
                public void onLocationFailed() {

                }
                
            });
           
        }
        
    }


    /**
     * Works like fetchWeatherTemplate but writes to water_mark_template_v2.json and updates only
     * the watermark expiry, not the distance.
     */
    private static WebTemplateResponse fetchWaterMarkTemplate(RequestParams p) {
        final String url = ApiUrlHelper.expandPath("act/watermarktpl", false, true, "/api/v2/");

        ApiHttpClient httpClient = ApiHttpClient.getInstance(AppContext.getContext());
        HttpResponse resp = httpClient.get(url, p);
        InputStream is = null;

        if (resp != null) {
            try {
                if (resp.getStatusLine() != null && resp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                    EntityUtils.consume(resp.getEntity());
                    return null;
                }

                is = resp.getEntity().getContent();
                
                if (!PublisherHelper.isCacheDisabled()) {
                    is = new InputStreamWrapper(is,
                            new File(AppContext.getContext().getFilesDir(), "water_mark_template_v2.json"));
                }

                JsonFactory f = new JsonFactory();
                JsonParser jp = f.createJsonParser(is);

                WebTemplateResponse webTemplateResponse = new WebTemplateResponse();
                webTemplateResponse.parse(jp);
                
                jp.close();

                Variables.setWaterMarkTimeStamp(System.currentTimeMillis()
                        + webTemplateResponse.getTtl() * 60 * 1000);
                
                return webTemplateResponse;

            } catch (Exception e) {
               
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
        }

        return null;
        
    }
    
    public static WebTemplateResponse getWaterMarkTemplate(LocationInfo location) {
        
        File cacheFile = new File(AppContext.getContext().getFilesDir(), "water_mark_template_v2.json");
        
        long now = System.currentTimeMillis();
        
        if (PublisherHelper.isCacheDisabled()) {
            // The distance threshold here is the weather one. Unlike the weather path, the
            // cache-disabled branch also refetches when the watermark timestamp has expired.
            if (LocationFetcher.getDistance(location) > Variables.getWeatherPlaceDistance() && isValidLocation(location)) {
                return fetchWaterMarkTemplate(buildLocationParams(location));
                
            } else {
                if (!cacheFile.exists() || now > Variables.getWaterMarkTimeStamp()) {
                    return fetchWaterMarkTemplate(buildLocationParams(location));      
                }
            }
        } else {
            if (!cacheFile.exists() || now > Variables.getWaterMarkTimeStamp()
                    || (LocationFetcher.getDistance(location) > Variables.getWeatherPlaceDistance())) {
                return fetchWaterMarkTemplate(buildLocationParams(!isValidLocation(location) ? LocationFetcher
                        .getLocation() : location));
            }
        }
        return WebTemplateResponse.fromFile(cacheFile);       
        
    }

    private static boolean isValidLocation(LocationInfo location) {
        // Example: latitude 91 or longitude -181 fails. A NaN coordinate also fails, because any
        // comparison with NaN is false.
        return Math.abs(location.getLat()) <= 90 && Math.abs(location.getLon()) <= 180;
    }

    private static RequestParams buildLocationParams(LocationInfo location) {
        // Adds the coordinates and the screen size parameters that both template endpoints take.
        final RequestParams p = new RequestParams();
        p.put("latitude", Double.toString(location.getLat()));
        p.put("longitude", Double.toString(location.getLon()));
        p.put("width", Integer.toString(PapaApplication.getScreenWidth()));
        p.put("height", Integer.toString(PapaApplication.getScreenWidth()));

        return p;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are ignored while no user is logged in.
        if (AuthHelper.getInstance().isLogined()) {
            int fetchType = intent.getIntExtra("fetch_type", 0);
            // Missing extras become 0, and a fetch_type of 0 selects neither template, though the
            // location report below still runs.
            double latitude = intent.getDoubleExtra("latitude", 0.0);
            double longitude = intent.getDoubleExtra("longitude", 0.0);
            LocationInfo location = new LocationInfo(latitude, longitude);

            if (fetchType == 100 || fetchType == 102) {
                fetchWeatherTemplate(buildLocationParams(location));
            }

            if (fetchType == 101 || fetchType == 102) {
                fetchWaterMarkTemplate(buildLocationParams(location));
            }

            // Reported after every logged-in intent. The response entity is consumed on both
            // branches only to release the connection, and its content is not used.
            final RequestParams p = new RequestParams();
            p.put("latitude", Double.toString(location.getLat()));
            p.put("longitude", Double.toString(location.getLon()));

            final String url = ApiUrlHelper.expandPath("user/nearby/recordme");

            ApiHttpClient httpClient = ApiHttpClient.getInstance(AppContext.getContext());
            HttpResponse resp = httpClient.get(url, p);

            if (resp != null) {
                try {
                    if (resp.getStatusLine() != null
                            && resp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
                        EntityUtils.consume(resp.getEntity());
                    } else {
                        EntityUtils.consume(resp.getEntity());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
