/*
 * Creates an album by POSTing a title, an optional summary and an optional post id to the album
 * endpoint under /api/v2/, and streams the new album's details into an AlbumDetailResponse. The
 * one- and two-argument perform overloads fill the missing arguments with null and defer to the
 * three-argument version, which fills the shared parameters and starts the base request.
 */
package me.papa.api.request.album;

import java.io.IOException;
import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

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

public class CreateAlbumRequest extends AbstractStreamingRequest<AlbumDetailResponse> {

	public CreateAlbumRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<AlbumDetailResponse> callbacks) {
		super(context, loaderManager, R.id.request_id_create_album, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "album";
	}
	
	
	@Override
	public HttpUriRequest getRequest() {
		if (request == null) {
			// Built on the first call and cached; later calls return the same request.
			request = buildRequest(ApiHttpClient.getInstance(), ApiUrlHelper.expandPath(getPath(), getPathPrefix(), getPathSuffix(), "/api/v2/"), getParams());
		}
		return request;
	}
	
	public void perform(String title) {
		perform(title, null, null);
	}
	
	public void perform(String title, String summary) {
		perform(title, summary, null);
	}

	public void perform(String title, String summary, String evernote) {
    	RequestParams params = getParams();
    	// The title is put unconditionally, with no empty check.
    	params.put("title", title);
		// An empty or null summary is omitted, so perform("Trip", "") sends only the title.
		if (!TextUtils.isEmpty(summary)) {
			params.put("summary", summary);
		}
		// The third argument is sent under the key post.
		if (!TextUtils.isEmpty(evernote)) {
			params.put("post", evernote);
		}
		super.perform();
    }

	@Override
	public void processResponseField(String field, JsonParser processor, StreamingApiResponse<AlbumDetailResponse> currentResponse) throws IOException {
		AlbumDetailResponse baseListResponse = currentResponse.getSuccessObject();
		// Reuses any success object already on the response and only creates one when it is
		// missing.
		if (baseListResponse == null)
			baseListResponse = new AlbumDetailResponse();
		baseListResponse.parse(processor);
		currentResponse.setSuccessObject(baseListResponse);
	}
}
