/*
 * Streaming request for a paged list of private-message sessions. performRequest copies the list
 * fragment's page size and cursor into the params and then starts the inherited perform.
 * processResponseField parses the streamed "sessions" list into SessionsInfo items and sets it as
 * the success object.
 */
package me.papa.api.request;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.SessionsInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.utils.LoaderUtil;

/**
 * Pages through the user's private-message sessions ("inbox/sessions"), under "sessions".
 */
public class FetchSessionsRequest<T> extends AbstractStreamingRequest<T> {

	private final BaseListFragment fragment;

	public FetchSessionsRequest(BaseListFragment fragment, AbstractStreamingApiCallbacks<T> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), LoaderUtil.getUniqueId(), callbacks);
		this.fragment = fragment;
	}

	@Override
	protected String getPath() {
		return "inbox/sessions";
	}

	/**
	 * Paging params are added only on this path; calling the inherited perform directly sends
	 * neither count nor cursor.
	 */
	public void performRequest() {
		RequestParams params = getParams();
		int count = fragment.getItemCountPerPage();
		// A page size below one becomes 20. For example, 0 sends count=20.
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = fragment.getNextCursorId();
		// On a clearing load, or with an empty cursor, null goes in place of the fragment's
		// cursor, so the first page is asked for.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<T> response) throws IOException {
		BaseListResponse<SessionsInfo> sessions = new BaseListResponse<SessionsInfo>() {
			@Override
			public SessionsInfo getModelInfo(JsonParser parser) {
				try {
					// A session that fails to parse yields null after its stack trace is printed.
					return SessionsInfo.fromJsonParser(parser);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		sessions.parse(jp, "sessions");
		response.setSuccessObject(sessions);
	}
}
