/*
 * Deletes an album by POSTing its id to album/delete and reading the root "response" value back as
 * a string; a failure raises no alert. Unlike most of the album requests here it does not override
 * getRequest, so the base class builds the request from this path.
 */
package me.papa.api.request.album;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractRequest;

public class DeleteAlbumRequest extends AbstractRequest<String> {

	public DeleteAlbumRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<String> callbacks) {
		super(context, loaderManager, R.id.request_id_delete_album, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "album/delete";
	}
	
	public void perform(String album) {
    	RequestParams params = getParams();
		
		// build request parameters
		params.put("album", album);

		// The album id is already in the shared parameter set when the base class builds and sends
		// the request.
		super.perform();
    }
	
	@Override
	public String processInBackground(ApiResponse<String> response) {
		// A null response gives null.
		return response != null ? response.readRootValue("response", String.class) : null;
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
}
