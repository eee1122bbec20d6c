/*
 * Requests a page of co-publish templates from "photo/template/user" and parses the "templates"
 * field into a BaseListResponse for CoPublisherTemplateFragment. Page size and cursor are read
 * from the owning BaseListFragment when the path is built. The request's clearOnAdd flag decides
 * whether the cursor is sent. The HTTP request itself is built once and cached.
 */
package me.papa.copublisher.request;

import android.text.TextUtils;

import ch.boye.httpclientandroidlib.client.methods.HttpUriRequest;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import me.papa.R;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.AbstractStreamingRequest;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.api.StreamingApiResponse;
import me.papa.fragment.BaseListFragment;
import me.papa.model.response.BaseListResponse;
import me.papa.model.CoPublishTemplateInfo;

public class FetchInviterTemplateRequest extends
        AbstractStreamingRequest<BaseListResponse<CoPublishTemplateInfo>> {

    private BaseListFragment fragment;

    /**
     * The fragment supplies the activity and loader manager now and the paging values later, so it
     * must not be null.
     */
    public FetchInviterTemplateRequest(BaseListFragment fragment,
                                       AbstractApiCallbacks<BaseListResponse<CoPublishTemplateInfo>> callback) {
        super(fragment.getActivity(), fragment.getLoaderManager(),
                R.id.request_id_co_publish_template, callback);
        this.fragment = fragment;
    }

    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String url,
                                              RequestParams params) {
        return client.getRequest(url, params);
    }

    /**
     * Example: a page size of 0 and saved cursor "x1" give
     * "photo/template/user?count=20&cursor=x1".
     */
    @Override
    protected String getPath() {
        return String.format("%s%s%s", getTemplatePath(), getCountString(),
                getNextCursorIdString());
    }

    protected String getTemplatePath() {
        return "photo" + "/" + "template" + "/" + "user";
    }

    /**
     * Non-positive page sizes are replaced by 20 before the first query parameter is formatted.
     */
    public String getCountString() {
        int count = fragment.getItemCountPerPage();
        if (count <= 0) {
            count = 20;
        }
        return String.format("?%s=%s", "count", count);
    }

    /**
     * On a refresh (clearOnAdd), or when the cursor is empty or missing, no cursor is sent.
     * Otherwise the cursor is UTF-8 URL-encoded and appended as the second parameter after an
     * ampersand.
     */
    public String getNextCursorIdString() {
        String nextCursorIdString = null;
        if (getClearOnAdd()) {
            nextCursorIdString = "";
        } else {
            String cursorId = null;
            if (fragment == null) {
                cursorId = null;
            } else {
                cursorId = fragment.getNextCursorId();
            }
            try {
                nextCursorIdString = TextUtils.isEmpty(cursorId) ? ""
                        : String.format("&%s=%s", "cursor",
                        URLEncoder.encode(cursorId, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return nextCursorIdString;
    }

    /**
     * On the first call, expands the path and its query against the host, scheme and "/api/v2/"
     * prefix, then caches the result.
     */
    @Override
    public HttpUriRequest getRequest() {
        if (httpRequest == null) {
            httpRequest = buildRequest(ApiHttpClient.getInstance(context),
                    ApiUrlHelper.expandPath(getPath(), getHost(), getScheme(), "/api/v2/"), getParams());
        }

        return httpRequest;
    }

    /**
     * A success object already on the response is kept and parsed into again; a new one is created
     * only when none exists. Items that throw while parsing come back as null from getModelInfo.
     */
    @Override
    public void processResponseField(String fieldName, JsonParser jp,
                                     StreamingApiResponse<BaseListResponse<CoPublishTemplateInfo>> reponse)
            throws IOException {
        BaseListResponse<CoPublishTemplateInfo> response = reponse
                .getSuccessObject();
        if (response == null) {
            response = new BaseListResponse<CoPublishTemplateInfo>() {
                @Override
                public CoPublishTemplateInfo getModelInfo(JsonParser parser) {
                    try {
                        return CoPublishTemplateInfo.fromJsonParser(parser);
                    } catch (JsonParseException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                public void initModelInfo(CoPublishTemplateInfo info) {
                }
            };
        }
        response.parse(jp, "templates");
        reponse.setSuccessObject(response);
    }

}
