/*
 * Sends an album's list of posts by POSTing the album id together with one repeated post parameter
 * per post to album/update/content under /api/v2/. The reply streams into an AlbumDetailResponse.
 * perform builds the parameters first, then the base class obtains the cached request from
 * getRequest; a failure raises no alert.
 */
package me.papa.api.request.album;

import java.io.IOException;
import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.util.ArrayList;
import java.util.List;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.model.ParamsInfo;
import me.papa.model.PostInfo;
import me.papa.model.response.AlbumDetailResponse;
import me.papa.utils.CollectionUtils;

public class AlbumUpdateListRequest extends AbstractStreamingRequest<AlbumDetailResponse> {
	public AlbumUpdateListRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<AlbumDetailResponse> callbacks) {
		super(context, loaderManager, R.id.request_id_album_update_content, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "album/update/content";
	}

	@Override
	public HttpUriRequest getRequest() {
		if (request == null) {
			// Built once on the first call and reused afterwards, with the /api/v2/ segment fixed
			// in the path.
			request = buildRequest(ApiHttpClient.getInstance(), ApiUrlHelper.expandPath(getPath(), getPathPrefix(), getPathSuffix(), "/api/v2/"), getParams());
		}
		return request;
	}

	public void perform(List<PostInfo> posts, String album) {
    	RequestParams params = getParams();
		
		// build request parameters
	    if (CollectionUtils.isEmpty(posts)) {
	    	params.put("post", "");
		} else {
			// One ParamsInfo per post, all under the same name post; posts with ids 7, 8 and 9
			// become three post entries.
			List<ParamsInfo> values = new ArrayList<ParamsInfo>();
			for (PostInfo p : posts) {
				values.add(new ParamsInfo("post", p.getId()));
			}
			params.put(values);
		}
	    // The album id is added after the posts in both branches.
	    params.put("album", album);
		
		super.perform();
    }

	@Override
	public void processResponseField(String field, JsonParser processor, StreamingApiResponse<AlbumDetailResponse> currentResponse) throws IOException {
		AlbumDetailResponse baseListResponse = currentResponse.getSuccessObject();
		// Reuses the success object already on the response when present, so repeated calls parse
		// into one AlbumDetailResponse.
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
