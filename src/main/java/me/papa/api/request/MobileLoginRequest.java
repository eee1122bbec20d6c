package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.OAuthToken;
import me.papa.utils.NativeBridge;

/**
 * Exchanges a mobile number and password for an OAuthToken. The request is signed and built for
 * the secure URL.
 */
public class MobileLoginRequest extends AbstractRequest {

  /**
   * The client id and secret come from NativeBridge. They go into the params, which
   * createHttpRequest sends in the POST body with mobile and password, so none of them is written
   * into the URL.
   */
  @Override
  protected final String getPath() {
    String clientId = null;
    String clientSecret = null;
    
    try{
    	clientId = NativeBridge.getPapaString("papa_k");
    	clientSecret = NativeBridge.getPapaString("papa_s");
    }catch(UnsatisfiedLinkError u){}catch(Exception e){}
    
    RequestParams rp = getParams();
    rp.put("client_id", clientId);
    rp.put("client_secret", clientSecret);
    // grant_type=mobile selects the mobile login flow.
    return "oauth/token?grant_type=mobile&scope=read,write";
  }

  public MobileLoginRequest(Context context, LoaderManager loaderManager, final AbstractApiCallbacks apiCallbacks) {
    super(context, loaderManager, R.id.id_loader_login, apiCallbacks);
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createPostRequest(path, requestParams);
  }

  @Override
  public final Object parseResponse(ApiResponse response) {
    return response.readRootValue(OAuthToken.class);
  }

  @Override
  protected final boolean isSigned() {
    return true;
  }

  @Override
  protected final boolean isSecure() {
    return true;
  }

  /**
   * Mobile and password go into the params, which are sent in the POST body.
   */
  public final void submitCredentials(final String mobile, final String password) {
    RequestParams rp = getParams();
    rp.put("mobile", mobile);
    rp.put("password", password);
    super.perform();
  }

  @Override
  public final boolean isCacheable() {
    return false;
  }
}
