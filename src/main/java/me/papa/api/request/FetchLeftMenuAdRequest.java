/*
 * Fetches left-menu ad data with a streaming GET to ad/leftmenu under the /api/v2/ prefix. The
 * reply is parsed into an AdLeftBarResponse, which is stored as the success object. The request is
 * marked not cacheable. getRequest builds the HTTP request once and reuses it afterwards.
 */
package me.papa.api.request;

import java.io.IOException;
import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import me.papa.R;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.model.AdLeftBarResponse;

public class FetchLeftMenuAdRequest extends AbstractStreamingRequest {

  @Override
  protected final String getPath() {
    return "ad/leftmenu";
  }

  public FetchLeftMenuAdRequest(Context context, LoaderManager loaderManager,
      AbstractStreamingApiCallbacks streamingApiCallbacks) {
    super(context, loaderManager, R.id.id_loader_ad_left_menu, streamingApiCallbacks);
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createGetRequest(path);
  }

  @Override
  public final void parseStream(JsonParser parser, StreamingApiResponse response) throws IOException {
    // Picks up any success object already set on the response before it decides whether to create
    // one.
    AdLeftBarResponse lr = (AdLeftBarResponse)response.getSuccessObject();
    if(lr == null){
      // The anonymous subclass has an empty body, so it adds no behaviour beyond
      // AdLeftBarResponse.
      lr = new AdLeftBarResponse(){
      };
    }
    // parse reads the ad payload from the parser. The object is then stored on the response
    // whether it was newly created or reused.
    lr.parse(parser);
    response.setSuccessObject(lr);
  }

  @Override
  public HttpUriRequest getRequest() {
    // The first call initialises ApiHttpClient with the context and builds the GET. Every later
    // call returns that same request.
    if(request == null){
      ApiHttpClient.init(context);
      request = createHttpRequest(ApiUrlHelper.expandPath(getPath(), isSigned(), isSecure(), "/api/v2/"), getParams());
    }
    return request;
  }

  @Override
  public final boolean isCacheable() {
    return false;
  }
}
