/*
 * Every public method ends in fetch, which builds a one-off request under the loader manager given
 * at construction, with a new loader id from LoaderUtil.getUniqueId() each time. The request reads
 * "response" and then "venues" from the reply in the background and maps that array to Venues[].
 * Success and error both go through deliver, so callers handle one path and get a null array on
 * any failure. The coordinates are sent as strings and the keyword only when it has text.
 */
package me.papa.fragment;

import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;

import me.papa.AppContext;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.request.AbstractRequest;
import me.papa.model.Venues;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.LoaderUtil;

/**
 * Looks up the places around a position, optionally matching a keyword, from "location" (the
 * places come under "venues"). The listener hears the places, or null when none came.
 */
public class PoiFetcher {

    /**
     * The place screens name the result hook in two ways; both are called.
     */
    public abstract static class PoiFetcherListener {
        public void onFetchSuccess(Venues[] venues) {
        }

        public void onVenuesFetched(Venues[] venues) {
        }
    }

    /**
     * Every request this fetcher starts runs under this manager, so the fetcher must not be used
     * past the life of the screen that owns it.
     */
    private final LoaderManager loaderManager;

    public PoiFetcher(LoaderManager loaderManager) {
        this.loaderManager = loaderManager;
    }

    /**
     * Passes no keyword, so the request carries only latitude and longitude. fetchVenues below
     * does exactly the same.
     */
    public void fetchPoiInfos(double latitude, double longitude, PoiFetcherListener listener) {
        fetch(latitude, longitude, null, listener);
    }

    public void searchPoi(double latitude, double longitude, String keyword, PoiFetcherListener listener) {
        fetch(latitude, longitude, keyword, listener);
    }

    public void fetchVenues(double latitude, double longitude, PoiFetcherListener listener) {
        fetch(latitude, longitude, null, listener);
    }

    public void searchVenues(double latitude, double longitude, String keyword, PoiFetcherListener listener) {
        fetch(latitude, longitude, keyword, listener);
    }

    /**
     * The params are added after the request is built and before perform(), so the request sends
     * them with its first call.
     */
    private void fetch(double latitude, double longitude, String keyword, final PoiFetcherListener listener) {
        AbstractRequest<Venues[]> request = new AbstractRequest<Venues[]>(AppContext.getContext(), loaderManager,
                LoaderUtil.getUniqueId(), new AbstractApiCallbacks<Venues[]>() {
            @Override
            protected void onSuccess(Venues[] venues) {
                deliver(listener, venues);
            }

            @Override
            protected void onError(ApiResponse<Venues[]> response) {
                deliver(listener, null);
            }
        }) {
            @Override
            protected String getPath() {
                return "location";
            }

            @Override
            public Venues[] processInBackground(ApiResponse<Venues[]> response) {
                JsonNode root = response.getRoot();
                // Jackson's path() returns a missing node instead of null for an absent field, so
                // an absent "response" or "venues" fails the isArray check below and is not a null
                // pointer.
                JsonNode venues = root == null ? null : root.path("response").path("venues");
                if (venues == null || !venues.isArray()) {
                    return null;
                }
                try {
                    // A venues array whose shape does not fit Venues makes treeToValue throw. The
                    // catch turns that into the same null result as a missing array.
                    return CustomObjectMapper.getInstance().treeToValue(venues, Venues[].class);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
        RequestParams params = request.getParams();
        params.put("latitude", String.valueOf(latitude));
        params.put("longitude", String.valueOf(longitude));
        // TextUtils.isEmpty treats null and "" alike, so an empty search keyword is sent as a
        // plain nearby lookup with no "key" param.
        if (!TextUtils.isEmpty(keyword)) {
            params.put("key", keyword);
        }
        request.perform();
    }

    /**
     * A null listener drops the result. An error, a reply without a venues array and a mapping
     * failure all reach the hooks as null.
     */
    private static void deliver(PoiFetcherListener listener, Venues[] venues) {
        if (listener != null) {
            listener.onFetchSuccess(venues);
            listener.onVenuesFetched(venues);
        }
    }
}
