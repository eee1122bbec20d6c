/*
 * Fetches one page of a user's albums through a GET to timeline/profile/album under /api/v2/, with
 * count and optional cursor appended to the path and the user id passed as parameters. Each parsed
 * AlbumInfo goes through adjustAlbumInfo, which subclasses may override, and initModelInfo records
 * it in AlbumStore. It can be built from a fragment, which supplies page size and cursor, or from
 * a context and loader manager with no fragment, in which case the page size is 20 and no cursor
 * is sent.
 */
package me.papa.api.request.album;

import android.content.Context;
import android.support.v4.app.LoaderManager;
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
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.AbstractStreamingRequest;
import me.papa.fragment.BaseListFragment;
import me.papa.model.AlbumInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.store.AlbumStore;

public class FetchAlbumListRequest extends AbstractStreamingRequest<BaseListResponse<AlbumInfo>> {
	/**
	 * Stays null with the context constructor; the count and cursor methods check for that.
	 */
	private BaseListFragment fragment;
	
	public FetchAlbumListRequest(Context context, LoaderManager loaderManager,
			AbstractStreamingApiCallbacks<BaseListResponse<AlbumInfo>> callbacks){
		super(context, loaderManager, R.id.request_id_fetch_album_list, callbacks);
	}
	
	public FetchAlbumListRequest(BaseListFragment fragment, AbstractStreamingApiCallbacks<BaseListResponse<AlbumInfo>> callbacks) {
		super(fragment.getActivity(), fragment.getLoaderManager(), R.id.request_id_fetch_album_list, callbacks);
		this.fragment = fragment;
	}

	@Override
	protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
		// Unlike the favor list, parameters are handed to the client separately, while count and
		// cursor already sit in the path.
		return client.getRequest(path, params);
	}

	@Override
	protected String getPath() {
		// Example: page size 10 and cursor x9 give timeline/profile/album?count=10&cursor=x9.
		return String.format("%s%s%s", getBasePath(), getCountString(),
				getNextCursorIdString());
	}
	
	/**
	 * Protected, so a subclass may return another endpoint while keeping the paging and parsing
	 * here.
	 */
	protected String getBasePath() {
		return "timeline/profile/album";
	}
	
	protected AlbumInfo adjustAlbumInfo(AlbumInfo albumInfo) {
		// Identity by default; applied to each album as getModelInfo parses it.
		return albumInfo;
	}
	
    public String getCountString() {
		// A missing fragment gives 0, and 0 or a negative page size both fall back to 20.
		int count = fragment == null ? 0 : fragment.getItemCountPerPage();
		if (count <= 0) {
			count = 20;
		}
		
        // Starts with ? because count is the first query item in getPath; the cursor that follows
        // starts with &.
        String countStr = String.format("?%s=%s", "count", count);
        return countStr;
    }
    
    public String getNextCursorIdString() {
    	String nextCursorId;
    	// When getClearOnAdd is true no cursor is sent.
    	if (getClearOnAdd())
			nextCursorId = "";
		else {
			String encodedNextCursorId = null;
			try {
				encodedNextCursorId = fragment == null ? null : fragment.getNextCursorId();
				// An empty or null cursor adds nothing; otherwise it is UTF-8 URL-encoded, so "a
				// b" becomes &cursor=a+b.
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
			// The path, with count and cursor, is computed only on this first build and then
			// cached.
			request = buildRequest(ApiHttpClient.getInstance(), ApiUrlHelper.expandPath(getPath(), getPathPrefix(), getPathSuffix(), "/api/v2/"), getParams());
		}
		return request;
	}
    
	public void perform(String user) {
    	RequestParams params = getParams();
		
		// build request parameters
		params.put("user", user);

		// The user id goes into the parameters passed to client.getRequest, not into the path
		// string.
		super.perform();
    }

	@Override
	public void processResponseField(String field, JsonParser processor, StreamingApiResponse<BaseListResponse<AlbumInfo>> currentResponse) throws IOException {
		BaseListResponse<AlbumInfo> baseListResponse = currentResponse.getSuccessObject();
		if (baseListResponse == null)
			baseListResponse = new BaseListResponse<AlbumInfo>() {
				@Override
				public void initModelInfo(AlbumInfo info) {
					// Each album passed to initModelInfo is handed to AlbumStore's update with
					// false as the second argument.
					AlbumStore.getInstance().update(info, false);
				}

				@Override
				public AlbumInfo getModelInfo(JsonParser processor) {
					try {
						// A parse error is printed and that item becomes null instead of failing
						// the whole list.
						return FetchAlbumListRequest.this.adjustAlbumInfo(AlbumInfo.fromJsonParser(processor));
					} catch (JsonParseException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					return null;
				}
			};
		// Items are read from the albums field of the reply.
		baseListResponse.parse(processor, "albums");
		currentResponse.setSuccessObject(baseListResponse);
	}
}
