/*
 * Streams the user's settings without adding any params. The streamed field is turned into a
 * ConfigInfo by ConfigInfo.fromJsonParser, which also receives the context.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.model.ConfigInfo;
import me.papa.utils.LoaderUtil;

/**
 * Fetches the user's settings ("config").
 */
public class ConfigInfoRequest extends AbstractStreamingRequest<ConfigInfo> {

	public ConfigInfoRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<ConfigInfo> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected String getPath() {
		return "config";
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<ConfigInfo> response) throws IOException {
		// Moves onto the field's value first, so fromJsonParser starts at the value's first token.
		jp.nextToken();
		// Whatever fromJsonParser returns, including null, is set as the success object as-is.
		response.setSuccessObject(ConfigInfo.fromJsonParser(getContext(), jp));
	}
}
