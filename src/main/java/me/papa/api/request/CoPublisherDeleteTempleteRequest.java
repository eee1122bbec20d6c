/*
 * Sends a POST that deletes the template named by the code passed to perform, and parses the root
 * "meta" value of the response into a Meta. getRequest expands the path under "/api/v2/" with the
 * request's host and scheme. It builds the POST once from the current parameters and caches it in
 * the inherited request field.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.model.Meta;

public class CoPublisherDeleteTempleteRequest extends AbstractRequest<Meta> {

    public CoPublisherDeleteTempleteRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callback) {
        super(context, loaderManager, R.id.request_id_delete_templete, callback);
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
        return client.postRequest(path, params);
    }

    @Override
    protected String getPath() {
        return "photo/template/delete";
    }

    @Override
    public HttpUriRequest getRequest() {
        // Built once and cached
        if (request == null) {
            final ApiHttpClient client = ApiHttpClient.getInstance(context);
            final String path = ApiUrlHelper.expandPath(getPath(), getHost(), getScheme(), "/api/v2/");
            request = buildRequest(client, path, getParams());
        }
        return request;
    }

    public void perform(String code) {
        // Unlike the draft deletion, the value goes under the key "code". It has to be added
        // before super.perform so that the cached POST carries it.
        getParams().put("code", code);
        super.perform();
    }

    @Override
    public Meta processInBackground(ApiResponse<Meta> response) {
        return response.readRootValue("meta", Meta.class);
    }
}
