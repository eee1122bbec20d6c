/*
 * Streams an album's details. perform stores the album id in the params and then starts the base
 * request. processResponseField then parses the answer into a single AlbumDetailResponse and sets
 * it on the response.
 */
package me.papa.api.request;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseFragment;
import me.papa.model.response.AlbumDetailResponse;
import me.papa.utils.LoaderUtil;

/**
 * Fetches one album's details ("album/get/info") into an AlbumDetailResponse; the album id goes in
 * the "album" parameter.
 */
public class AlbumInfoRequest extends AbstractStreamingRequest<AlbumDetailResponse> {

	public AlbumInfoRequest(BaseFragment fragment, AbstractApiCallbacks<AlbumDetailResponse> callbacks) {
		// The context and the loader manager both come from the fragment, while the loader id
		// comes from LoaderUtil.getUniqueId rather than from the caller.
		super(fragment.getActivity(), fragment.getLoaderManager(), LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected String getPath() {
		return "album/get/info";
	}

	public void perform(String albumId) {
		getParams().put("album", albumId);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<AlbumDetailResponse> response) throws IOException {
		AlbumDetailResponse detail = response.getSuccessObject();
		// A detail that an earlier field already set is parsed into again rather than replaced, so
		// several fields build up one object; a new object is made only when none exists yet.
		if (detail == null) {
			detail = new AlbumDetailResponse();
		}
		detail.parse(jp);
		response.setSuccessObject(detail);
	}
}
