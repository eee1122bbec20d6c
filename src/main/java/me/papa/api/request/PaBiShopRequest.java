/*
 * Streaming GET for the coin-shop items, with no paging params. processResponseField reads the
 * "chargeItems" list into PaBiInfo entries, reusing the response's success object when one already
 * exists, and stores it back.
 */
package me.papa.api.request;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.PaBiInfo;
import me.papa.model.response.BaseListResponse;

/**
 * Loads what the coin shop sells ("alipay/items"); the items come under "chargeItems".
 */
public class PaBiShopRequest extends AbstractStreamingRequest<BaseListResponse<PaBiInfo>> {

	public PaBiShopRequest(BaseListFragment fragment, int loaderId, AbstractApiCallbacks<BaseListResponse<PaBiInfo>> callbacks) {
		// The fragment provides only the context and loader manager and is not kept, so no page
		// size or cursor is sent.
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "alipay/items";
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<PaBiInfo>> response) throws IOException {
		// Reuse means a second call parses into the same list instead of starting a new one.
		BaseListResponse<PaBiInfo> items = response.getSuccessObject();
		if (items == null) {
			items = new BaseListResponse<PaBiInfo>() {
				@Override
				public PaBiInfo getModelInfo(JsonParser jp) {
					try {
						// An item that throws IOException becomes null after its stack trace is
						// printed.
						return PaBiInfo.fromJsonParser(jp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
		}
		items.parse(jp, "chargeItems");
		response.setSuccessObject(items);
	}
}
