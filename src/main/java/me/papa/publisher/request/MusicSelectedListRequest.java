/*
 * Abstract streaming GET request for the selected-music list. It builds the path
 * "post/music/selected", adds a count query and an optional cursor, and expands it under
 * "/api/v2/" into an HttpUriRequest that is cached after the first build. Each response field is
 * parsed into one MusicSelectedListResponse read from the "musics" key. On the first page the
 * firstRequest hook is called first.
 */
package me.papa.publisher.request;

import java.io.IOException;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.R;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;

public abstract class MusicSelectedListRequest extends
        AbstractStreamingRequest<MusicSelectedListResponse> {

    /**
     * The fragment supplies the page size and the next cursor that go into the request path.
     */
    private final BaseListFragment fragment;

    public MusicSelectedListRequest(BaseListFragment fragment,
                            AbstractStreamingApiCallbacks<MusicSelectedListResponse> callbacks) {
        super(fragment.getActivity(), fragment.getLoaderManager(), R.id.request_id_music_selected, callbacks);
        this.fragment = fragment;
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams p) {
        return client.getRequest(path);
    }

    @Override
    protected String buildRequestPath() {
        // For example, a page size of 20 and a cursor "a b" on a paging request give
        // "post/music/selected?count=20&cursor=a+b".
        return String.format("%s%s%s", "post/music/selected", getCountString(), getNextCursorIdString());
    }

    /**
     * Empty hook that processResponseField calls on the first page. Subclasses can override it.
     */
    public void firstRequest() {
    }

    /**
     * A page size of zero or less falls back to 20, so 0 gives "?count=20".
     */
    public String getCountString() {
        int count = fragment.getItemCountPerPage();

        if (count <= 0) {
            count = 20;
        }

        return String.format("?%s=%s", "count", count);
    }

    /**
     * A request with clearOnAdd set never sends a cursor, and neither does an empty cursor. If
     * encoding fails the method returns null, which String.format in buildRequestPath writes out
     * as "null".
     */
    public String getNextCursorIdString() {
        String cursorId;
        if (getClearOnAdd()) {
            cursorId = "";
        } else {
            String nextCursorId = fragment == null ? null : fragment.getNextCursorId();
            try {
                cursorId = TextUtils.isEmpty(nextCursorId) ?
                        "" : String.format("&%s=%s", "cursor",
                        URLEncoder.encode(nextCursorId, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                cursorId = null;
            }
        }

        return cursorId;
    }

    @Override
    public HttpUriRequest getRequest() {
        // Built only on the first call. Later calls return the same request even if the cursor or
        // count has changed since.
        if (httpRequest == null) {
            httpRequest = buildRequest(ApiHttpClient.getInstance(context), ApiUrlHelper.expandPath(buildRequestPath(),
                    getUrlHost(),
                    getUrlScheme(),
                    "/api/v2/"), getParams());
        }

        return httpRequest;
    }
    @Override
    public void processResponseField(String fieldName, JsonParser p,
                                     StreamingApiResponse<MusicSelectedListResponse> response) throws IOException {
        // Reuses the success object across fields and creates it on the first call, so all parsed
        // items gather in one response.
        MusicSelectedListResponse musicSelectedListResponse = response.getSuccessObject();

        if (isFirstPage) {
            firstRequest();
        }

        if (musicSelectedListResponse == null) {
            musicSelectedListResponse = new MusicSelectedListResponse();
        }

        musicSelectedListResponse.parse(p, "musics");
        response.setSuccessObject(musicSelectedListResponse);
    }

    @Override
    public boolean shouldShowAlertForRequest(ApiResponse<MusicSelectedListResponse> response) {
        // Failed requests never raise an alert.
        return Boolean.FALSE;
    }
}
