package me.papa.api.request;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.RequestParams;
import me.papa.fragment.BaseFragment;
import me.papa.utils.LoaderUtil;

/**
 * An editor recommends an album in a channel at a position, with a summary where the channel asks
 * for one: posted to "tag/user/album/hot".
 */
public class AlbumRecommendRequest extends AbstractRequest<String> {

	public AlbumRecommendRequest(BaseFragment fragment, AbstractApiCallbacks<String> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), LoaderUtil.getUniqueId(), callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.postRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "tag/user/album/hot";
	}

	public void perform(String tag, String album, int index) {
		perform(tag, album, index, null);
	}

	/**
	 * A null summary is left out.
	 */
	public void perform(String tag, String album, int index, String summary) {
		RequestParams params = getParams();
		params.put("tag", tag);
		params.put("album", album);
		params.put("index", String.valueOf(index));
		params.put("summary", summary);
		super.perform();
	}

	@Override
	public String processInBackground(ApiResponse<String> response) {
		return response.readRootValue("response", String.class);
	}
}
