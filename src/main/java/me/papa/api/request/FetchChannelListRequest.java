/*
 * Fetches the top channels with a GET and streams the JSON into a list of ChannelInfo. The page
 * size is fixed, and the cursor is read from the attached list fragment when the path is built.
 * getRequest builds the GET from that path once and caches it. processResponseField then fills one
 * shared BaseListResponse on the response as fields arrive.
 */
package me.papa.api.request;

import android.content.Context;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiResponse;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.BaseListResponse;
import me.papa.model.ChannelInfo;

public abstract class FetchChannelListRequest extends AbstractStreamingRequest<BaseListResponse<ChannelInfo>> {

    /**
     * Set only by the fragment constructor; without it, no cursor is ever sent.
     */
    private BaseListFragment fragment = null;

    public FetchChannelListRequest(Context context, LoaderManager loaderManager, int requestId,
                                   AbstractStreamingApiCallbacks<BaseListResponse<ChannelInfo>> callback) {
        super(context, loaderManager, requestId, callback);
    }

    public FetchChannelListRequest(BaseListFragment fragment, int requestId, AbstractStreamingApiCallbacks<BaseListResponse<ChannelInfo>> callback) {
        super(fragment.getActivity(), fragment.getLoaderManager(), requestId, callback);
        this.fragment = fragment;
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
        return client.getRequest(path);
    }

    @Override
    protected String getPath() {
        // Example: a non-clearing request whose fragment holds the cursor "a b" yields
        // "channel/top?count=100&cursor=a+b".
        return String.format("%s%s%s", "channel/top", getCountString(), getNextCursorIdString());
    }

    public String getCountString() {
        // The page size is fixed at 100 and does not depend on the fragment.
        return String.format("?%s=%s", "count", 100);
    }

    public String getNextCursorIdString() {
        String result = null;
        String cursorId = null;
        // The cursor is added only when getClearOnAdd is false and the fragment's cursor id is
        // non-empty. It is URL-encoded as UTF-8 before it goes into the query.
        if (!getClearOnAdd()) {
            cursorId = fragment == null ? null : fragment.getNextCursorId();
            try {
                result = TextUtils.isEmpty(cursorId) ? "" : String.format("&%s=%s", "cursor", URLEncoder.encode(cursorId, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            result = "";
        }
        return result;
    }


    @Override
    public HttpUriRequest getRequest() {
        // Built once and cached
        if (request == null) {
            final ApiHttpClient client = ApiHttpClient.getInstance(context);
            // Because the query sits inside the expanded path, later cursor changes reach the
            // server only through a newly built request.
            final String path = ApiUrlHelper.expandPath(getPath(), getHost(), getScheme(), "/api/v2/");
            request = buildRequest(client, path, getParams());
        }
        return request;
    }

    @Override
    public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<ChannelInfo>> response) throws IOException {
        // fieldName is ignored. Every call parses under the "channels" key into the same
        // BaseListResponse, creating it on the first call.
        BaseListResponse<ChannelInfo> object = response.getSuccessObject();
        if (object == null) {
            object = new BaseListResponse<ChannelInfo>() {
                @Override
                public ChannelInfo getModelInfo(JsonParser jp) {
                    try {
                        return ChannelInfo.fromJsonParser(jp);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A ChannelInfo that fails to parse comes back as null after its stack trace
                    // is printed.
                    return null;
                }

                @Override
                public void initModelInfo(ChannelInfo info) {
                }
            };
        }

        object.parse(jp, "channels");
        response.setSuccessObject(object);
    }

    @Override
    public boolean shouldShowAlertForRequest(ApiResponse<BaseListResponse<ChannelInfo>> response) {
        return Boolean.FALSE;
    }
}
