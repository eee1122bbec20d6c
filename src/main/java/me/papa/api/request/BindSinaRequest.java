/*
 * Posts credentials to bind/sina and reads the root "response" field as NeverBinded. Two entry
 * points fill the same params, one with only an access token and one that also adds a uid. The
 * request is marked not cacheable.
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

public class BindSinaRequest extends AbstractRequest {

  @Override
  protected final String getPath() {      
    return "bind/sina";
  }

  public BindSinaRequest(Context context, LoaderManager loaderManager, final AbstractApiCallbacks apiCallbacks) {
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
   * Sends only accesstoken, so on this path the server receives no uid parameter.
   */
  public final void submitAccessToken(String accesstoken){
    RequestParams rp = getParams();
    rp.put("accesstoken", accesstoken);
    super.perform();
  }
  
  /**
   * Works like submitAccessToken but also puts uid, so both keys travel in one POST.
   */
  public final void submitUid(String accesstoken, String uid) {
    RequestParams rp = getParams();
    rp.put("accesstoken", accesstoken);
    rp.put("uid", uid);
    super.perform();
  }

}
