/*
 * Pages through photo templates from "photo/template/all", taking the page size and cursor from
 * the list fragment it was built with, and parses the "templates" part of the reply into a
 * CoPublishTemplateResponse. Sending through perform is what sets count and cursor, and
 * FetchRecommendTemplateRequest reuses all of this with another path.
 */
package me.papa.copublish.request;

import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.response.CoPublishTemplateResponse;

/**
 * Pages through all photo templates ("photo/template/all"), under "templates".
 */
public class FetchPhotoTemplateRequest extends AbstractStreamingRequest<CoPublishTemplateResponse> {

	private final BaseListFragment fragment;

	public FetchPhotoTemplateRequest(BaseListFragment fragment, LoaderManager loaderManager, int loaderId,
			AbstractStreamingApiCallbacks<CoPublishTemplateResponse> callbacks) {
		super(fragment.getActivity(), loaderManager, loaderId, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected String getPath() {
		return "photo/template/all";
	}

	@Override
	public void perform() {
		RequestParams params = getParams();
		int count = fragment.getItemCountPerPage();
		// A page size of zero or less from the fragment falls back to 20, so 0 gives "count" =
		// "20".
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = fragment.getNextCursorId();
		// When the list is to be cleared on add, or no cursor is known yet, null is given instead
		// of the stored cursor so the first page is asked for; otherwise the request continues
		// from the fragment's cursor.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<CoPublishTemplateResponse> response) throws IOException {
		CoPublishTemplateResponse templates = new CoPublishTemplateResponse() {
			@Override
			public CoPublishTemplateInfo getModelInfo(JsonParser parser) {
				try {
					return CoPublishTemplateInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		templates.parse(jp, "templates");
		response.setSuccessObject(templates);
	}
}
