/*
 * Streaming GET of one post's details. The post id goes into the params, and getPath turns the
 * params into a query string after post. The stream is parsed into a PostDetailInfo, which is
 * stored as the success object. Both perform(String) and submitPostId start the request, and it is
 * marked not cacheable.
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
import me.papa.model.PostDetailInfo;

public class PostDetailRequest extends AbstractStreamingRequest {

  @Override
  protected final String getPath() {
    // The query string is read from the params when the path is built. The post id therefore has
    // to be in the params before getRequest first runs.
    return "post"+String.format("?%s", getParams().getParamString());
  }

  public PostDetailRequest(Context context, LoaderManager loaderManager, final AbstractStreamingApiCallbacks apiCallbacks) {
    super(context, loaderManager, R.id.id_loader_post_detail, apiCallbacks);
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createGetRequest(path);
  }

  @Override
  public final void parseStream(final JsonParser jp, final StreamingApiResponse response) throws IOException {
    // Reuses a PostDetailInfo already set on the response, and creates a new one only when none is
    // present.
    PostDetailInfo i = (PostDetailInfo)response.getSuccessObject();
    if(i == null){
      i = new PostDetailInfo();
    }
    i.parse(jp);
    response.setSuccessObject(i);
  }
  
  @Override
  public HttpUriRequest getRequest() {
    // getPath runs only on this first call, so the query string is fixed at that point. The stored
    // request is returned on every later call.
    if(request == null){
      ApiHttpClient.init(context);
      request = createHttpRequest(ApiUrlHelper.expandPath(getPath(), isSigned(), isSecure(), "/api/v2/"), getParams());
    }
    return request;
  }

  public final void submitPostId(String postId) {
    RequestParams rp = getParams();
    rp.put("post", postId);
    super.perform();
  }

  /**
   * Does exactly what submitPostId does with the same id.
   */
  public final void perform(String postId) {
    submitPostId(postId);
  }

  @Override
  public final boolean isCacheable() {
    return false;
  }
}
