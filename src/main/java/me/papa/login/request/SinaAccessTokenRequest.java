/*
 * Exchanges a Sina authorization code for a Weibo token. perform stores the code in the shared
 * parameters and starts the base request, which sends them as a GET to the code-exchange path.
 * processInBackground maps the root "response" value to a WeiboAccessTokenInfo, and failures show
 * no alert.
 */
package me.papa.login.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractRequest;
import me.papa.model.WeiboAccessTokenInfo;

public class SinaAccessTokenRequest extends
        AbstractRequest<WeiboAccessTokenInfo> {

    public SinaAccessTokenRequest(Context context,
                                  LoaderManager loaderManager,
                                  AbstractApiCallbacks<WeiboAccessTokenInfo> callbacks) {
        super(context, loaderManager, R.id.request_id_sina_access_token, callbacks);
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient httpClient, String url,
                               RequestParams params) {
        return httpClient.getRequest(url, params);
    }

    @Override
    protected String getPath() {
        return "extra/sina/code";
    }

    /**
     * The code is put without an emptiness check, so a null or empty code still triggers a
     * request.
     */
    public void perform(String code) {
        RequestParams params = getParams();
        params.put("code", code);
        super.perform();
    }

    @Override
    public WeiboAccessTokenInfo processInBackground(
            ApiResponse<WeiboAccessTokenInfo> response) {
        // Unlike the register requests, this reads the response without checking it for null
        // first.
        return response.readRootValue("response", WeiboAccessTokenInfo.class);
    }

    @Override
    public boolean shouldShowAlertForRequest(
            ApiResponse<WeiboAccessTokenInfo> response) {
        return Boolean.FALSE;
    }

}
