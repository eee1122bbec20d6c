/*
 * Posts a favor for the post id passed to perform, sending it as the "post" parameter in a POST
 * made by buildRequest.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.Meta;

public class FavorRequest extends AbstractRequest<Meta> {

    public FavorRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<Meta> callback) {
        super(context, loaderManager, R.id.request_id_post_favor, callback);
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
        return client.postRequest(path, params);
    }

    @Override
    protected String getPath() {
        return null;
    }

    public void perform(String postId) {
        // The id is stored in the shared parameters before the inherited perform starts the
        // request.
        getParams().put("post", postId);
        super.perform();
    }

    @Override
    public Meta processInBackground(ApiResponse<Meta> response) {
        return null;
    }

    @Override
    public boolean shouldShowAlertForRequest(ApiResponse<Meta> response) {
        return Boolean.FALSE;
    }
}
