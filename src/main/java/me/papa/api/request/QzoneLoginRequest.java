/*
 * Exchanges an access token and openid for an OAuthToken using a signed, secure GET to oauth/token
 * with grant_type=qqconnect. submitToken adds the two values to the params. getPath then writes
 * them into the query string together with the client id and secret fetched from NativeBridge.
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
import me.papa.model.OAuthToken;
import me.papa.utils.NativeBridge;

public class QzoneLoginRequest extends AbstractRequest {

  @Override
  protected final String getPath() {
    String clientId = null;
    String clientSecret = null;
    
    // If the native lookup throws, both values stay null, and String.format writes the text null
    // in their places.
    try{
    	clientId = NativeBridge.getPapaString("papa_k");
    	clientSecret = NativeBridge.getPapaString("papa_s");
    }catch(UnsatisfiedLinkError u){}catch(Exception e){}
    
    // The params string is inserted between grant_type=qqconnect and scope=read,write. The client
    // id and secret lead the query.
    return String.format("oauth/token?client_id=%s&client_secret=%s&grant_type=qqconnect&%s&scope=read,write",
        clientId, clientSecret, getParams().getParamString());
  }

  public QzoneLoginRequest(Context context, LoaderManager loaderManager, final AbstractApiCallbacks apiCallbacks) {
    super(context, loaderManager, R.id.id_loader_qzone_login, apiCallbacks);
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createGetRequest(path);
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

  public final void submitToken(final String access_token, final String openid) {
    RequestParams rp = getParams();
    // Keys are sent as access_token and openid, unlike the bind request, which sends accesstoken.
    rp.put("access_token", access_token);
    rp.put("openid", openid);
    super.perform();
  }

  @Override
  public final boolean isCacheable() {
    return false;
  }
}
