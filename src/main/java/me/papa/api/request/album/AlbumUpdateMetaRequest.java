/*
 * Updates an album's title, summary and optional cover image by POSTing them to album/update/meta
 * under /api/v2/ and streaming the reply into an AlbumDetailResponse. The three-argument perform
 * delegates to the four-argument one with no cover image; that one checks its input, fills the
 * shared parameters and then starts the base request. A failure raises no alert.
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
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.model.response.AlbumDetailResponse;

public class AlbumUpdateMetaRequest extends AbstractStreamingRequest<AlbumDetailResponse> {

	public AlbumUpdateMetaRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<AlbumDetailResponse> callbacks) {
		super(context, loaderManager, R.id.request_id_album_update_meta, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "album/update/meta";
	}
	
	
	@Override
	public HttpUriRequest getRequest() {
		if (request == null) {
			request = buildRequest(ApiHttpClient.getInstance(), ApiUrlHelper.expandPath(getPath(), getPathPrefix(), getPathSuffix(), "/api/v2/"), getParams());
		}
		return request;
	}
	
	public void perform(String album, String title, String summary) {
		// Passes null as the cover, which the check below treats as absent.
		perform(album, title, summary, null);
	}

	public void perform(String album, String title, String summary, String coverImage) {
		// Returns without sending only when both album and title are empty; if just one is empty
		// the request still goes out, e.g. album "" with title "Trip" is posted.
		if (TextUtils.isEmpty(album) && TextUtils.isEmpty(title)) {
			return;
		}
    	RequestParams params = getParams();
		
    	// Album and title are put whenever the method gets past the check above, even if one of
    	// them is empty or null.
    	params.put("album", album);
    	params.put("title", title);
    	// A null summary is left out but an empty one is sent, which differs from the cover check
    	// below that also skips empty strings.
    	if (summary != null) {
    		params.put("summary", summary);
    	}
    	// The cover image is added only when non-empty.
    	if (!TextUtils.isEmpty(coverImage)) {
    		params.put("coverImage", coverImage);
    	}

		super.perform();
    }

	@Override
	public void processResponseField(String field, JsonParser processor, StreamingApiResponse<AlbumDetailResponse> currentResponse) throws IOException {
		AlbumDetailResponse baseListResponse = currentResponse.getSuccessObject();
		// A new AlbumDetailResponse is created only if the response holds none yet; otherwise
		// parsing goes into the existing one.
		if (baseListResponse == null)
			baseListResponse = new AlbumDetailResponse();
		baseListResponse.parse(processor);
		currentResponse.setSuccessObject(baseListResponse);
	}
	
	/**
     * no alert is shown when this request fails
     * @param result
     * @return false
     */
	@Override
	public boolean shouldShowAlertForRequest(ApiResponse<AlbumDetailResponse> result) {
		return false;
	}
}
