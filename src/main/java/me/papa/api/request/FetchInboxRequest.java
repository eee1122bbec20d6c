/*
 * Loads a page of one conversation's private messages and parses the "messages" array into the
 * list given to the callbacks. perform fills the "user", "count" and "cursor" params from
 * getUserId and the fragment, then starts the inherited request. Every message read from the reply
 * passes through filterItem first. Subclasses supply the user by overriding getUserId.
 */
package me.papa.api.request;

import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.InboxInfo;
import me.papa.model.response.BaseListResponse;

/**
 * Pages through the private messages exchanged with one user ("inbox/session/messages"; getUserId
 * names him), under "messages". Each message goes through filterItem, which may drop it.
 */
public class FetchInboxRequest extends AbstractStreamingRequest<BaseListResponse<InboxInfo>> {

	private final BaseListFragment fragment;

	public FetchInboxRequest(BaseListFragment fragment, int loaderId, AbstractStreamingApiCallbacks<BaseListResponse<InboxInfo>> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected String getPath() {
		return "inbox/session/messages";
	}

	/**
	 * Returns null unless overridden, in which case null is put under "user".
	 */
	protected String getUserId() {
		return null;
	}

	/**
	 * Called only for messages that parsed to a non-null value. The default returns each one
	 * unchanged.
	 */
	protected InboxInfo filterItem(InboxInfo inbox) {
		return inbox;
	}

	@Override
	public void perform() {
		RequestParams params = getParams();
		params.put("user", getUserId());
		int count = fragment.getItemCountPerPage();
		// A page size of 0 or less is replaced by 20.
		params.put("count", String.valueOf(count > 0 ? count : 20));
		String cursor = fragment.getNextCursorId();
		// Null on a clearing load or with an empty cursor, so no earlier position is sent.
		params.put("cursor", getClearOnAdd() || TextUtils.isEmpty(cursor) ? null : cursor);
		super.perform();
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<InboxInfo>> response) throws IOException {
		BaseListResponse<InboxInfo> messages = new BaseListResponse<InboxInfo>() {
			@Override
			public InboxInfo getModelInfo(JsonParser parser) {
				try {
					InboxInfo inbox = InboxInfo.fromJsonParser(parser);
					// A null from the parser skips filterItem, so overrides never receive a null
					// message.
					return inbox != null ? filterItem(inbox) : null;
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		messages.parse(jp, "messages");
		response.setSuccessObject(messages);
	}
}
