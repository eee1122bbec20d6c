package me.papa.api.request;

import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.RecommendChannelsResponse;
import me.papa.model.SubscribedChannelInfo;

/**
 * Pages through the recommended channels ("tag/recommend/general/find"); the list comes under
 * "recommends", and the "index" of the first page asks for the next ones. Each channel passes
 * filterSubscribedTagInfo before it is kept.
 */
public class RecommendChannelGeneralRequest extends AbstractStreamingRequest<RecommendChannelsResponse<SubscribedChannelInfo>> {

	private final BaseListFragment listFragment;

	public RecommendChannelGeneralRequest(BaseListFragment fragment, LoaderManager loaderManager, int loaderId, AbstractApiCallbacks<RecommendChannelsResponse<SubscribedChannelInfo>> callbacks) {
		super(fragment.getActivity(), loaderManager, loaderId, callbacks);
		this.listFragment = fragment;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "tag/recommend/general/find";
	}

	/**
	 * The first page.
	 */
	@Override
	public void perform() {
		perform(null);
	}

	/**
	 * A later page, after the index the first page gave.
	 */
	public void perform(String index) {
		RequestParams params = getParams();
		int count = listFragment.getItemCountPerPage();
		params.put("count", String.valueOf(count > 0 ? count : 20));
		params.put("index", index);
		super.perform();
	}

	/**
	 * Runs before a first page is parsed.
	 */
	public void firstRequest() {
	}

	/**
	 * Returns the channel to keep, or null to drop it; a channel without a tag is dropped.
	 */
	public SubscribedChannelInfo filterSubscribedTagInfo(SubscribedChannelInfo tagInfo) {
		return TextUtils.isEmpty(tagInfo.getTag()) ? null : tagInfo;
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<RecommendChannelsResponse<SubscribedChannelInfo>> response) throws IOException {
		if (isFirstPage) {
			firstRequest();
		}
		RecommendChannelsResponse<SubscribedChannelInfo> channels = response.getSuccessObject();
		if (channels == null) {
			channels = new RecommendChannelsResponse<SubscribedChannelInfo>() {
				@Override
				public SubscribedChannelInfo getModelInfo(JsonParser jp) {
					try {
						SubscribedChannelInfo info = SubscribedChannelInfo.fromJsonParser(jp);
						return info == null ? null : filterSubscribedTagInfo(info);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
		}
		channels.parse(jp, "recommends");
		response.setSuccessObject(channels);
	}
}
