/*
 * Binds a mobile number to the account. submitMobileCode posts mobile and code to bind/mobile, and
 * the root "response" field of the reply is read as a NeverBinded object. The request runs under
 * the bind-mobile loader id with the supplied callbacks.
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
import me.papa.model.NeverBinded;

public class BindMobileRequest extends AbstractRequest {

  @Override
  protected final String getPath() {
    return "bind/mobile";
  }

  public BindMobileRequest(Context context, LoaderManager loaderManager, final AbstractApiCallbacks apiCallbacks) {
    super(context, loaderManager, R.id.id_loader_bind_mobile, apiCallbacks);
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createPostRequest(path, requestParams);
  }

  @Override
  public final Object parseResponse(ApiResponse response) {
    return response.readRootValue("response", NeverBinded.class);
  }

  /**
   * Both values go into the POST params before perform starts the request. Neither value is
   * checked for null or empty here, so whatever the caller passes is what the server receives.
   */
  public final void submitMobileCode(final String mobile, final String code) {
    RequestParams rp = getParams();
    rp.put("mobile", mobile);
    rp.put("code", code);
    super.perform();
  }

}
