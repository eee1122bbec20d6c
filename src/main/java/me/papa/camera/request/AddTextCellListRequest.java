/*
 * Fetches the list of text templates for the camera's add-text feature with a GET request to the
 * post/text/template path under /api/v2/, streaming the response into an AddTextCellListResponse.
 * The HTTP request is built once and cached. Each response field goes through
 * processResponseField, which reuses or creates the success object and hands the parser to its
 * template-list parsing. Subclasses can override the empty firstRequest hook.
 */
package me.papa.camera.request;

import java.io.IOException;
import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import me.papa.R;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseFragment;

public abstract class AddTextCellListRequest extends AbstractStreamingRequest<AddTextCellListResponse> {

	public AddTextCellListRequest(BaseFragment fragment, AbstractStreamingApiCallbacks<AddTextCellListResponse> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), R.id.request_id_add_text_cell_list, callbacks);
	}

	@Override
	public HttpUriRequest getRequest() {
		// The request is built only on the first call and reused after that, so later changes to
		// path or params do not apply to an already built request.
		if (httpRequest == null) {
			ApiHttpClient client = ApiHttpClient.getInstance(context);
			String url = ApiUrlHelper.expandPath(getPath(), getUrlHost(), getUrlScheme(), "/api/v2/");
			httpRequest = buildRequest(client, url, getParams());
		}
		return httpRequest;
	}

	@Override
	public boolean shouldShowAlertForRequest(ApiResponse<AddTextCellListResponse> response) {
		// Errors from this request never raise the generic alert.
		return false;
	}

	@Override
	protected String getPath() {
		return "post/text/template";
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String url, RequestParams params) {
		return client.getRequest(url);
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<AddTextCellListResponse> response) throws IOException {
		// The success object is fetched first so that a response object created for an earlier
		// field is added to, not replaced.
		AddTextCellListResponse event = response.getSuccessObject();
		// The firstRequest hook runs for every response field while isFirstPage is set.
		if (isFirstPage) {
			firstRequest();
		}

		if (event == null) {
			event = new AddTextCellListResponse();
		}
		// Parse the template list
		event.parse(jp, "tpls");

		response.setSuccessObject(event);
	}

	/**
	 * Empty hook for subclasses; processResponseField calls it for each field while isFirstPage is
	 * set.
	 */
	public void firstRequest() {
	}

}
