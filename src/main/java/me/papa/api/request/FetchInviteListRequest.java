/*
 * Loads a page of third-party friends to invite and parses the "eusers" array into InviteInfo
 * items through InviteInfo.fromJson. getRequest takes the URL from buildUrl when it returns one.
 * Otherwise it joins getPath with the count and cursor strings. Either way the request is built
 * once and kept in the request field.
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
import me.papa.model.InviteInfo;
import me.papa.model.response.BaseListResponse;

/**
 * Pages through the friends of a third-party account to invite (the screen names the path in
 * buildUrl, with getCountString and getNextCursorIdString), under "eusers".
 */
public class FetchInviteListRequest extends AbstractStreamingRequest<BaseListResponse<InviteInfo>> {

	private final BaseListFragment fragment;

	public FetchInviteListRequest(BaseListFragment fragment, int loaderId, AbstractStreamingApiCallbacks<BaseListResponse<InviteInfo>> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.fragment = fragment;
	}

	/**
	 * "?count=" and the fragment's page size, 20 when it has none.
	 */
	public String getCountString() {
		int count = fragment.getItemCountPerPage();
		// Example: a page size of 0 gives "?count=20", and a page size of 50 gives "?count=50".
		return String.format("?%s=%s", "count", count > 0 ? count : 20);
	}

	/**
	 * "&cursor=" and the fragment's cursor; empty on a clearing load or without a cursor.
	 */
	public String getNextCursorIdString() {
		String cursor = fragment.getNextCursorId();
		// A clearing load asks from the start, so any stored cursor is left out.
		if (getClearOnAdd() || TextUtils.isEmpty(cursor)) {
			return "";
		}
		try {
			// URL-encoding stops characters such as '&' or '=' in the cursor from splitting the
			// query. Every Java platform must support UTF-8, so the catch only satisfies the
			// checked exception.
			return String.format("&%s=%s", "cursor", URLEncoder.encode(cursor, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public HttpUriRequest getRequest() {
		// Built on the first call only, so the count and cursor in the URL are the ones the
		// fragment held at that moment.
		if (request == null) {
			String url = buildUrl();
			// A URL from buildUrl is used as given with nothing appended, so it must carry its own
			// count and cursor.
			url = url != null ? url : getPath() + getCountString() + getNextCursorIdString();
			request = ApiHttpClient.getInstance(getContext()).getRequest(ApiUrlHelper.expandPath(url), getParams());
		}
		return request;
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<InviteInfo>> response) throws IOException {
		BaseListResponse<InviteInfo> users = new BaseListResponse<InviteInfo>() {
			@Override
			public InviteInfo getModelInfo(JsonParser parser) {
				try {
					// A friend entry that cannot be read is logged and becomes null instead of
					// throwing out of parse.
					return InviteInfo.fromJson(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		users.parse(jp, "eusers");
		response.setSuccessObject(users);
	}
}
