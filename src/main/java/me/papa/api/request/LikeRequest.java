/*
 * Posts a post id to either favor or favor/delete, choosing the endpoint from the post's favored
 * flag at the time the path is read. parseResponse returns null, so the reply body is not used,
 * and the request is marked not cacheable.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.PostInfo;

public class LikeRequest extends AbstractRequest {

  private PostInfo post = null;
  
  @Override
  protected final String getPath() {
    // Example: if isFavored() is true the path is favor. After toggleFavored flips the flag to
    // false, the path becomes favor/delete. The flag therefore has to hold the intended new state
    // before the path is built.
    return post.isFavored() ? "favor" : "favor/delete";
  }

  public LikeRequest(Context context, LoaderManager loaderManager, final PostInfo p) {
    super(context, loaderManager, 0, null);
    post = p;
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createPostRequest(path, requestParams);
  }

  @Override
  public final Object parseResponse(ApiResponse response) {
    return null;
  }

  @Override
  public final void toggleFavored() {
    post.setFavored(!post.isFavored());
  }
  
  @Override
  public final void perform(){
    // post must be non-null here. Its id is put into the params on each perform call.
    getParams().put("post", post.getId());
    super.perform();
  }

  @Override
  public final boolean isCacheable() {
    return false;
  }
}
