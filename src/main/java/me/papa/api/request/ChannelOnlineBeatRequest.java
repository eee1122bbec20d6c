/*
 * Sends one presence beat per perform call: a POST carrying the tag. The answer is read back as
 * the root "response" string. Nothing here repeats the call, so the caller decides how often to
 * beat.
 */
package me.papa.api.request;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.fragment.BaseFragment;
import me.papa.utils.LoaderUtil;

/**
 * Tells the server the user is still in a channel ("channelol/beat"), which keeps him in its
 * online list.
 */
public class ChannelOnlineBeatRequest extends AbstractRequest<String> {

	public ChannelOnlineBeatRequest(BaseFragment fragment, AbstractApiCallbacks<String> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		// The beat goes out as a POST through the shared client.
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "channelol/beat";
	}

	public void perform(String tag) {
		getParams().put("tag", tag);
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		// Only the root "response" value is read, as a String.
		return response.readRootValue("response", String.class);
	}
}
