/*
 * Sends a POST to the album/update/remove endpoint under the /api/v2/ prefix, carrying an album id
 * and a post id as form parameters. Callers use perform, which fills the instance's params and
 * hands off to the base class. getRequest builds the HTTP request from those params on its first
 * call and caches it, and processInBackground does not parse the response.
 */
package me.papa.api.request.album;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractRequest;

/**
 * Remove post from album
 */
public class RemoveFromAlbumRequest extends AbstractRequest<String> {

    @Override
    public String processInBackground(ApiResponse<String> response) {
        // Nothing is read from the response, so the result handed on from here is null.
        return null;
    }

    public RemoveFromAlbumRequest(Context context,
            LoaderManager loaderManager,
            AbstractApiCallbacks<String> apiCallbacks) {
        super(context, loaderManager, R.id.request_id_remove_from_album, apiCallbacks);
    }

    @Override
    protected String getApiPath() {
        return "album/update/remove";
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
        return client.postRequest(path, params);
    }

    @Override
    public HttpUriRequest getRequest() {
        // The request is built only on the first call; every later call returns the same
        // cachedRequest without rebuilding it.
        if (cachedRequest == null) {
            ApiHttpClient client = ApiHttpClient.getInstance();
            String path = ApiUrlHelper.expandPath(getApiPath(), getExpandOption(), getExpandExtraOption(), "/api/v2/");
            HttpUriRequest request = buildRequest(client, path, getParams());
            cachedRequest = request;
        }
        return cachedRequest;
    }

    /**
     * Both ids go into the params object that getRequest reads through getParams(), and they are
     * added before super.perform() so they are in place if the request is built after that.
     */
    public void perform(String albumId, String postId) {
        RequestParams requestParams = getParams();
        requestParams.put("album", albumId);
        requestParams.put("post", postId);
        super.perform();
    }
}
