/*
 * Sends a POST to the track endpoint under the /api/v2/ prefix, with a single tag parameter, and
 * parses the reply into a ChannelSignInfo. perform(tag) writes the tag into the instance's params
 * and then calls the base perform. getRequest turns those params into a request once and caches
 * it. processInBackground maps the reply's "response" root field to the result type.
 */
package me.papa.api.request.channel;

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
import me.papa.model.ChannelSignInfo;

/**
 * Channel sign in
 */
public class ChannelSignInRequest extends AbstractRequest<ChannelSignInfo> {

    @Override
    public ChannelSignInfo processInBackground(ApiResponse<ChannelSignInfo> response) {
        // The result is read from the "response" root field of the reply and returned as a
        // ChannelSignInfo.
        return response.readRootValue("response", ChannelSignInfo.class);
    }

    public ChannelSignInRequest(Context context,
                                LoaderManager loaderManager,
                                AbstractApiCallbacks<ChannelSignInfo> apiCallbacks) {
        super(context, loaderManager, R.id.request_id_sign_in, apiCallbacks);
    }

    @Override
    protected String getApiPath() {
        return "track";
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
        // The params are given to the client as a POST request, not as a GET query.
        return client.postRequest(path, params);
    }

    @Override
    public HttpUriRequest getRequest() {
        // The request is only constructed when cachedRequest is still null; otherwise the cached
        // one is returned unchanged.
        if (cachedRequest == null) {
            ApiHttpClient client = ApiHttpClient.getInstance();
            String path = ApiUrlHelper.expandPath(getApiPath(), getExpandOption(), getExpandExtraOption(), "/api/v2/");
            HttpUriRequest request = buildRequest(client, path, getParams());
            cachedRequest = request;
        }
        return cachedRequest;
    }

    /**
     * The tag must be in getParams() before super.perform(), so that a request built afterwards
     * includes it.
     */
    public void perform(String tag) {
        RequestParams requestParams = getParams();
        requestParams.put("tag", tag);
        super.perform();
    }
}
