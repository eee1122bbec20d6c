/*
 * Posts an access token and openid to bind/qqconnect and reads the root "response" field as
 * NeverBinded. It uses loader id 0 and is marked not cacheable.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.NeverBinded;

public class BindQzoneRequest extends AbstractRequest {

  @Override
  protected final String getPath() {      
    return "bind/qqconnect";
  }

  public BindQzoneRequest(Context context, LoaderManager loaderManager, final AbstractApiCallbacks apiCallbacks) {
    super(context, loaderManager, 0, apiCallbacks);
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createPostRequest(path, requestParams);
  }

  @Override
  public final Object parseResponse(ApiResponse response) {
    return response.readRootValue("response", NeverBinded.class);
  }

  @Override
  public final boolean isCacheable() {
    return false;
  }

  /**
   * The sent keys differ from the argument names: access_token is sent as accesstoken and openid
   * as openid. Both are placed in the POST params before perform is called.
   */
  public final void submitToken(final String access_token, final String openid) {
    RequestParams rp = getParams();
    rp.put("accesstoken", access_token);
    rp.put("openid", openid);
    super.perform();
  }

}
