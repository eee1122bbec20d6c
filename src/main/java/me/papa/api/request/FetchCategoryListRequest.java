/*
 * Fetches one page of discovery categories with a GET and streams the JSON into a list of
 * CategoryInfo. The query string is written into the path itself, so the page size and cursor come
 * from the attached list fragment at build time. getRequest turns that path into the GET once and
 * caches it. processResponseField then fills one shared BaseListResponse on the response as fields
 * arrive.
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
import me.papa.model.CategoryInfo;

public abstract class FetchCategoryListRequest extends AbstractStreamingRequest<BaseListResponse<CategoryInfo>> {

    /**
     * Set only by the fragment constructor. When it is null, the page size falls back to 20 and no
     * cursor is sent.
     */
    private BaseListFragment fragment = null;

    public FetchCategoryListRequest(Context context, LoaderManager loaderManager, int requestId,
                                    AbstractStreamingApiCallbacks<BaseListResponse<CategoryInfo>> callback) {
        super(context, loaderManager, requestId, callback);
    }

    public FetchCategoryListRequest(BaseListFragment fragment, int requestId, AbstractStreamingApiCallbacks<BaseListResponse<CategoryInfo>> callback) {
        super(fragment.getActivity(), fragment.getLoaderManager(), requestId, callback);
        this.fragment = fragment;
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String path, RequestParams params) {
        // The params argument is not used, because count and cursor already sit in the path's
        // query string.
        return client.getRequest(path);
    }

    @Override
    protected String getPath() {
        // Example: with no fragment this yields "menu/discovery2?count=20". If the fragment
        // reports cursor abc on a non-clearing request, "&cursor=abc" is added.
        return String.format("%s%s%s", "menu/discovery2", getCountString(), getNextCursorIdString());
    }

    public String getCountString() {
        // The page size comes from the fragment set by the fragment constructor, if any.
        int countPerPage = fragment == null ? 0 : fragment.getItemCountPerPage();
        // A page size of zero or less falls back to 20; a fragment reporting 0 gives "?count=20".
        int count = countPerPage <= 0 ? 20 : countPerPage;
        return String.format("?%s=%s", "count", count);
    }

    public String getNextCursorIdString() {
        String result = null;
        String cursorId = null;
        // A cursor is appended only when getClearOnAdd is false and the fragment reports a
        // non-empty cursor id. It is URL-encoded as UTF-8 so that reserved characters survive in
        // the query.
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
            // The query string is part of the expanded path, so it is fixed the first time the
            // request is built.
            final String path = ApiUrlHelper.expandPath(getPath(), getHost(), getScheme(), "/api/v2/");
            request = buildRequest(client, path, getParams());
        }
        return request;
    }

    @Override
    public void processResponseField(String fieldName, JsonParser jp, StreamingApiResponse<BaseListResponse<CategoryInfo>> response) throws IOException {
        // fieldName is not inspected. Each call parses under the "menu" key into the same
        // BaseListResponse, which is created lazily on the first call.
        BaseListResponse<CategoryInfo> object = response.getSuccessObject();
        if (object == null) {
            object = new BaseListResponse<CategoryInfo>() {

                @Override
                public CategoryInfo getModelInfo(JsonParser jp) {
                    try {
                        return CategoryInfo.fromJsonParser(jp);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A CategoryInfo that fails to parse yields null after its stack trace is
                    // printed.
                    return null;
                }

                @Override
                public void initModelInfo(CategoryInfo info) {
                }
            };
        }

        object.parse(jp, "menu");
        response.setSuccessObject(object);
    }

    @Override
    public boolean shouldShowAlertForRequest(ApiResponse<BaseListResponse<CategoryInfo>> response) {
        return Boolean.FALSE;
    }
}
