/*
 * Fetches one page of the users who favored an album through a GET whose whole query is built into
 * the path: base path, then the encoded parameters, then a count and an optional cursor. Page size
 * and cursor come from the fragment kept at construction, so successive requests follow the
 * fragment's current cursor. Results stream into a BaseListResponse of FavorInfo read from the
 * users field.
 */
package me.papa.api.request.album;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.R;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FavorInfo;
import me.papa.model.response.BaseListResponse;

public class FetchAlbumFavorListRequest extends AbstractStreamingRequest<BaseListResponse<FavorInfo>> {
	/**
	 * Supplies page size and the next cursor; set only by the constructor.
	 */
	private BaseListFragment fragment;

	public FetchAlbumFavorListRequest(BaseListFragment fragment, AbstractApiCallbacks<BaseListResponse<FavorInfo>> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), R.id.request_id_album_favor_list, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		// Parameters are not passed to the client here because getQueryString has already written
		// them into the path.
		return client.getRequest(path);
	}

	@Override
	protected String getPath() {
		// Order matters: only the query string starts with ?, and count and cursor both start with
		// &, e.g. album/faved?<params>&count=20&cursor=abc.
		return String.format("%s%s%s%s", getBasePath(), getQueryString(), getCountString(), getNextCursorIdString());
	}
	
	protected String getQueryString() {
		// Turns the parameter set, including the album id from perform, into the start of the
		// query.
		return String.format("?%s", getParams().getParamString());
	}
	
	public String getBasePath() {
		return "album/faved";
	}
	
    public String getCountString() {
		int count = fragment.getItemCountPerPage();
		// A page size of zero or less falls back to 20.
		if (count <= 0) {
			count = 20;
		}
		
        String countStr = String.format("&%s=%s", "count", count);
        return countStr;
    }
    
    public String getNextCursorIdString() {
    	String nextCursorId;
    	// When getClearOnAdd is true no cursor is sent at all.
    	if (getClearOnAdd())
			nextCursorId = "";
		else {
			String encodedNextCursorId = null;
			try {
				encodedNextCursorId = fragment == null ? null : fragment.getNextCursorId();
				// An empty or null cursor also sends none; otherwise it is URL-encoded as UTF-8,
				// so "a b" becomes &cursor=a+b.
				nextCursorId = TextUtils.isEmpty(encodedNextCursorId) ? ""
						: String.format("&%s=%s", "cursor", URLEncoder.encode(encodedNextCursorId, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				nextCursorId = null;
			}
		}
		return nextCursorId;
    }
    
    @Override
	public HttpUriRequest getRequest() {
		if (request == null) {
			// getPath runs only on this first build, so the count and cursor baked into the cached
			// request are those current at that moment.
			request = buildRequest(ApiHttpClient.getInstance(), ApiUrlHelper.expandPath(getPath(), getPathPrefix(), getPathSuffix(), "/api/v2/"), getParams());
		}
		return request;
	}
	
	public void perform(String album) {
    	RequestParams params = getParams();

		// build request parameters
		params.put("album", album);
		
		// The album id must be put before super.perform, since getQueryString reads the parameters
		// when the path is built.
		super.perform();
    }

	@Override
	public void processResponseField(String field, JsonParser processor, StreamingApiResponse<BaseListResponse<FavorInfo>> currentResponse) throws IOException {
		BaseListResponse<FavorInfo> baseListResponse = currentResponse.getSuccessObject();
		// A list response is created only when none exists yet; after that, parsing continues into
		// the existing one.
		if (baseListResponse == null)
			baseListResponse = new BaseListResponse<FavorInfo>() {
				@Override
				public void initModelInfo(FavorInfo info) {
				}

				@Override
				public FavorInfo getModelInfo(JsonParser processor) {
					try {
						// A parse error is printed and that item comes back as null instead of
						// failing the whole list.
						return FavorInfo.fromJsonParser(processor);
					} catch (JsonParseException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					return null;
				}
			};
		// Items are read from the users field of the reply.
		baseListResponse.parse(processor, "users");
		currentResponse.setSuccessObject(baseListResponse);
	}
}
