/*
 * Favors or unfavors an album by POSTing its id to one of two endpoints, chosen by a flag that
 * perform stores before the base class builds the request. The reply's root "response" value is
 * read back as a string, and a failure raises no alert.
 */
package me.papa.api.request.album;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractRequest;
import me.papa.fragment.BaseFragment;

public class AlbumFavorRequest extends AbstractRequest<String> {
	/**
	 * Read by getPath to pick the endpoint; changed only by perform.
	 */
	private boolean unfavor = false;

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path,
			RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		// For example perform("a1", true) goes to album/favor/delete and perform("a1", false) goes
		// to album/favor.
		return unfavor ? "album/favor/delete" : "album/favor";
	}

	public AlbumFavorRequest(BaseFragment fragment, 
			AbstractApiCallbacks<String> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), R.id.request_id_album_favor,
				callbacks);
	}
	
	public void perform(String album, boolean unfavor) {
		// Has to be set before super.perform, because getPath reads it when the request is built.
		this.unfavor = unfavor;
		getParams().put("album", album);
		super.perform();
	}
	
	@Override
	public String processInBackground(ApiResponse<String> response) {
		// A null response gives null rather than a read.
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
