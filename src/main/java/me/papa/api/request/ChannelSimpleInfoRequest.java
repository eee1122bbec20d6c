/*
 * Streams a channel's subscriber count for a tag. perform puts the tag into the params and then
 * starts the base request. processResponseField parses the field into a new ChannelSimpleInfo and
 * sets it as the success object.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.model.ChannelSimpleInfo;

/**
 * Fetches a channel's subscriber count ("tag/subscribeCount").
 */
public class ChannelSimpleInfoRequest extends AbstractStreamingRequest<ChannelSimpleInfo> {

	/**
	 * The caller picks the loader id, unlike the requests here that call LoaderUtil.getUniqueId.
	 */
	public ChannelSimpleInfoRequest(Context context, LoaderManager loaderManager, int loaderId, AbstractApiCallbacks<ChannelSimpleInfo> callbacks) {
		super(context, loaderManager, loaderId, callbacks);
	}

	@Override
	protected String getPath() {
		return "tag/subscribeCount";
	}

	public void perform(String tag) {
		getParams().put("tag", tag);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<ChannelSimpleInfo> response) throws IOException {
		// A new object is made per field, so with several fields the last parsed one wins.
		ChannelSimpleInfo info = new ChannelSimpleInfo();
		info.parse(jp);
		response.setSuccessObject(info);
	}
}
