/*
 * Sends a POST that deletes the draft named by the code passed to perform, then reads the
 * response's root "meta" value as a Meta. The code goes into the request parameters first.
 * getRequest then builds the POST from those parameters only once and keeps it in the inherited
 * request field.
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

public class CoPublisherDeleteDraftRequest extends AbstractRequest<Meta> {

    public CoPublisherDeleteDraftRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callback) {
        super(context, loaderManager, R.id.request_id_delete_drafts, callback);
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
        return client.postRequest(path, params);
    }

    @Override
    protected String getPath() {
        return "photo/draft/delete";
    }

    @Override
    public HttpUriRequest getRequest() {
        // Built once and cached
        if (request == null) {
            final ApiHttpClient client = ApiHttpClient.getInstance(context);
            // The relative path is expanded with the request's host, scheme and the "/api/v2/"
            // prefix before the POST is built.
            final String path = ApiUrlHelper.expandPath(getPath(), getHost(), getScheme(), "/api/v2/");
            request = buildRequest(client, path, getParams());
        }
        return request;
    }

    public void perform(String code) {
        // This must happen before super.perform, because the cached request is built from
        // getParams; the value is sent under the key "draft".
        getParams().put("draft", code);
        super.perform();
    }

    @Override
    public Meta processInBackground(ApiResponse<Meta> response) {
        return response.readRootValue("meta", Meta.class);
    }
}
