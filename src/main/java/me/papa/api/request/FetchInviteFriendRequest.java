/*
 * Abstract base for streaming GET requests that fetch a friend list for inviting. Subclasses
 * supply the base path, and this class appends the count query. The JSON stream is parsed into a
 * BaseListResponse built from the "eusers" field, with items created by InviteInfo.fromJson and
 * initModelInfo setting their followed flag. The list is then stored back as the response's
 * success object, reusing one already present.
 */
package me.papa.api.request;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.R;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.BaseListResponse;
import me.papa.model.InviteInfo;

public abstract class FetchInviteFriendRequest extends AbstractStreamingRequest {

  @Override
  protected final String getPath() {
    // Example: a base path of x/y with the default count string gives x/y?count=500.
    return String.format("%s%s", getBasePath(), getCountString());
  }

  public FetchInviteFriendRequest(final BaseListFragment fragment,
      AbstractStreamingApiCallbacks streamingApiCallbacks) {
    // getActivity() returns null when the fragment is not attached, and that null would then be
    // passed on as the context.
    super(fragment.getActivity(), fragment.getLoaderManager(), R.id.id_loader_invite_friend, streamingApiCallbacks);
  }

  @Override
  protected final HttpUriRequest createHttpRequest(String path, RequestParams requestParams) {
    return ApiHttpClient.createGetRequest(path);
  }

  @Override
  public final void parseStream(final JsonParser parser, final StreamingApiResponse response) throws IOException {
    // An existing success object is reused. A new anonymous list is created only when none is set
    // yet.
    BaseListResponse lr = (BaseListResponse)response.getSuccessObject();
    if(lr == null){
      lr = new BaseListResponse() {
        @Override
        public final Object getModelInfo(JsonParser parser) {
          return parseInviteInfo(parser);
        }
        
        // Parse errors are printed and swallowed, so an entry that fails to parse yields null
        // instead of ending parseStream with an exception.
        private InviteInfo parseInviteInfo(JsonParser parser){
          InviteInfo i = null;
          
          try {
            i = InviteInfo.fromJson(parser);
          } catch (JsonParseException e) {
            e.printStackTrace();
          } catch (IOException e) {
            e.printStackTrace();
          }
          
          return i;
        }
        
        @Override
        public final void initModelInfo(Object object) {
          InviteInfo item = (InviteInfo)object;
          item.setSinaFollowed(true);
        }
      };
    }
    // Reads the list from the "eusers" field of the JSON.
    lr.parse(parser, "eusers");
    response.setSuccessObject(lr);
  }
  
  protected abstract String getBasePath();
  
  /**
   * Overridable. The default asks for up to 500 entries as ?count=500.
   */
  public String getCountString(){
    return String.format("?%s=%s", "count", 500);
  }

  @Override
  public HttpUriRequest getRequest() {
    // Built once: the first call initialises ApiHttpClient and expands the path, including the
    // count query, under /api/v2/. Later calls return the stored request.
    if(request == null){
      ApiHttpClient.init(context);
      request = createHttpRequest(ApiUrlHelper.expandPath(getPath(), isSigned(), isSecure(), "/api/v2/"), getParams());
    }
    return request;
  }
}
