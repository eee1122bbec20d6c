/*
 * Sends a POST to ad/leftmenu/close carrying a single id parameter and reads the root "response"
 * field as a String. getRequest builds the HTTP request under the /api/v2/ prefix on first use and
 * keeps it for later calls.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;

public class AdLeftMenuCloseRequest extends AbstractRequest {

  @Override
  protected final String getPath() {
    return "ad/leftmenu/close";
  }

  public AdLeftMenuCloseRequest(Context context, LoaderManager loaderManager) {
    super(context, loaderManager, R.id.id_loader_ad_left_menu_post_action, null);
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createPostRequest(path, requestParams);
  }

  @Override
  public final Object parseResponse(ApiResponse response) {
    return response.readRootValue("response", String.class);
    
  }

  public final void submitWithId(String id) {
    // The id is added to the params before perform runs, so the params handed to createHttpRequest
    // already contain it.
    RequestParams rp = getParams();
    rp.put("id", id);
    super.perform();
  }
  
  @Override
  public HttpUriRequest getRequest() {
    // The first call initialises ApiHttpClient with the context and expands the path with the
    // signing and secure flags. Later calls return the stored request without rebuilding it.
    if(request == null){
      ApiHttpClient.init(context);
      request = createHttpRequest(ApiUrlHelper.expandPath(getPath(), isSigned(), isSecure(), "/api/v2/"), getParams());
    }
    return request;
  }

}
