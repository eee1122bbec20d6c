/*
 * Requests a page of all photo templates from "photo/template/all" with count and cursor queries,
 * and parses the "templates" field into a CoPublisherTemplateResponse. Unlike the other template
 * requests, the caller chooses the loader manager and request id, and alerts are turned off for
 * every response. FetchRecommendTemplateRequest reuses everything here except the path.
 */
package me.papa.copublisher.request;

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
import me.papa.model.CoPublishTemplateInfo;
import me.papa.model.response.CoPublisherTemplateResponse;

public class FetchPhotoTemplateRequest extends
        AbstractStreamingRequest<CoPublisherTemplateResponse> {

    /**
     * Source of the page size and cursor when the path is built; a null fragment gives the
     * defaults.
     */
    protected BaseListFragment fragment;

    public FetchPhotoTemplateRequest(BaseListFragment fragment, LoaderManager loaderManager, int id,
                                     AbstractStreamingApiCallbacks<CoPublisherTemplateResponse> callback) {
        super(fragment.getActivity(), loaderManager,
                id, callback);
        this.fragment = fragment;
    }

    /**
     * Only the URL is passed to the client and parameters from getParams are not attached, so
     * anything sent must be in the path.
     */
    @Override
    protected HttpUriRequest buildRequest(ApiHttpClient client, String url,
                                              RequestParams params) {
        return client.getRequest(url);
    }

    @Override
    protected String getPath() {
        return String.format("%s%s%s", "photo/template/all", getCountString(),
                getNextCursorIdString());
    }

    /**
     * A null fragment or a page size of zero or less yields 20, giving "?count=20".
     */
    public String getCountString() {
        int count = 0;
        if (fragment == null) {
            count = 0;
        } else {
            count = fragment.getItemCountPerPage();
        }
        if (count <= 0) {
            count = 20;
        }
        return String.format("?%s=%s", "count", count);
    }

    /**
     * Empty on a refresh (clearOnAdd) or when no cursor is saved. Otherwise "&cursor=" plus the
     * UTF-8 URL-encoded cursor, so "p/2" becomes "&cursor=p%2F2".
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
     * Cached after the first build, so the URL keeps the count and cursor that were current at
     * that time.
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
     * Reuses an existing success object or makes one whose getModelInfo parses each template,
     * returning null when that fails. The "templates" array is then parsed into it.
     */
    @Override
    public void processResponseField(String fieldName, JsonParser jp,
                                     StreamingApiResponse<CoPublisherTemplateResponse> reponse) throws IOException {
        CoPublisherTemplateResponse response = reponse.getSuccessObject();
        if (response == null) {
            response = new CoPublisherTemplateResponse() {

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

    /**
     * Always false, so no alert is requested for this call whatever the response.
     */
    @Override
    public boolean shouldShowAlertForRequest(
            ApiResponse<CoPublisherTemplateResponse> response) {
        return Boolean.FALSE;
    }
}
