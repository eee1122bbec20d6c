/*
 * POSTs a tag id and an album id to tag/user/album/unhot under the /api/v2/ segment and reads back
 * the root "response" value as a string. The fragment supplies the activity and loader manager;
 * perform fills the parameters and then hands off to the base class, which gets its request from
 * the cached getRequest. A failure raises no alert.
 */
package me.papa.api.request.album;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractRequest;
import me.papa.fragment.BaseFragment;

public class AlbumUnrecommendRequest extends AbstractRequest<String> {

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path,
			RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "tag/user/album/unhot";
	}

	public AlbumUnrecommendRequest(BaseFragment fragment, 
			AbstractApiCallbacks<String> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), R.id.request_id_album_unrecommended,
				callbacks);
	}
	
	@Override
	public HttpUriRequest getRequest() {
		if (request == null) {
			// The path is expanded with a fixed /api/v2/ segment; after the first call the same
			// request object is returned.
			request = buildRequest(ApiHttpClient.getInstance(), ApiUrlHelper.expandPath(getPath(), getPathPrefix(), getPathSuffix(), "/api/v2/"), getParams());
		}
		return request;
	}
	
	public void perform(String tag, String album) {
		RequestParams params = getParams();
		
		// Both values go into the shared parameter set, which must be complete before
		// super.perform sends it.
		params.put("tag", tag);
		params.put("album", album);
		
		super.perform();
	}
	
    /**
     * no alert is shown when this request fails
     * @param result
     * @return false
     */
	@Override
	public boolean shouldShowAlertForRequest(ApiResponse<String> result) {
		return false;
	}
	
	@Override
	public String processInBackground(ApiResponse<String> response) {
		// Returns null when no response arrived.
		return response != null ? response.readRootValue("response", String.class) : null;
    }
}
