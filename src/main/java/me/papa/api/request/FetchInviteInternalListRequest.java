package me.papa.api.request;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.InviteInternalListResponse;

/**
 * Fetches the friends of a third-party account who already use the app (the screen names the
 * path, e.g. "recommend/sina/internal"); inviteType tells the response which account they come
 * from.
 */
public class FetchInviteInternalListRequest extends AbstractStreamingRequest<InviteInternalListResponse> {

	private final String inviteType;

	public FetchInviteInternalListRequest(BaseListFragment fragment, int loaderId, AbstractStreamingApiCallbacks<InviteInternalListResponse> callbacks, String inviteType) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.inviteType = inviteType;
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<InviteInternalListResponse> response) throws IOException {
		InviteInternalListResponse users = new InviteInternalListResponse();
		users.parse(jp, inviteType);
		response.setSuccessObject(users);
	}
}
