/*
 * Posts a post id to post/count and reads back an integer count. When that count is positive and a
 * post is held, it is written into the PostInfo as its played count. perform sends nothing when
 * the post or its id is missing.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.PostInfo;

public class PlayCountRequest extends AbstractRequest {

  @Override
  protected final String getPath() {
    return "post/count";
  }

  public PlayCountRequest(Context context, LoaderManager loaderManager, final AbstractApiCallbacks apiCallbacks, final PostInfo post) {
    super(context, loaderManager, R.id.id_loader_play_count, apiCallbacks);
    this.post = post;
  }

  private PostInfo post = null;
  
  private String getPostId(){
    return post != null ? post.getId() : null;
  }
  
  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createPostRequest(path, requestParams);
  }

  @Override
  public final Object parseResponse(ApiResponse response) {
    // Starts at 0, so a null response returns 0. A count of 0 or less is returned but is not
    // written to the post.
    int count = 0;
    if(response != null){
      count = (Integer)response.readRootValue("response", Integer.class);
      if(count > 0 && post != null){
        post.setPlayedCount(count);
      }
    }
    return count;
  }

  @Override
  public final void perform(){
    String sid = getPostId();
    // Example: a null post gives a null id, TextUtils.isEmpty returns true, and no request is
    // sent.
    if(!TextUtils.isEmpty(sid)){
      getParams().put("post", getPostId());
      super.perform();
    }
  }
}
