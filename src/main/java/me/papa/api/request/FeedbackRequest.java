/*
 * Posts the user's feedback text as the content parameter to feedback and reads the root
 * "response" field as a Meta object. It uses loader id 0 and is marked not cacheable.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.model.Meta;

public class FeedbackRequest extends AbstractRequest {

  @Override
  protected final String getPath() {      
    return "feedback";
  }

  public FeedbackRequest(Context context, LoaderManager loaderManager, final AbstractApiCallbacks apiCallbacks) {
    super(context, loaderManager, 0, apiCallbacks);
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createPostRequest(path, requestParams);
  }

  @Override
  public final Object parseResponse(ApiResponse response) {
    return response.readRootValue("response", Meta.class);
  }

  /**
   * content is added to the params before perform sends them in the POST body. It is not checked
   * for null or empty here.
   */
  public final void submitContent(final String content) {
    getParams().put("content", content);
    super.perform();
  }

  @Override
  public final boolean isCacheable() {
    return false;
  }

}
