/*
 * Streaming GET for the discovery-page banners, with no paging params. processResponseField builds
 * a banner list only when the response has no success object yet, parses the "banners" field into
 * it and stores it back.
 */
package me.papa.api.request;

import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.model.DailyBannerInfo;
import me.papa.model.response.BaseListResponse;

/**
 * Loads the banners at the top of the discovery page ("tag/recommend/general/banners"); the list
 * comes under "banners".
 */
public class HomeBannerRequest extends AbstractStreamingRequest<BaseListResponse<DailyBannerInfo>> {

	public HomeBannerRequest(Fragment fragment, LoaderManager loaderManager, int loaderId, AbstractApiCallbacks<BaseListResponse<DailyBannerInfo>> callbacks) {
		// The fragment supplies only its activity as the context and is not kept, so it must be
		// attached when this is constructed.
		super(fragment.getActivity(), loaderManager, loaderId, callbacks);
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		return "tag/recommend/general/banners";
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<DailyBannerInfo>> response) throws IOException {
		// Existing success object is reused, so a second call parses into the same list rather
		// than replacing it.
		BaseListResponse<DailyBannerInfo> banners = response.getSuccessObject();
		if (banners == null) {
			banners = new BaseListResponse<DailyBannerInfo>() {
				@Override
				public DailyBannerInfo getModelInfo(JsonParser jp) {
					try {
						// A banner that throws IOException is kept as null after its stack trace
						// is printed.
						return DailyBannerInfo.fromJsonParser(jp);
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
		}
		banners.parse(jp, "banners");
		response.setSuccessObject(banners);
	}
}
