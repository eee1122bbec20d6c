/*
 * Streams the list of channels the user may edit. processResponseField expects an array as the
 * field's value, turns each element into a ChannelAuthorityInfo, and stores the resulting list as
 * the success object.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.model.ChannelAuthorityInfo;
import me.papa.utils.LoaderUtil;

/**
 * Fetches the channels the user may edit ("editor/info_v2"): an array of channel names, each with
 * whether a recommendation there takes a summary.
 */
public class ChannelAuthorityRequest extends AbstractStreamingRequest<List<ChannelAuthorityInfo>> {

	public ChannelAuthorityRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<List<ChannelAuthorityInfo>> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected String getPath() {
		return "editor/info_v2";
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<List<ChannelAuthorityInfo>> response) throws IOException {
		List<ChannelAuthorityInfo> authorities = new ArrayList<ChannelAuthorityInfo>();
		// nextToken moves onto the field's value; the elements are read one by one only when that
		// value is an array.
		if (jp.nextToken() == JsonToken.START_ARRAY) {
			// Each step advances to an element's first token and hands the parser to
			// fromJsonParser. The loop stops at the array's closing token.
			while (jp.nextToken() != JsonToken.END_ARRAY) {
				ChannelAuthorityInfo info = ChannelAuthorityInfo.fromJsonParser(jp);
				// Elements that come back as null are dropped, so the list can be shorter than the
				// array.
				if (info != null) {
					authorities.add(info);
				}
			}
		} else {
			// An object value is skipped whole. Either way, the success object is then an empty
			// list, never null.
			jp.skipChildren();
		}
		response.setSuccessObject(authorities);
	}
}
