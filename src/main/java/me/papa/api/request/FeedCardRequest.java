/*
 * Fetches the timeline header cards from "feedcard" and parses them into a list.
 * processResponseField builds a list that reads its items one at a time through getModelInfo. It
 * parses the "feedCards" array from the streaming parser and stores the list as the success object
 * the callbacks receive.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.model.FeedCardInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.LoaderUtil;

/**
 * Fetches the cards shown at the top of the timeline ("feedcard"), under "feedCards".
 */
public class FeedCardRequest extends AbstractStreamingRequest<BaseListResponse<FeedCardInfo>> {

	public FeedCardRequest(Context context, LoaderManager loaderManager, AbstractApiCallbacks<BaseListResponse<FeedCardInfo>> callbacks) {
		super(context, loaderManager, LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected String getPath() {
		return "feedcard";
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<FeedCardInfo>> response) throws IOException {
		BaseListResponse<FeedCardInfo> cards = new BaseListResponse<FeedCardInfo>() {
			@Override
			public FeedCardInfo getModelInfo(JsonParser parser) {
				// A card that fails to parse is logged and returned as null, so the IOException
				// does not reach parse.
				try {
					return FeedCardInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		cards.parse(jp, "feedCards");
		response.setSuccessObject(cards);
	}
}
