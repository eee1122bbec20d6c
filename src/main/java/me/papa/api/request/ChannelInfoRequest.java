/*
 * Streams a channel's details for a tag. perform puts the tag into the params and then starts the
 * base request. Each streamed field is parsed into a new ChannelInfoResponse, which is set as the
 * success object.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.model.ChannelInfoResponse;

/**
 * Fetches a channel's details ("tag/info") into a ChannelInfoResponse.
 */
public class ChannelInfoRequest extends AbstractStreamingRequest<ChannelInfoResponse> {

	/**
	 * The caller picks the loader id, unlike the requests here that call LoaderUtil.getUniqueId.
	 */
	public ChannelInfoRequest(Context context, LoaderManager loaderManager, int loaderId, AbstractApiCallbacks<ChannelInfoResponse> callbacks) {
		super(context, loaderManager, loaderId, callbacks);
	}

	@Override
	protected String getPath() {
		return "tag/info";
	}

	public void perform(String tag) {
		getParams().put("tag", tag);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<ChannelInfoResponse> response) throws IOException {
		// A new object is made on each call, so if more than one field arrives, the last one's
		// result replaces the earlier ones.
		ChannelInfoResponse info = new ChannelInfoResponse();
		info.parse(jp);
		response.setSuccessObject(info);
	}
}
