/*
 * Posts to extra/ticket without adding any parameters and reads the root "response" field as a
 * TicketInfo. The class defines no entry point of its own, so it is started through the inherited
 * perform.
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
import me.papa.model.TicketInfo;

public class ChangeTicketRequest extends AbstractRequest {

  @Override
  protected final String getPath() {
    return "extra/ticket";
  }
  
  public ChangeTicketRequest(Context context, LoaderManager loaderManager, final AbstractApiCallbacks apiCallbacks) {
    super(context, loaderManager, R.id.id_loader_change_ticket, apiCallbacks);
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    // Uses POST even though this class puts nothing into the params.
    return ApiHttpClient.createPostRequest(path, requestParams);
  }

  @Override
  public final Object parseResponse(ApiResponse response) {
    return response.readRootValue("response", TicketInfo.class);
  }

}
