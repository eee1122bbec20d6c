/*
 * Fetches the list of hot tags and parses the "tags" array into the list given to the callbacks.
 * getApiPath decides the path, folding in any query text that a subclass returns from
 * getExtraQueryParams. processResponseField reads each tag through getModelInfo.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.model.HotTagInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.LoaderUtil;

/**
 * Fetches the hot topics ("tag/hot"; the publish screens ask for "tag/hot/recommendTag"), under
 * "tags".
 */
public class FetchHotTopicListRequest extends AbstractStreamingRequest<BaseListResponse<HotTagInfo>> {

	public FetchHotTopicListRequest(Context context, LoaderManager loaderManager, AbstractStreamingApiCallbacks<BaseListResponse<HotTagInfo>> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	/**
	 * Extra query parameters, each as "&name=value"; none unless a caller adds some.
	 */
	protected String getExtraQueryParams() {
		return "";
	}

	@Override
	protected String getApiPath() {
		// The text must begin with a single separator such as '&', because substring(1) drops that
		// first character so the rest can follow the '?'. Example: "&a=1&b=2" gives
		// "tag/hot?a=1&b=2". An empty or null value gives plain "tag/hot".
		String extra = getExtraQueryParams();
		return TextUtils.isEmpty(extra) ? "tag/hot" : "tag/hot?" + extra.substring(1);
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<HotTagInfo>> response) throws IOException {
		BaseListResponse<HotTagInfo> tags = new BaseListResponse<HotTagInfo>() {
			@Override
			public HotTagInfo getModelInfo(JsonParser parser) {
				try {
					// A tag that fails to parse is logged and becomes null, so the IOException
					// does not reach parse.
					return HotTagInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		tags.parse(jp, "tags");
		response.setSuccessObject(tags);
	}
}
