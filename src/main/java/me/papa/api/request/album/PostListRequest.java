/*
 * Fetches one page of posts through a GET to album/get/posts under /api/v2/, with a count and
 * optional cursor in the path and a single caller-chosen key and value as parameters. The fragment
 * given at construction supplies the page size and next cursor. Results stream into a
 * PostListResponse, reusing one already on the response if present.
 */
package me.papa.api.request.album;

import java.io.IOException;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.PostListResponse;

public class PostListRequest extends AbstractStreamingRequest<PostListResponse> {
	/**
	 * Source of page size and cursor; set only by the constructor.
	 */
	private BaseListFragment fragment;
	
	public PostListRequest(BaseListFragment fragment, AbstractStreamingApiCallbacks<PostListResponse> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), R.id.request_id_post_list, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		// Parameters go to the client separately; count and cursor are already in the path.
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		// Example: page size 0 and cursor "p 1" give album/get/posts?count=20&cursor=p+1.
		return String.format("%s%s%s", getBasePath(), getCountString(), getNextCursorIdString());
	}
	
	protected String getBasePath() {
		return "album/get/posts";
	}
	
	public String getCountString() {
    	int count = fragment == null ? 0 : fragment.getItemCountPerPage();
    	// Zero from a missing fragment or a non-positive page size both fall back to 20.
    	if (count <= 0) {
			count = 20;
    	}
		
        String countStr = String.format("?%s=%s", "count", count);
        return countStr;
    }
    
    public String getNextCursorIdString() {
    	String nextCursorId;
    	// When getClearOnAdd is true the cursor is left out.
    	if (getClearOnAdd()) {
			nextCursorId = "";
    	} else {
			String encodedNextCursorId = null;
			try {
				encodedNextCursorId = fragment == null ? null : fragment.getNextCursorId();
				// An empty or null cursor adds nothing; otherwise it is encoded as UTF-8 and
				// appended with &, after the ? from the count.
				nextCursorId = TextUtils.isEmpty(encodedNextCursorId) ? ""
						: String.format("&%s=%s", "cursor", URLEncoder.encode(encodedNextCursorId, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				nextCursorId = null;
			}
    	}
		return nextCursorId;
    }
    
    @Override
	public HttpUriRequest getRequest() {
		if (request == null) {
			// Built on the first call with the count and cursor current then, and reused
			// afterwards.
			request = buildRequest(ApiHttpClient.getInstance(), ApiUrlHelper.expandPath(getPath(), getPathPrefix(), getPathSuffix(), "/api/v2/"), getParams());
		}
		return request;
	}
    
	public void perform(String key, String value) {
    	RequestParams params = getParams();

		// build request parameters
		params.put(key, value);
		
		super.perform();
    }

	@Override
	public void processResponseField(String field, JsonParser processor, StreamingApiResponse<PostListResponse> currentResponse) throws IOException {
		PostListResponse baseListResponse = currentResponse.getSuccessObject();
		// A new PostListResponse is made only when the response holds none yet.
		if (baseListResponse == null)
			baseListResponse = new PostListResponse();
		baseListResponse.parse(processor);
		currentResponse.setSuccessObject(baseListResponse);
	}
}
