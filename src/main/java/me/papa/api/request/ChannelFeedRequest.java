package me.papa.api.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.DiscoveryInfo;
import me.papa.model.FeedInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.model.response.ChannelFeedListResponse;

/**
 * Pages through a channel's feed. The URL is getUrlPath: by default the base path (getPath, else
 * getFeedPath), then "?count=", the cursor and the extra params. A channel's hot and new lists
 * ("timeline/tag/hot_new", "timeline/tag/new_new") answer with "discoveries" and give a
 * BaseListResponse of DiscoveryInfo; its feeds ("timeline/tag/hot", "timeline/tag/new",
 * "tag/channlplay") answer with "feeds" and give a ChannelFeedListResponse.
 */
public class ChannelFeedRequest<T> extends AbstractStreamingRequest<T> {

	private final BaseListFragment fragment;

	public ChannelFeedRequest(BaseListFragment fragment, int loaderId, AbstractStreamingApiCallbacks<T> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), loaderId, callbacks);
		this.fragment = fragment;
	}

	public void perform(String tag) {
		getParams().put("tag", tag);
		super.perform();
	}

	protected String getFeedPath() {
		return "timeline/tag/new";
	}

	protected String getBasePath() {
		String path = getPath();
		return path != null ? path : getFeedPath();
	}

	/**
	 * "?count=" and the fragment's page size, 20 when it has none.
	 */
	protected String getCountQuery() {
		int count = fragment.getItemCountPerPage();
		return String.format("?%s=%s", "count", count > 0 ? count : 20);
	}

	/**
	 * "&cursor=" and the fragment's cursor; empty on a clearing load or without a cursor.
	 */
	protected String getCursorQuery() {
		String cursor = fragment.getNextCursorId();
		if (getClearOnAdd() || TextUtils.isEmpty(cursor)) {
			return "";
		}
		try {
			return String.format("&%s=%s", "cursor", URLEncoder.encode(cursor, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected String getApiPath() {
		return getBasePath() + getCountQuery() + getCursorQuery();
	}

	protected String getExtraParams() {
		return "";
	}

	/**
	 * The extra params open the query when the path has none.
	 */
	@Override
	protected String getUrlPath() {
		String path = getApiPath();
		String extra = getExtraParams();
		if (path.indexOf('?') == -1 && extra.startsWith("&")) {
			extra = "?" + extra.substring(1);
		}
		return path + extra;
	}

	protected DiscoveryInfo processItem(DiscoveryInfo info) {
		return info;
	}

	protected FeedInfo processInfo(FeedInfo info) {
		return info;
	}

	@Override
	public HttpUriRequest getRequest() {
		if (request == null) {
			ApiHttpClient client = ApiHttpClient.getInstance(getContext());
			request = client.getRequest(ApiUrlHelper.expandPath(getUrlPath(), getSchemeOption(), getHostOption(), "/api/v2/"), getParams());
		}
		return request;
	}

	@Override
	public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<T> response) throws IOException {
		jp.nextToken();
		JsonNode value = jp.readValueAsTree();
		ObjectNode wrapper = JsonNodeFactory.instance.objectNode();
		wrapper.set(fieldName, value);
		JsonParser parser = wrapper.traverse(jp.getCodec());
		parser.nextToken();
		parser.nextToken();
		if (value != null && value.has("discoveries")) {
			BaseListResponse<DiscoveryInfo> discoveries = new BaseListResponse<DiscoveryInfo>() {
				@Override
				public DiscoveryInfo getModelInfo(JsonParser jp) {
					try {
						DiscoveryInfo info = DiscoveryInfo.fromJsonParser(jp);
						return info != null ? processItem(info) : null;
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			discoveries.parse(parser, "discoveries");
			response.setSuccessObject(discoveries);
		} else {
			ChannelFeedListResponse feeds = new ChannelFeedListResponse() {
				@Override
				public FeedInfo getModelInfo(JsonParser jp) {
					try {
						FeedInfo info = FeedInfo.fromJsonParser(jp);
						return info != null ? processInfo(info) : null;
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			};
			feeds.parse(parser, "feeds");
			response.setSuccessObject(feeds);
		}
	}
}
