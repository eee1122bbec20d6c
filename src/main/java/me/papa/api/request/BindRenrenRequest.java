/*
 * Posts an access token, MAC key and user id to bind/renren and reads the root "response" field as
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

public class BindRenrenRequest extends AbstractRequest {

  @Override
  protected final String getPath() {      
    return "bind/renren";
  }

  public BindRenrenRequest(Context context, LoaderManager loaderManager, final AbstractApiCallbacks apiCallbacks) {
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
   * Argument names map to sent keys with the underscores dropped: access_token becomes accesstoken
   * and mac_key becomes mackey, while uid stays uid. All three values go into the POST params
   * before perform.
   */
  public final void submitToken(final String access_token, final String mac_key, final String uid) {
    RequestParams rp = getParams();
    rp.put("accesstoken", access_token);
    rp.put("mackey", mac_key);
    rp.put("uid", uid);
    super.perform();
  }

}
