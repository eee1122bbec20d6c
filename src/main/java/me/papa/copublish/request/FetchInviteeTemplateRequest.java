/*
 * Sends an invitation code to "photo/template" through the streaming request base and turns the
 * reply into one CoPublishTemplateInfo for the callbacks. Callers use perform(code), which stores
 * the code as a parameter before the inherited perform sends it.
 */
package me.papa.copublish.request;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.fragment.BaseFragment;
import me.papa.model.CoPublishTemplateInfo;

/**
 * Fetches the photo template an invitation code stands for ("photo/template").
 */
public class FetchInviteeTemplateRequest extends AbstractStreamingRequest<CoPublishTemplateInfo> {

	public FetchInviteeTemplateRequest(BaseFragment fragment, AbstractApiCallbacks<CoPublishTemplateInfo> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), R.id.request_id_co_publish_template, callbacks);
	}

	@Override
	protected String getPath() {
		return "photo/template";
	}

	public void perform(String code) {
		getParams().put("code", code);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<CoPublishTemplateInfo> response) throws IOException {
		// Moves the parser from the field name onto its value so fromJsonParser starts at the
		// template; fieldName is not checked.
		jp.nextToken();
		response.setSuccessObject(CoPublishTemplateInfo.fromJsonParser(jp));
	}
}
