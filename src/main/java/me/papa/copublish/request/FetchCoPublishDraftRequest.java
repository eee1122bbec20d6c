/*
 * Requests one page of drafts for a photo template from "photo/draft". The page size and cursor
 * come from the owning list fragment. The reply's "drafts" field is parsed into a list response
 * that becomes the response's success object.
 */
package me.papa.copublish.request;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.model.CoPublishDraftInfo;
import me.papa.model.response.BaseListResponse;

/**
 * Pages through the drafts made on one photo template ("photo/draft"), under "drafts".
 */
public class FetchCoPublishDraftRequest extends AbstractStreamingRequest<BaseListResponse<CoPublishDraftInfo>> {

	private final BaseListFragment fragment;

	public FetchCoPublishDraftRequest(BaseListFragment fragment, AbstractApiCallbacks<BaseListResponse<CoPublishDraftInfo>> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), R.id.request_id_co_publish_drafts, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected String getPath() {
		return "photo/draft";
	}

	public void perform(String photoTemplate) {
		RequestParams params = getParams();
		params.put("photoTemplate", photoTemplate);
		int count = fragment.getItemCountPerPage();
		// A non-positive page size from the fragment falls back to 20, so a count of 0 is sent as
		// "20".
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = fragment.getNextCursorId();
		// The cursor is set to null when the list is being cleared or the fragment has no cursor
		// yet, so that page starts from the beginning.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<CoPublishDraftInfo>> response) throws IOException {
		// The anonymous subclass supplies per-item parsing through CoPublishDraftInfo.
		BaseListResponse<CoPublishDraftInfo> drafts = new BaseListResponse<CoPublishDraftInfo>() {
			@Override
			public CoPublishDraftInfo getModelInfo(JsonParser parser) {
				try {
					// An IOException on one draft is printed and null returned for it rather than
					// thrown.
					return CoPublishDraftInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		drafts.parse(jp, "drafts");
		response.setSuccessObject(drafts);
	}
}
