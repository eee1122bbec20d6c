/*
 * Posts an album id and a post id to album/update/add under the /api/v2/ segment and streams the
 * reply into an AlbumDetailResponse. A caller builds it with a context, loader manager and
 * callbacks, then calls perform, which fills the shared parameter set before the base class runs
 * the request. The HTTP request is built once and cached by getRequest.
 */
package me.papa.api.request.album;

import java.io.IOException;
import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.model.response.AlbumDetailResponse;

public class AddToAlbumRequest extends AbstractStreamingRequest<AlbumDetailResponse> {

	public AddToAlbumRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<AlbumDetailResponse> callbacks) {
		super(context, loaderManager, R.id.request_id_add_to_album, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "album/update/add";
	}
	
	
	@Override
	public HttpUriRequest getRequest() {
		if (request == null) {
			// Built only on the first call; later calls return the same cached request instead of
			// rebuilding it from the current path and parameters.
			request = buildRequest(ApiHttpClient.getInstance(), ApiUrlHelper.expandPath(getPath(), getPathPrefix(), getPathSuffix(), "/api/v2/"), getParams());
		}
		return request;
	}
	
	
	public void perform(String album, String post) {
    	RequestParams params = getParams();
		// build request parameters
		params.put("album", album);
		// Both ids must be in the parameter set before super.perform, which starts the request.
		params.put("post", post);

		super.perform();
    }

	@Override
	public void processResponseField(String field, JsonParser processor, StreamingApiResponse<AlbumDetailResponse> currentResponse) throws IOException {
		AlbumDetailResponse baseListResponse = currentResponse.getSuccessObject();
		// A success object already on the response is reused, so repeated calls parse into the
		// same AlbumDetailResponse; a new one is made only when none exists yet.
		if (baseListResponse == null)
			baseListResponse = new AlbumDetailResponse();
		baseListResponse.parse(processor);
		currentResponse.setSuccessObject(baseListResponse);
	}
}
