/*
 * Loads a page of a post's comments and gives the callbacks a list parsed from the "cmts" array.
 * getRequest builds the query from the fragment's page size and cursor plus getExtraParams. It
 * creates the request once and keeps it in the request field. processResponseField reads the reply
 * and turns each entry into a CommentInfo.
 */
package me.papa.api.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.CommentInfo;
import me.papa.model.response.BaseListResponse;

/**
 * Pages through a post's comments: the path (getPath, "comments") gets "?count=", the cursor and
 * the extra params that name the post ("&post="). The comments come under "cmts".
 */
public class FetchCommentListRequest<T> extends AbstractStreamingRequest<T> {

	private final BaseListFragment fragment;

	public FetchCommentListRequest(BaseListFragment fragment, AbstractStreamingApiCallbacks<T> callbacks) {
		// Uses loader id 0.
		this(fragment, 0, callbacks);
	}

	public FetchCommentListRequest(BaseListFragment fragment, int loaderId, AbstractStreamingApiCallbacks<T> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected String getPath() {
		return "comments";
	}

	/**
	 * Appended straight after the count and cursor, so a non-empty value must start with '&'.
	 */
	protected String getExtraParams() {
		return "";
	}

	private String getCursorQuery() {
		String cursor = fragment.getNextCursorId();
		// A clearing load starts from the first page, so it sends no cursor even if the fragment
		// still holds one.
		if (getClearOnAdd() || TextUtils.isEmpty(cursor)) {
			return "";
		}
		// Encoding stops characters such as '&' or spaces in the cursor from breaking the query.
		// Every Java platform must support UTF-8, so the catch exists only to satisfy the checked
		// exception.
		try {
			return String.format("&%s=%s", "cursor", URLEncoder.encode(cursor, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public HttpUriRequest getRequest() {
		// Built only on the first call. Later calls return the same request, so the page size,
		// cursor and extra params are read once.
		if (request == null) {
			int count = fragment.getItemCountPerPage();
			// Example: a page size of 0 and the cursor "a b" give "comments?count=20&cursor=a+b",
			// then the extra params. A positive page size such as 30 is used as it is.
			String path = String.format("%s?%s=%s%s%s", getPath(), "count", count > 0 ? count : 20, getCursorQuery(), getExtraParams());
			request = ApiHttpClient.getInstance(getContext()).getRequest(ApiUrlHelper.expandPath(path), getParams());
		}
		return request;
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<T> response) throws IOException {
		BaseListResponse<CommentInfo> comments = new BaseListResponse<CommentInfo>() {
			@Override
			public CommentInfo getModelInfo(JsonParser parser) {
				try {
					return CommentInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		comments.parse(jp, "cmts");
		response.setSuccessObject(comments);
	}
}
