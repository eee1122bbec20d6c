/*
 * Streaming GET of recently posted recommended tags from tag/recommend/latest-post?count=20. The
 * reply is parsed into a LatestPostTagsResponse and stored as the response's success object. The
 * protected no-argument constructor passes null context, loader manager and callbacks with loader
 * id 0. It can therefore only be created from this package or a subclass.
 */
package me.papa.api.request;

import java.io.IOException;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.model.LatestPostTagsResponse;

public class FetchLatestPostTagsRequest extends AbstractStreamingRequest {

  @Override
  protected final String getPath() {
    return String.format("%s%s", "tag/recommend/latest-post", getCountString());
  }

  protected FetchLatestPostTagsRequest() {
    super(null, null, 0, null);
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createGetRequest(path);
  }

  @Override
  public final void parseStream(final JsonParser jp, final StreamingApiResponse response) throws IOException {
    // Reuses a success object already on the response. Otherwise it starts a new
    // LatestPostTagsResponse.
    LatestPostTagsResponse tr = (LatestPostTagsResponse)response.getSuccessObject();
    if(tr == null){
      tr = new LatestPostTagsResponse();
    }
    tr.parse(jp);
    response.setSuccessObject(tr);
  }

  @Override
  public HttpUriRequest getRequest() {
    // The request is created once with the path expanded under /api/v2/, and then returned
    // unchanged on later calls.
    if(request == null){
      ApiHttpClient.init(context);
      request = createHttpRequest(ApiUrlHelper.expandPath(getPath(), isSigned(), isSecure(), "/api/v2/"), getParams());
    }
    return request;
  }
  
  public String getCountString(){
    // Produces ?count=20. Overriding this method changes how many tags the path asks for.
    return String.format("?%s=%s", "count", 20);
  }

  @Override
  public final boolean isCacheable() {
    return false;
  }
  
}
